/*
 * Robolectric tests for the recorder channel named by EventSinkHolder.CHANNEL. Each test scripts
 * the microphone through ShadowAudioRecord and starts MainActivity with DartSide. It listens on
 * the state or stream event channel with a sink that collects events in order. It then drives the
 * recorder with method calls, sleeping between them so the recording thread can read.
 */
package com.dalvinor.flutter

import android.Manifest
import app.tasks.EventSinkHolder
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RecorderPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Events in arrival order; errors are stored as "error" plus the message, so their position
     * among the other events can be checked.
     */
    private val events = mutableListOf<Any?>()
    private val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) { events.add(event) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add("error $errorMessage") }
    }

    /** A microphone that gives 320 bytes counting up every 2 ms, and fails after [failAfter] reads. */
    private fun microphone(failAfter: Int = Int.MAX_VALUE) {
        // Counts reads so the source can fail after a set number of them.
        var reads = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // After failAfter reads, this throws IllegalStateException with the message
                // microphone lost.
                check(++reads <= failAfter) { "microphone lost" }
                Thread.sleep(2)
                // Each read writes i.toByte() for i from 0 to 319, the pattern the WAV body is
                // compared against.
                for (i in 0 until 320) audioData[offsetInBytes + i] = i.toByte()
                return 320
            }
        })
    }

    private fun recorder(dart: DartSide, method: String, arguments: Any? = null) = dart.call(EventSinkHolder.CHANNEL, method, arguments)

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    @Test
    fun recordsToAWavFileWithPauseAndResume() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        microphone()
        val dart = DartSide()
        dart.messenger.listen("${EventSinkHolder.CHANNEL}/state", null, sink)
        val path = File(app.filesDir, "memo.wav").absolutePath
        // start answers right away, and recording goes on while the test sleeps.
        assertTrue(recorder(dart, "start", mapOf("path" to path, "sampleRate" to 16000, "numChannels" to 1)).done)
        Thread.sleep(50)
        recorder(dart, "pause")
        Thread.sleep(50)
        recorder(dart, "resume")
        Thread.sleep(50)
        assertEquals(path, recorder(dart, "stop").value)
        // One state event per call, in the order start, pause, resume, stop.
        assertEquals(listOf(1, 0, 1, 2), events)

        val bytes = File(path).readBytes()
        val header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF" to "WAVE", String(bytes, 0, 4) to String(bytes, 8, 4))
        // Header check: RIFF size is the file size minus 8, the sample rate is 16000, the byte
        // rate is 16000 × 1 channel × 2 bytes = 32000, and the data size is the file size minus
        // 44.
        assertEquals(listOf(bytes.size - 8, 16000, 32000, bytes.size - 44), listOf(header.getInt(4), header.getInt(24), header.getInt(28), header.getInt(40)))
        // Only whole 320-byte reads are written, so the data size is a multiple of 320.
        assertTrue(bytes.size > 44 && (bytes.size - 44) % 320 == 0)
        // The bytes of the first read begin the data.
        assertEquals((0 until 320).map { it.toByte() }, bytes.copyOfRange(44, 364).toList())
    }

    @Test
    fun streamsPcmChunksToTheListener() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        microphone()
        val dart = DartSide()
        dart.messenger.listen("${EventSinkHolder.CHANNEL}/stream", null, sink)
        recorder(dart, "startStream", mapOf("sampleRate" to 16000, "numChannels" to 1))
        Thread.sleep(50)
        recorder(dart, "stop")
        // Each stream event is one 320-byte read, passed on as a ByteArray.
        assertTrue(events.isNotEmpty() && events.all { (it as ByteArray).size == 320 })
    }

    @Test
    fun failuresReachDartAsErrors() {
        val dart = DartSide()
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // Without the permission, start fails before any recording.
        assertEquals("permission_denied", recorder(dart, "start", mapOf("path" to "/x.wav")).code)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 20 reads at 2 ms each take about 40 ms, well inside the 150 ms sleep, so the failure
        // happens while recording.
        microphone(failAfter = 20)
        dart.messenger.listen("${EventSinkHolder.CHANNEL}/state", null, sink)
        recorder(dart, "start", mapOf("path" to File(app.filesDir, "lost.wav").path))
        Thread.sleep(150)
        recorder(dart, "stop")
        // The read failure reaches the state sink as an error between the start and stop events.
        assertEquals(listOf(1, "error microphone lost", 2), events)
        // Exactly one message goes to Dart: notifyError on the recorder channel, with the message
        // inside a JSON string.
        val sent = dart.messenger.sentToDart.single()
        assertEquals(EventSinkHolder.CHANNEL to "notifyError", sent[0] to sent[1])
        assertEquals("microphone lost", JSONObject(sent[2] as String).getString("message"))
        assertTrue(recorder(dart, "unknown").notImplemented)
    }
}
