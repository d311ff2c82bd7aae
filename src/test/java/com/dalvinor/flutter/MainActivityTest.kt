/*
 * Robolectric tests for MainActivity's method channels. Each test starts the activity through
 * DartSide, so calls reach it as they would from Dart. A test first prepares its environment
 * through shadows (permissions, location, packages, media tracks) or a local HTTP server. It then
 * sends one or more calls and checks the Answer, any started activity and any file produced.
 * Several tests check one-shot rules: while a call is pending, a second call of the same kind is
 * refused, and launch data is handed out only once.
 */
package com.dalvinor.flutter

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.media.MediaFormat
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import reminder.support.ReminderHelper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun unknownMethodsAreNotImplemented() {
        val dart = DartSide()
        assertTrue(dart.app("noSuchMethod").notImplemented)
        assertTrue(dart.call(MainActivity.UPDATE_CHANNEL, "noSuchMethod").notImplemented)
        // A blank url is refused with success false rather than with an error.
        assertEquals(false, dart.call(MainActivity.UPDATE_CHANNEL, "downloadAndInstallApk", mapOf("url" to " ")).value)
    }

    @Test
    fun downloadReportsProgressAndOpensTheInstaller() {
        val apk = ByteArray(20_000) { it.toByte() }
        // Port 0 lets the system pick a free loopback port; the actual port is read back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Serves 20000 bytes with a matching content length; any other path gets the server's
        // default not-found reply.
        server.createContext("/app.apk") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { body -> body.write(apk) } }
        server.start()
        try {
            val dart = DartSide()
            val base = "http://127.0.0.1:${server.address.port}"
            val update = { url: String -> dart.call(MainActivity.UPDATE_CHANNEL, "downloadAndInstallApk", mapOf("url" to url, "token" to "t1")) }
            // The call answers true only after the download has finished.
            assertEquals(true, update("$base/app.apk").value)
            // Each message sent to Dart carries a map with a progress fraction; the first must be
            // 0, the last must be 1, and the values must never go down.
            val progress = dart.messenger.sentToDart.map { (it[2] as Map<*, *>)["progress"] as Double }
            assertEquals(0.0, progress.first(), 0.0)
            assertEquals(1.0, progress.last(), 0.0)
            assertEquals(progress.sorted(), progress)
            // The installer intent carries the APK MIME type and a content URI whose bytes match
            // what the server sent.
            val install = shadowOf(dart.activity).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.readBytes())
            // A failed download answers false.
            assertEquals(false, update("$base/missing.apk").value)
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun sharedFilesAndWidgetActionsAreHandedOnce() {
        val shared = File(app.filesDir, "memo one.m4a").apply { writeText("audio") }
        // The recording is saved before the activity starts, so it becomes part of the launch
        // data.
        ReminderHelper.saveWidgetRecording(app, "/data/rec.m4a", 1500)
        // The activity is launched with a share intent that names the file.
        val dart = DartSide(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)))
        // The shared file comes first, then the widget recording with its duration as a Long and
        // the fromWidgetRecording flag.
        val media = dart.app("getInitialSharedMedia").value as List<*>
        assertEquals("audio", File((media[0] as Map<*, *>)["path"] as String).readText())
        assertEquals(mapOf("path" to "/data/rec.m4a", "durationMs" to 1500L, "fromWidgetRecording" to true), media[1])
        // A second call gets an empty list, because launch media is handed out only once.
        assertEquals(emptyList<Any>(), dart.app("getInitialSharedMedia").value)

        // A new intent adds a widget action, which is likewise returned only once.
        dart.controller.newIntent(Intent().putExtra(MainActivity.EXTRA_WIDGET_ACTION, "openReminders"))
        assertEquals(listOf("openReminders"), dart.app("getInitialWidgetActions").value)
        assertEquals(emptyList<Any>(), dart.app("getInitialWidgetActions").value)
    }

    @Test
    fun cityIsResolvedAfterTheLocationPermission() {
        val dart = DartSide()
        // This call is not awaited: it stays open while the permission request is outstanding.
        val first = dart.app("resolveCurrentCity", wait = false)
        // A second call made in that time is refused with location_active.
        assertEquals("location_active", dart.app("resolveCurrentCity").code)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // GPS is enabled with a last known fix, and the geocoder returns one address, so the open
        // call can be answered from them.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2; longitude = 121.5; time = 1 })
        shadowOf(dart.activity.geocoder).setFromLocation(listOf(Address(Locale.CHINA).apply { locality = "上海市" }))
        // Coarse granted with fine denied is enough for the city lookup.
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        dart.activity.onRequestPermissionsResult(MainActivity.PERMISSION_LOCATION, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), granted)
        assertEquals("上海市", first.value)

        // A denial answers the open call with permission_denied.
        val denied = dart.app("resolveCurrentCity", wait = false)
        dart.activity.onRequestPermissionsResult(MainActivity.PERMISSION_LOCATION, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("permission_denied", denied.code)

        // Once coarse location is already granted, no request is made; with no last known fix, the
        // call ends with location_unavailable right away.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        assertEquals("location_unavailable", dart.app("resolveCurrentCity").code)
    }

    @Test
    fun externalUrlPrefersTheGivenPackagesThenAnyApp() {
        val dart = DartSide()
        // With checkActivities on, starting an activity that nothing resolves throws, so the
        // fallbacks are really exercised.
        shadowOf(app).checkActivities(true)
        val maps = ComponentName("com.example.maps", "com.example.maps.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(maps)
        shadowOf(app.packageManager).addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })
        // Packages are tried in order; the missing and blank entries are skipped, and the maps app
        // opens appUrl.
        val args = mapOf("url" to "https://maps.example/p", "appUrl" to "geo:31,121", "androidPackages" to listOf("com.missing", " ", "com.example.maps"))
        assertEquals(true, dart.app("openExternalUrl", args).value)
        val opened = shadowOf(dart.activity).nextStartedActivity
        assertEquals("com.example.maps" to "geo:31,121", opened.`package` to opened.dataString)
        // A url that no app handles, with no package list, answers false, and so does an empty
        // url.
        assertEquals(false, dart.app("openExternalUrl", mapOf("url" to "https://nowhere.example")).value)
        assertEquals(false, dart.app("openExternalUrl", mapOf("url" to "")).value)
        shadowOf(app).checkActivities(false)
    }

    @Test
    fun localFileOpensThroughTheFileProvider() {
        val dart = DartSide()
        val note = File(app.cacheDir, "note.txt").apply { writeText("hello") }
        // A file in the cache folder is exposed through the FileProvider, with a MIME type taken
        // from its .txt extension.
        assertEquals(true, dart.app("openLocalFile", mapOf("path" to note.absolutePath)).value)
        val view = shadowOf(dart.activity).nextStartedActivity
        assertEquals("content://com.dalvinor.flutter.fileprovider/cache/note.txt" to "text/plain", view.dataString to view.type)
        // Blank paths and files that do not exist both answer false.
        assertEquals(false, dart.app("openLocalFile", mapOf("path" to " ")).value)
        assertEquals(false, dart.app("openLocalFile", mapOf("path" to File(app.cacheDir, "gone.txt").path)).value)
    }

    @Test
    fun audioIsPassedOrDecodedToWav() {
        val dart = DartSide()
        // An upper-case .WAV extension still counts as WAV, so the file is passed on as it is,
        // with converted false.
        val wav = File(app.cacheDir, "a.WAV").apply { writeText("RIFF") }
        assertEquals(mapOf("path" to wav.absolutePath, "converted" to false, "message" to "原格式可识别"), dart.app("prepareAudioForAsr", mapOf("path" to wav.path)).value)
        // Each failure has its own error code: empty path, unreadable source, and a source with no
        // audio track.
        assertEquals("missing_path", dart.app("prepareAudioForAsr", mapOf("path" to "")).code)
        assertEquals("unreadable_source", dart.app("prepareAudioForAsr", mapOf("path" to "/no/such.m4a")).code)
        val silent = File(app.cacheDir, "silent.mp4").apply { writeText("video only") }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(silent.absolutePath), MediaFormat.createVideoFormat("video/avc", 16, 16), ByteArray(8))
        assertEquals("convert_failed", dart.app("prepareAudioForAsr", mapOf("path" to silent.path)).code)

        // 4000 bytes in a repeating 0 to 49 pattern serve as the encoded audio track.
        val pcm = ByteArray(4000) { (it % 50).toByte() }
        val source = File(app.cacheDir, "voice memo.m4a").apply { writeText("aac") }
        val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.absolutePath), format, pcm)
        // The decoder copies each input buffer to its output unchanged, so the WAV body must equal
        // the track bytes.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(1000, 1000) { input, output -> output.put(input) })
        val answer = dart.app("prepareAudioForAsr", mapOf("path" to source.path)).value as Map<*, *>
        val out = File(answer["path"] as String)
        // The output goes into an asr_media folder; its name ends with the source name, with the
        // space replaced by an underscore and the extension changed to .wav.
        assertTrue(out.name.endsWith("-voice_memo.wav") && out.parentFile!!.name == "asr_media")
        val bytes = out.readBytes()
        val header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        // Header check: offset 4 holds the file size minus 8, offset 24 the 16000 sample rate, and
        // offset 40 the 4000-byte data size that follows the 44-byte header.
        assertEquals(listOf(bytes.size - 8, 16000, pcm.size), listOf(header.getInt(4), header.getInt(24), header.getInt(40)))
        assertArrayEquals(pcm, bytes.copyOfRange(44, bytes.size))
    }

    @Test
    fun pickerAnswersWithTheChosenFileOnce() {
        val dart = DartSide()
        // The picker call stays open until the chooser result comes back.
        val pick = dart.app("pickImageGallery", wait = false)
        // While one picker call is pending, any other picker call fails with picker_active.
        assertEquals("picker_active", dart.app("pickAudioLibrary").code)
        val chooser = shadowOf(dart.activity).nextStartedActivityForResult
        val photo = File(app.filesDir, "photo.jpg").apply { writeText("jpeg") }
        // Returning RESULT_OK with the photo URI answers the open call with a path whose content
        // matches the photo's.
        shadowOf(dart.activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertEquals("jpeg", File(pick.value as String).readText())

        // Cancelling answers with null and clears the pending result, so a later pick can start.
        val cancelled = dart.app("pickVideoGallery", wait = false)
        shadowOf(dart.activity).receiveResult(shadowOf(dart.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.done)
        assertNull(cancelled.value)
        assertNull(dart.activity.pendingPickerResult)
    }
}
