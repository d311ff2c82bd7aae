package app.recording

import app.audio.AudioCapture
import app.audio.RecorderState
import app.encoder.AudioEncoder
import app.recorder.RecorderHelper
import app.tasks.EventSinkHolder
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

/** One recording: TaskDispatcher kind 3 runs it on its own thread until [stop]. */
class RecordingTask(val config: Map<String, Any?>, val listener: EventSinkHolder) {
    @Volatile var capture: AudioCapture? = null
    @Volatile var encoder: AudioEncoder? = null
    val paused = AtomicBoolean(false)
    val resumeSignal = Semaphore(0)
    private val running = AtomicBoolean(true)

    fun recorderHelper() = RecorderHelper

    fun isRunning() = running.get()

    fun onStarted() = listener.stateNotifier.notifyState(RecorderState.RECORD)

    fun pause() = paused.set(true)

    fun resume() {
        if (paused.getAndSet(false)) {
            listener.stateNotifier.notifyState(RecorderState.RECORD)
            resumeSignal.release()
        }
    }

    fun stop() {
        running.set(false)
        paused.set(false)
        resumeSignal.release()
    }

    /** Stops the capture and finishes the encoder, so that a WAV header holds the data size. */
    fun release() {
        running.set(false)
        capture?.release()
        capture = null
        encoder?.finish()
        encoder = null
        listener.stateNotifier.notifyState(RecorderState.STOP)
    }
}
