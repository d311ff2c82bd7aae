/*
 * A Runnable whose kind picks one job, casting target and argument to the types that branch
 * expects, so a mismatch throws ClassCastException. Most branches forward a value, state or error
 * to a result or event sink, or open the soft keyboard. Kind 3 runs a whole recording loop, kinds
 * 7 and 9 copy streams, and any other kind starts a total count.
 */
package app.tasks

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.dalvinor.flutter.WidgetQuickNoteActivity
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import org.apache.tika.pipes.pipesiterator.TotalCounter
import org.json.JSONObject
import app.handlers.ResultHolder
import app.streaming.AudioSink
import app.audio.AudioCapture
import app.audio.RecorderState
import app.recording.RecordingTask
import reminder.support.ReminderHelper

// Task implementiert Runnable
class TaskDispatcher(private val target: Any?, private val argument: Any?, val kind: Int) : Runnable{

    override fun run(){
        when(kind){
            0 -> {
                val host = target as CallbackHost
                val result = host.result
                result.success(argument)

            }
            1 -> {
                // report an error to the Dart side
                val plugin = target as EventSinkHolder
                val json = argument as JSONObject
                // The error JSON is sent as a string and no reply is awaited.
                plugin.channel?.invokeMethod("notifyError", json.toString(), null)

            }
            2 -> {
                // Quick-note focus: open soft keyboard on the view
                // Note activity: open keyboard next to this EditText
                val editText = argument as EditText
                ((target as WidgetQuickNoteActivity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)

            }
            3 -> {
                // record audio and feed it to the encoder until recording stops
                val task = target as RecordingTask
                val listener = task.listener
                // The latch is counted down once when recording has started and again in finally,
                // so a waiter is released even if setup throws.
                val latch = argument as CountDownLatch

                try{
                    val helper = task.recorderHelper()
                    val pair = helper.createEncoder(task.config, task)
                    val encoder = pair.first

                    // The second element of the pair returned with the encoder configures the
                    // capture.
                    val capture = AudioCapture(task.config, pair.second)
                    task.capture = capture
                    capture.audioRecord.startRecording()
                    task.encoder = encoder
                    encoder.start()
                    task.onStarted()
                    latch.countDown()

                    while (task.isRunning()) {
                        // While paused, PAUSE is reported and the thread blocks on resumeSignal
                        // until it is released, then the loop condition is checked again.
                        if (task.encoder != null && task.paused.get()) {
                            listener.stateNotifier.notifyState(RecorderState.PAUSE)
                            task.resumeSignal.acquire()
                            continue
                        }

                        val audioCapture = task.capture
                        val bytes = audioCapture!!.read()

                        // An empty read is skipped so the encoder only gets captured audio.
                        if (bytes.isEmpty()) continue
                        val activeEncoder = task.encoder
                        activeEncoder!!.encode(bytes)
                    }

                }catch (e: Exception){
                    listener.onError(e)
                }finally {
                    latch.countDown()
                    // release runs after the latch on every exit: normal stop, error or setup
                    // failure.
                    task.release()
                }

            }
            4 -> {
                val audioSink = target as AudioSink
                val bytes = argument as ByteArray
                val callback = audioSink.eventSink
                // A null event sink drops the bytes without error.
                callback?.success(bytes)

            }
            5 -> {
                // recorder state change
                val holder = target as ResultHolder
                val state = argument as RecorderState
                val sink = holder.eventSink
                sink?.success(state.value)

            }
            6 -> {
                val holder = target as ResultHolder
                val error = argument as Exception
                val sink = holder.eventSink
                // Errors reach the sink with code -1 and the exception message.
                sink?.error("-1", error.message, error)
            }
            7 -> {
                // Apache tika
                ReminderHelper.copyStream(target as InputStream, argument as OutputStream)

            }
            8 -> {
                val host = target as CallbackHost
                val result = host.result
                result.success(argument)

            }
            9 -> {
                (target as Process).outputStream.use { ReminderHelper.copyStream(argument as InputStream, it) }

            }
            else -> {
                (argument as TotalCounter).startTotalCount()

            }
        }
    }
}
