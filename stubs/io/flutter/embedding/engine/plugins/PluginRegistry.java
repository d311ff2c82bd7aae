// Stand-in for the Flutter engine (not served by any registry): called members only.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
