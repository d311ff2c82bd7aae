package app.encoder

import android.os.Handler
import android.os.Looper
import app.streaming.AudioSink
import app.tasks.TaskDispatcher
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Writes 16-bit PCM to a WAV file at [path], or hands each chunk on to [sink] when there is no path. */
class AudioEncoder(private val path: String?, private val sink: AudioSink?, var sampleRate: Int, var numChannels: Int) {
    private var file: RandomAccessFile? = null
    private var dataSize = 0L
    private val main = Handler(Looper.getMainLooper())

    fun start() {
        if (path == null) return
        file = RandomAccessFile(path, "rw").apply {
            setLength(0)
            write(ByteArray(WAV_HEADER_SIZE))
        }
    }

    fun encode(bytes: ByteArray) {
        val out = file
        if (out != null) {
            out.write(bytes)
            dataSize += bytes.size
        } else if (sink != null) {
            main.post(TaskDispatcher(sink, bytes, 4))
        }
    }

    /** Writes the WAV header with the final data size and closes the file. */
    fun finish() {
        val out = file ?: return
        file = null
        val byteRate = sampleRate * numChannels * 2
        val header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt((36 + dataSize).toInt()).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(numChannels.toShort())
            .putInt(sampleRate).putInt(byteRate).putShort((numChannels * 2).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(dataSize.toInt())
        out.use {
            it.seek(0)
            it.write(header.array())
        }
    }

    companion object {
        const val WAV_HEADER_SIZE = 44
    }
}
