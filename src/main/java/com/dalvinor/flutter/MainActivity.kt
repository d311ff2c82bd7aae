package com.dalvinor.flutter

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import app.channel.PluginCallHandler
import app.encoder.AudioEncoder
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import org.apache.tika.Tika
import reminder.support.ReminderHelper

class MainActivity : FlutterActivity() {
    @JvmField val pendingSharedMedia = ArrayList<String>()
    @JvmField val pendingWidgetActions = ArrayList<String>()
    @JvmField var pendingPermissionResult: MethodChannel.Result? = null
    @JvmField var pendingPickerResult: MethodChannel.Result? = null
    private var updateChannel: MethodChannel? = null
    internal val geocoder by lazy { Geocoder(this) }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        updateChannel = MethodChannel(messenger, UPDATE_CHANNEL).apply { setMethodCallHandler(PluginCallHandler(this@MainActivity, 0)) }
        MethodChannel(messenger, APP_CHANNEL).setMethodCallHandler(PluginCallHandler(this, 1))
        ReminderHelper.registerGeneratedPlugins(flutterEngine)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    /** Shared files are copied where the app can read them; a widget tap leaves its action. */
    private fun handleIntent(intent: Intent?) {
        intent ?: return
        intent.getStringExtra(EXTRA_WIDGET_ACTION)?.let { pendingWidgetActions.add(it) }
        val uris = when (intent.action) {
            Intent.ACTION_SEND -> listOfNotNull(intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)
            Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM).orEmpty().filterIsInstance<Uri>()
            else -> emptyList()
        }
        uris.mapNotNullTo(pendingSharedMedia) { copyToCache(it, "shared_media") }
    }

    private fun copyToCache(uri: Uri, folder: String): String? = try {
        val dir = File(cacheDir, folder).apply { mkdirs() }
        val target = File(dir, sanitizeFileName(uri.lastPathSegment ?: "shared"))
        contentResolver.openInputStream(uri)!!.use { input -> target.outputStream().use { ReminderHelper.copyStream(input, it) } }
        target.absolutePath
    } catch (e: Exception) {
        null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_FILE && requestCode != REQUEST_AUDIO && requestCode != REQUEST_IMAGE && requestCode != REQUEST_VIDEO) return
        val result = pendingPickerResult ?: return
        pendingPickerResult = null
        val uri = data?.data
        result.success(if (resultCode == RESULT_OK && uri != null) copyToCache(uri, "picked_media") else null)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSION_LOCATION) return
        val result = pendingPermissionResult ?: return
        pendingPermissionResult = null
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            requestLocationAddress(result)
        } else {
            result.error("permission_denied", "Location permission was denied", null)
        }
    }

    /** Reverse-geocodes the newest last known location to a city name. */
    fun requestLocationAddress(result: MethodChannel.Result) {
        try {
            val manager = getSystemService(LOCATION_SERVICE) as LocationManager
            val location = manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
            if (location == null) {
                result.error("location_unavailable", "No last known location", null)
                return
            }
            @Suppress("DEPRECATION")
            val address = geocoder.getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
            val city = address?.locality ?: address?.subAdminArea ?: address?.adminArea
            if (city.isNullOrBlank()) {
                result.error("city_unavailable", "No city for the current location", null)
            } else {
                result.success(city)
            }
        } catch (e: Exception) {
            result.error("location_failed", e.message ?: "Location lookup failed", null)
        }
    }

    /** Opens [link] with ACTION_VIEW, in [packageName] when given; false when no app can open it. */
    fun launchUrl(link: String, packageName: String?): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (packageName != null) intent.setPackage(packageName)
        return try {
            startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    fun openMediaPicker(result: MethodChannel.Result, mimeType: String, collection: Uri, requestCode: Int) {
        if (pendingPickerResult != null) {
            result.error("picker_active", "A media picker is already open", null)
            return
        }
        val libraryIntent = Intent(Intent.ACTION_PICK, collection).setType(mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val fileIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(libraryIntent, "选择文件").putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(fileIntent))
        pendingPickerResult = result
        try {
            startActivityForResult(chooser, requestCode)
        } catch (e: ActivityNotFoundException) {
            pendingPickerResult = null
            result.notImplemented()
        } catch (e: Exception) {
            pendingPickerResult = null
            result.error("picker_failed", "Unable to open $mimeType picker", null)
        }
    }

    /** Sends the download progress (0.0 to 1.0) of the update with [tag] to Dart on the UI thread. */
    fun postOnUiThread(tag: String, progress: Double) {
        runOnUiThread { updateChannel?.invokeMethod("downloadProgress", mapOf("token" to tag, "progress" to progress)) }
    }

    companion object {
        const val UPDATE_CHANNEL = "com.dalvinor.flutter/update"
        const val APP_CHANNEL = "com.dalvinor.flutter/app"
        const val EXTRA_WIDGET_ACTION = "com.dalvinor.flutter.WIDGET_ACTION"
        const val PERMISSION_LOCATION = 7301
        const val PERMISSION_OTHER = 7302
        const val REQUEST_FILE = 7311
        const val REQUEST_AUDIO = 7312
        const val REQUEST_IMAGE = 7313
        const val REQUEST_VIDEO = 7314
        private val tika = Tika()

        @JvmStatic
        fun getMimeType(file: File): String = tika.detect(file)

        @JvmStatic
        fun sanitizeFileName(name: String): String = name.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").ifBlank { "file" }

        /** Decodes the first audio track of [source] into a 16-bit PCM WAV file at [output]. */
        @JvmStatic
        fun transcodeToWav(source: File, output: File) {
            val extractor = MediaExtractor()
            var codec: MediaCodec? = null
            var encoder: AudioEncoder? = null
            try {
                extractor.setDataSource(source.absolutePath)
                val track = (0 until extractor.trackCount).firstOrNull {
                    extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                } ?: throw IOException("No audio track in ${source.name}")
                val format = extractor.getTrackFormat(track)
                extractor.selectTrack(track)
                encoder = AudioEncoder(output.absolutePath, null,
                    format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
                encoder.start()
                val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
                codec = decoder
                decoder.configure(format, null, null, 0)
                decoder.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                while (true) {
                    if (!inputDone) {
                        val inIndex = decoder.dequeueInputBuffer(10_000)
                        if (inIndex >= 0) {
                            val size = extractor.readSampleData(decoder.getInputBuffer(inIndex)!!, 0)
                            if (size < 0) {
                                decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                decoder.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val outIndex = decoder.dequeueOutputBuffer(info, 10_000)
                    if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        encoder.sampleRate = decoder.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        encoder.numChannels = decoder.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    } else if (outIndex >= 0) {
                        val buffer = decoder.getOutputBuffer(outIndex)!!
                        val bytes = ByteArray(info.size)
                        buffer.position(info.offset)
                        buffer.get(bytes)
                        encoder.encode(bytes)
                        decoder.releaseOutputBuffer(outIndex, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
            } finally {
                encoder?.finish()
                codec?.run { stop(); release() }
                extractor.release()
            }
        }
    }
}
