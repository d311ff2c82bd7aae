// Stand-in for the Flutter engine (not served by any registry): called members only.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

/** No Dart VM: the engine holds the messenger that the Dart side (the start, tests) talks through. */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Each add attaches at once, even a repeat; Flutter's registry skips a plugin class
        // already added.
        plugins = plugin -> plugin.onAttachedToEngine(
                new FlutterPlugin.FlutterPluginBinding(applicationContext, dartExecutor.getBinaryMessenger()));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }
}
