// Stand-in for Flutter's embedding: where GeneratedPluginRegistrant adds the app's plugins.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
