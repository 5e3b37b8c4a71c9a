// Stand-in for Flutter's embedding (a host program no reachable registry serves): the in-process
// messenger between the Dart side and the platform channels. No message codec: values pass as they are.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, String method, Object arguments);
}
