/*
 * Declares native methods with no Java bodies, bound to the libraries loaded in the static block.
 * Callers get class loaders, byte arrays, integer results and a serial port FileDescriptor back
 * from native code.
 */
package com.vallerex.jni;

import android.content.Context;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.FileDescriptor;

public class NativeUtils {

    static {
        // The libraries load once, when the class is first initialized. If any one is missing,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("reinforce"); //加固
        System.loadLibrary("wlt2bmps"); //wlt2bmp
        System.loadLibrary("zrgk");
        System.loadLibrary("zrgkwlt2bmp");
        System.loadLibrary("serialPort"); //serialPort串口
    }


    public static native DexClassLoader initCs(Context context, ClassLoader parentClassLoader, String optimizedDirectory);

    public static native Class<?> getClass(DexClassLoader classLoader, int id);

    public static native void init(Context context, PathClassLoader classLoader);

    public static native int readData(long timeout, byte[] buffer);

    public static native int writeData(byte[] data);

    public static native byte[] EncodeTea(byte[] data);

    public static native byte[] DecodeTea(byte[] data);

    public static native int wltToBmp(byte[] wltbuf, byte[] bgrbuf);

    public static native FileDescriptor openSerialport(Context context, String dev, int speed, int flags);

    public static native void closeSerialport();
}
