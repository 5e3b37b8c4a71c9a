/*
 * Forwards every call made on a dynamic proxy to the object held in sdk, so sdk must be set before
 * the proxy is used.
 */
package com.vallerex.local;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 代理类，将调用转发给 sdk 对象
 */
public class NSdkHandler implements InvocationHandler {
    public INSdk sdk;
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        try {
            return method.invoke(sdk, args);
        } catch (Throwable e) {
            // Unwrapping InvocationTargetException lets proxy callers see the exception the sdk
            // method threw. sneakyThrow rethrows it unchanged, even a checked one.
            throw sneakyThrow(e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }
    /**
     * The unchecked cast to the type parameter lets any Throwable escape without a throws clause.
     * The RuntimeException return type only lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T { throw (T) e;}
}
