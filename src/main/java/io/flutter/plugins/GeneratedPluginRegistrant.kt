package io.flutter.plugins

import app.tasks.EventSinkHolder
import io.flutter.embedding.engine.FlutterEngine

/** Registers the app's plugins with the engine; ReminderHelper.registerGeneratedPlugins calls it. */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(engine: FlutterEngine) {
        engine.plugins.add(EventSinkHolder())
    }
}
