// Stand-in for Flutter's embedding: the engine's messenger, in-process. The Dart side is played by
// the caller: callMethod sends a method call on a channel, and every invokeMethod of the platform
// side is recorded in receivedCalls (and handed to a listener, when one is set).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    public interface DartListener {
        void onInvoke(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final List<MethodCall> receivedCalls = new ArrayList<>();
    public DartListener listener;

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        MethodCall call = new MethodCall(method, arguments);
        receivedCalls.add(call);
        if (listener != null) {
            listener.onInvoke(channel, call);
        }
    }

    /** The Dart side calls a platform method; a channel with no handler answers notImplemented. */
    public void callMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }
}
