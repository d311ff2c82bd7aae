package app.tasks

import android.content.Context
import android.media.MediaFormat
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
import app.encoder.AudioEncoder
import app.recording.RecordingTask
import io.flutter.plugin.common.EventChannel
import reminder.support.ReminderHelper

// Task implementiert Runnable
class TaskDispatcher(private val target: Any?, private val argument: Any?, val kind: Int) : Runnable{

    override fun run(){
        when(kind){
            0 -> {
                val pair = target as CallbackHost
                val finally = pair.result
                finally.success(argument)

            }
            1 -> {
                // report an error to the Dart side
                val o = target as EventSinkHolder
                val json = argument as JSONObject
                o.channel?.invokeMethod("notifyError", json.toString(), null)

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
                val o = target as RecordingTask
                val listener = o.listener
                val latch = argument as CountDownLatch

                try{
                    val helper = o.recorderHelper()
                    var pair = helper.createEncoder(o.config, o)
                    var encoder = pair.first as AudioEncoder

                    val capture = AudioCapture(o.config, pair.second as MediaFormat)
                    o.capture = capture
                    capture.audioRecord.startRecording()
                    o.encoder = encoder
                    encoder.start()
                    o.onStarted()
                    latch.countDown()

                    while (o.isRunning()) {
                        if (o.encoder != null && o.paused.get()) {
                            listener.stateNotifier.notifyState(RecorderState.PAUSE)
                            o.resumeSignal.acquire()
                            continue
                        }

                        val audioCapture = o.capture
                        val bytes = audioCapture!!.read()

                        if (bytes.isEmpty()) continue
                        val activeEncoder = o.encoder
                        activeEncoder!!.encode(bytes)
                    }

                }catch (e: Exception){
                    listener.onError(e)
                }finally {
                    latch.countDown()
                    o.release()
                }

            }
            4 -> {
                val audioSink = target as AudioSink
                val bytes = argument as ByteArray
                val callback = audioSink.eventSink as EventChannel.EventSink?
                callback?.success(bytes)

            }
            5 -> {
                // recorder state change
                val pair = target as ResultHolder
                val pending = argument as RecorderState
                val finally = pair.eventSink as EventChannel.EventSink?
                finally?.success(pending.value)

            }
            6 -> {
                val pair = target as ResultHolder
                val b = argument as Exception
                val finally = pair.eventSink as EventChannel.EventSink?
                finally?.error("-1", b.message, b)
            }
            7 -> {
                // Apache tika
                ReminderHelper.copyStream(target as InputStream, argument as OutputStream)

            }
            8 -> {
                val pair = target as CallbackHost
                val finally = pair.result
                finally.success(argument)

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
