package app.streaming

import io.flutter.plugin.common.EventChannel

/** The recorder's PCM event channel: TaskDispatcher kind 4 sends each chunk to its listener. */
class AudioSink : EventChannel.StreamHandler {
    @Volatile var eventSink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }
}
