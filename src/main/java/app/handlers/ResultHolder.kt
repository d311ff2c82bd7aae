package app.handlers

import android.os.Handler
import android.os.Looper
import app.audio.RecorderState
import app.tasks.TaskDispatcher
import io.flutter.plugin.common.EventChannel

/** The recorder's state event channel: states (TaskDispatcher kind 5) and errors (kind 6) reach Dart on the main thread. */
class ResultHolder : EventChannel.StreamHandler {
    @Volatile var eventSink: EventChannel.EventSink? = null
    private val main = Handler(Looper.getMainLooper())

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    fun notifyState(state: RecorderState) {
        main.post(TaskDispatcher(this, state, 5))
    }

    fun notifyError(error: Exception) {
        main.post(TaskDispatcher(this, error, 6))
    }
}
