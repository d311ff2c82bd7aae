package app.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaFormat
import android.media.MediaRecorder

/** Captures 16-bit PCM from the microphone at the rate and channel count of [format] (made from the config). */
@SuppressLint("MissingPermission")
class AudioCapture(@Suppress("UNUSED_PARAMETER") config: Map<String, Any?>, format: MediaFormat) {
    private val channelMask = if (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
    private val buffer = ByteArray(maxOf(AudioRecord.getMinBufferSize(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channelMask, AudioFormat.ENCODING_PCM_16BIT), 2048))
    val audioRecord = AudioRecord(
        MediaRecorder.AudioSource.MIC,
        format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channelMask, AudioFormat.ENCODING_PCM_16BIT, buffer.size
    )

    /** The bytes read now: empty when nothing was read. */
    fun read(): ByteArray {
        val count = audioRecord.read(buffer, 0, buffer.size)
        return if (count > 0) buffer.copyOf(count) else ByteArray(0)
    }

    fun release() {
        if (audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop()
        audioRecord.release()
    }
}
