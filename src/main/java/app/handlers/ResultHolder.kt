package app.handlers

import android.os.Handler
import android.os.Looper
import app.audio.RecorderState
import app.tasks.TaskDispatcher
import io.flutter.plugin.common.EventChannel

/** The recorder's state event channel: states (TaskDispatcher kind 5) and errors (kind 6) reach Dart on the main thread. */
class ResultHolder : EventChannel.StreamHandler {
    @Volatile var eventSink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    fun notifyState(state: RecorderState) {
        Handler(Looper.getMainLooper()).post(TaskDispatcher(this, state, 5))
    }

    fun notifyError(error: Exception) {
        Handler(Looper.getMainLooper()).post(TaskDispatcher(this, error, 6))
    }
}
