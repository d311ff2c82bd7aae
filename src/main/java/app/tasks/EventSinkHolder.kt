package app.tasks

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import app.handlers.ResultHolder
import app.recording.RecordingTask
import app.streaming.AudioSink
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * The recorder plugin: its method channel (start, startStream, pause, resume, stop), its state
 * channel (ResultHolder) and its PCM stream (AudioSink). It is the listener of each RecordingTask.
 */
class EventSinkHolder : FlutterPlugin, MethodChannel.MethodCallHandler {
    var channel: MethodChannel? = null
    val stateNotifier = ResultHolder()
    val audioSink = AudioSink()
    private lateinit var context: Context
    private var task: RecordingTask? = null
    private var thread: Thread? = null
    /** The start call waiting for the recording to begin. */
    private val pending = AtomicReference<MethodChannel.Result?>()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).apply { setMethodCallHandler(this@EventSinkHolder) }
        EventChannel(binding.binaryMessenger, "$CHANNEL/state").setStreamHandler(stateNotifier)
        EventChannel(binding.binaryMessenger, "$CHANNEL/stream").setStreamHandler(audioSink)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start", "startStream" -> start(call, result)
            "pause" -> { task?.pause(); result.success(null) }
            "resume" -> { task?.resume(); result.success(null) }
            "stop" -> {
                task?.stop()
                thread?.join()
                result.success(task?.config?.get("path"))
                task = null
                thread = null
            }
            else -> result.notImplemented()
        }
    }

    private fun start(call: MethodCall, result: MethodChannel.Result) {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            result.error("permission_denied", "RECORD_AUDIO is not granted", null)
            return
        }
        if (task?.isRunning() == true) {
            result.error("recorder_active", "A recording is already running", null)
            return
        }
        val config = mapOf(
            "path" to (if (call.method == "start") call.argument<String>("path") else null),
            "sampleRate" to (call.argument<Int>("sampleRate") ?: 16000),
            "numChannels" to (call.argument<Int>("numChannels") ?: 1)
        )
        val newTask = RecordingTask(config, this)
        val latch = CountDownLatch(1)
        pending.set(CallbackHost(result))
        task = newTask
        thread = Thread(TaskDispatcher(newTask, latch, 3)).apply { start() }
        latch.await()
        pending.getAndSet(null)?.success(null)
    }

    /** An error of the recording thread answers the waiting start call, or reaches Dart as notifyError. */
    fun onError(error: Exception) {
        stateNotifier.notifyError(error)
        val waiting = pending.getAndSet(null)
        if (waiting != null) {
            waiting.error("record_failed", error.message, null)
        } else {
            val json = JSONObject().put("code", "record_failed").put("message", error.message ?: error.toString())
            Handler(Looper.getMainLooper()).post(TaskDispatcher(this, json, 1))
        }
    }

    companion object {
        const val CHANNEL = "com.dalvinor.flutter/recorder"
    }
}
