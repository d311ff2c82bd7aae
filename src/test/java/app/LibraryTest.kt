/*
 * Robolectric unit tests for the static helpers reached through the H alias of ReminderHelper, and
 * for small classes from app.jobs, app.text, app.tasks and app.channel. Each test builds its
 * inputs directly, calls one helper or runs one object, and checks the result with JUnit asserts.
 * The tests share nothing except the Robolectric application, whose cache folder holds the few
 * scratch files they create. The Android test first sets display, package and media details
 * through Robolectric shadows, then calls the helper under test.
 */
package app

import android.hardware.display.DisplayManager
import android.hardware.display.DisplayManagerGlobal
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Bundle
import android.view.DisplayInfo
import android.view.RoundedCorner
import android.view.RoundedCorners
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import app.channel.ApkInstallOrParseTask
import app.jobs.Job
import app.jobs.JobNodeBase
import app.jobs.ListHead
import app.jobs.EMPTY_STATE
import app.tasks.TaskDispatcher
import app.text.MatchInput
import app.text.MatchRangeIterator
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.util.regex.Pattern
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import org.apache.tika.pipes.pipesiterator.TotalCountResult
import org.apache.tika.pipes.pipesiterator.TotalCounter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import reminder.support.ImageMetadata
import reminder.support.ReminderHelper as H

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * The Robolectric application; its cacheDir is where these tests write scratch files.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun jsonValuesAndDeepEquality() {
        // toJsonValue turns maps, lists and primitive arrays into JSONObject and JSONArray, keeps
        // a null list item as JSON null, and writes the BigDecimal 1.5 as the string "1.5" rather
        // than as a number.
        val json = H.toJsonValue(mapOf("list" to listOf(1, null), "array" to intArrayOf(2), "big" to BigDecimal("1.5"))) as JSONObject
        assertEquals("""{"list":[1,null],"array":[2],"big":"1.5"}""", json.toString())
        // A map whose key is not a String has no JSON form, so the whole conversion yields null.
        assertNull(H.toJsonValue(mapOf(1 to "a")))
        // An unsupported object such as a Job is also rejected with null, while a bare null
        // becomes JSONObject.NULL.
        assertNull(H.toJsonValue(Job()))
        assertSame(JSONObject.NULL, H.toJsonValue(null))

        // These comparisons differ from both == and equals: 0.0 and -0.0 count as equal, and NaN
        // equals NaN.
        assertTrue(H.doublesEqual(0.0, -0.0) && H.doublesEqual(Double.NaN, Double.NaN) && !H.doublesEqual(1.0, 2.0))
        assertTrue(H.floatsEqual(0.0f, -0.0f) && H.floatsEqual(Float.NaN, Float.NaN))
        // The third argument switches on case-insensitive comparison.
        assertTrue(H.charsEqual('a', 'A', true) && !H.charsEqual('a', 'A', false))
        // The two maps hold the same entries in a different order, with an IntArray key and a list
        // of arrays as the value; deepEquals compares arrays by content, so -0.0 in one
        // DoubleArray matches 0.0 in the other.
        val first = mapOf(intArrayOf(1) to listOf(doubleArrayOf(-0.0), arrayOf("x")), "n" to Double.NaN)
        val second = mapOf("n" to Double.NaN, intArrayOf(1) to listOf(doubleArrayOf(0.0), arrayOf("x")))
        assertTrue(H.deepEquals(first, second))
        // Equal values must hash alike, so deepHashCode also treats 0.0 and -0.0 as the same.
        assertEquals(H.deepHashCode(first), H.deepHashCode(second))
        assertEquals(H.deepHashCode(0.0), H.deepHashCode(-0.0))
        // An IntArray and a LongArray holding the same number still differ, and lists of different
        // lengths never match.
        assertFalse(H.deepEquals(intArrayOf(1), longArrayOf(1)))
        assertFalse(H.deepEquals(listOf(1, 2), listOf(1)))
    }

    @Test
    fun byteAndStreamHelpers() {
        // An empty prefix always matches; a null prefix, or one longer than the data, never does.
        assertTrue(H.startsWithBytes(byteArrayOf(1, 2, 3), byteArrayOf(1, 2)) && H.startsWithBytes(byteArrayOf(1), byteArrayOf()))
        assertFalse(H.startsWithBytes(byteArrayOf(1), null) || H.startsWithBytes(byteArrayOf(1), byteArrayOf(1, 2)))
        // Byte values wrap every 256 entries, so a dropped or reordered chunk would show up in the
        // comparison.
        val data = ByteArray(20000) { it.toByte() }
        val out = ByteArrayOutputStream()
        // copyStream copies to the end of the input and copyBytes then appends exactly 20000 more
        // bytes, so out must hold the data twice.
        H.copyStream(ByteArrayInputStream(data), out)
        H.copyBytes(ByteArrayInputStream(data), out, 20000)
        assertArrayEquals(data + data, out.toByteArray())
        // Asking copyBytes for one byte more than the stream holds fails with IOException instead
        // of returning short.
        assertThrows(IOException::class.java) { H.copyBytes(ByteArrayInputStream(data), out, 20001) }

        // A Closeable whose close always throws, used to check how close failures are handled.
        val failing = Closeable { throw IOException("close failed") }
        val cause = IllegalStateException("first")
        // When given a primary exception, closeFinally keeps it and attaches the close failure to
        // it as suppressed; when given null, it throws the close failure itself.
        H.closeFinally(failing, cause)
        assertEquals("close failed", cause.suppressed.single().message)
        assertThrows(IOException::class.java) { H.closeFinally(failing, null) }
        // closeQuietly swallows the IOException from close but lets an IllegalStateException
        // through.
        H.closeQuietly(failing)
        assertThrows(IllegalStateException::class.java) { H.closeQuietly { throw IllegalStateException() } }
        // Adding an exception to its own suppressed list is skipped without throwing, so the count
        // stays at the one entry from closeFinally.
        H.addSuppressedCompat(cause, cause)
        assertEquals(1, cause.suppressed.size)

        // requireFinite rejects NaN and both infinities; for an infinity the message is the given
        // name followed by "must not be infinite".
        assertThrows(IllegalArgumentException::class.java) { H.requireFinite(Float.NaN, "x") }
        assertEquals("x must not be infinite", assertThrows(IllegalArgumentException::class.java) { H.requireFinite(Float.POSITIVE_INFINITY, "x") }.message)
        // An IntArray is widened into a new LongArray, a LongArray comes back as the same
        // instance, and any other type gives null.
        assertArrayEquals(longArrayOf(1, 2), H.toLongArrayOrNull(intArrayOf(1, 2)))
        val longs = longArrayOf(3)
        assertSame(longs, H.toLongArrayOrNull(longs))
        assertNull(H.toLongArrayOrNull("x"))
        // formatValue puts the name first, then " value: ", then the value.
        assertEquals("size value: 3", H.formatValue(3, "size"))
        // A real file is created so the delete has something to remove; a null path must be a
        // no-op.
        val file = File(app.cacheDir, "old").apply { writeText("x") }
        H.deleteFileIfExists(file.path)
        H.deleteFileIfExists(null)
        assertFalse(file.exists())
    }

    @Test
    fun androidHelpers() {
        val displayInfo = DisplayInfo()
        // Display 0 starts without rounded corners, so the lookup yields null.
        val display = app.getSystemService(DisplayManager::class.java).getDisplay(0)
        assertNull(H.getRoundedCorner(display, 0))
        display.getDisplayInfo(displayInfo)
        // Four corners in array order; the corner at index 1 reports position 7.
        displayInfo.roundedCorners = RoundedCorners(arrayOf(RoundedCorner(0, 8, 8, 8), RoundedCorner(7, 8, 92, 8), RoundedCorner(2, 8, 92, 92), RoundedCorner(3, 8, 8, 92)))
        // The new DisplayInfo is pushed through the private changeDisplay method of the
        // DisplayManagerGlobal shadow, found by reflection, so that the existing Display object
        // reports the corners.
        val global = Shadow.extract<Any>(DisplayManagerGlobal.getInstance())
        global.javaClass.getDeclaredMethod("changeDisplay", Int::class.java, DisplayInfo::class.java).apply { isAccessible = true }.invoke(global, 0, displayInfo)
        // Position 0 now returns the first corner, with its radius and center.
        val corner = H.getRoundedCorner(display, 0)!!
        assertEquals(listOf(0, 8, 8, 8), listOf(corner.position, corner.radius, corner.centerX, corner.centerY))
        // For position 1 the lookup ends in IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { H.getRoundedCorner(display, 1) }

        // No activity in this package manager resolves the photo picker, so the helper yields
        // null.
        assertNull(H.resolvePhotoPicker(app))
        // Image-only and video-only requests map to wildcard MIME types; image-and-video maps to
        // null, meaning no single type.
        assertEquals(listOf("image/*", "video/*", null), listOf(PickVisualMedia.ImageOnly, PickVisualMedia.VideoOnly, PickVisualMedia.ImageAndVideo).map { H.getVisualMimeType(it) })
        // A SingleMimeType request is not covered by the helper's when, which throws
        // NoWhenBranchMatchedException.
        assertThrows(NoWhenBranchMatchedException::class.java) { H.getVisualMimeType(PickVisualMedia.SingleMimeType("image/png")) }

        // The flag is read from the application's meta-data: false when the key is absent, true
        // once the boolean is set.
        assertFalse(H.isContentSizingEnabled(app))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putBoolean("io.flutter.embedding.android.EnableContentSizing", true) }
        assertTrue(H.isContentSizingEnabled(app))

        val heif = File(app.cacheDir, "photo.heic").path
        // One HEVC track with rotation-degrees 90 is registered for the path, so the extractor
        // reports it without any real file on disk.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(heif), MediaFormat().apply { setString("mime", "image/hevc"); setInteger("rotation-degrees", 90) }, ByteArray(4))
        val extractor = MediaExtractor().apply { setDataSource(heif) }
        // The stored size is 3000 wide and 4000 high.
        val metadata = ImageMetadata().apply { height = 4000; width = 3000 }
        H.readHeifRotation(metadata, extractor)
        // A 90 degree turn swaps the sides: orientedHeight takes the width 3000 and orientedWidth
        // takes the height 4000.
        assertEquals(listOf(3000, 4000, 90), listOf(metadata.orientedHeight, metadata.orientedWidth, metadata.rotation))
    }

    @Test
    fun coroutineContinuationsAndContexts() {
        // The completion's context holds Dispatchers.Unconfined, a ContinuationInterceptor, so the
        // created coroutine has an interceptor to go through.
        val completion = Continuation<Unit>(Dispatchers.Unconfined) {}
        @Suppress("UNCHECKED_CAST")
        val continuation = (suspend {}).createCoroutineUnintercepted(completion) as Continuation<Any?>
        // intercepted wraps the continuation through the interceptor and caches the result, so a
        // second call returns the same wrapper.
        val intercepted = H.intercepted(continuation)
        assertNotSame(continuation, intercepted)
        assertSame(intercepted, H.intercepted(continuation))
        // A continuation whose context has no interceptor comes back unchanged.
        val plain = Continuation<Any?>(EmptyCoroutineContext) {}
        assertSame(plain, H.intercepted(plain))

        val name = CoroutineName("a")
        // Adding the empty context returns the left operand itself, not a copy.
        assertSame(name, H.plusContext(name, EmptyCoroutineContext))
        // Adding a dispatcher keeps both elements, each found under its own key.
        val sum = H.plusContext(name, Dispatchers.IO)
        assertEquals(name to Dispatchers.IO, sum[CoroutineName] to sum[kotlin.coroutines.ContinuationInterceptor])
    }

    @Test
    fun matchRangesSplitLikeTheStandardLibrary() {
        // Builds a splitter from MatchInput: the lambda finds the next delimiter at or after from
        // and returns its start and length, or null when none is left; each range the iterator
        // yields is the text between two matches.
        fun split(text: String, delimiter: String) = MatchRangeIterator(MatchInput(text) { input, from ->
            input.indexOf(delimiter, from).takeIf { it >= 0 }?.let { it to delimiter.length }
        }).asSequence().map { text.substring(it) }.toList()
        // Results must equal String.split, including the trailing empty piece after the last
        // comma.
        assertEquals("a,b,,c,".split(","), split("a,b,,c,", ","))
        // An empty delimiter matches at every position, which gives empty pieces at both ends
        // around the characters.
        assertEquals("ab".split(""), split("ab", ""))
        // Empty text yields one empty piece, not an empty list.
        assertEquals(listOf(""), split("", ","))
    }

    /**
     * A minimal node: failure handling does nothing and canRemove always allows removal.
     */
    private class Node : JobNodeBase() {
        override fun handleFailure(cause: Throwable?) {}
        override fun canRemove() = true
    }

    @Test
    fun jobNodeUnlinksItselfFromItsJob() {
        // First case: the job's state is this very node, and unlinking resets the state to
        // EMPTY_STATE.
        val job = Job()
        val node = Node().apply { this.job = job }
        job.state = node
        node.unlinkFromJob()
        assertSame(EMPTY_STATE, job.state)

        // Second case: the state holds another node, so unlinking this one must leave the state
        // alone.
        val other = Node().apply { this.job = job }
        job.state = other
        node.unlinkFromJob()
        assertSame(other, job.state)

        // Third case: the state is a ListHead holding the node; unlinking marks the node removed
        // and leaves the head pointing at itself, which is the empty list.
        val list = ListHead()
        list.addLast(node, 0)
        job.state = list
        node.unlinkFromJob()
        assertTrue(node.isRemoved && list.nextNode === list)
    }

    @Test
    fun tikaToolStreamsAndMetadata() {
        val out = ByteArrayOutputStream()
        // Given an output stream, run copies the input into it, and every byte must arrive.
        TaskDispatcher(ByteArrayInputStream("abc".toByteArray()), out, 7).run()
        assertEquals("abc", out.toString())

        val copy = File(app.cacheDir, "stdin.txt")
        // cat copies its standard input into the file, so the file shows what run wrote into the
        // process.
        val process = ProcessBuilder("cat").redirectOutput(copy).start()
        TaskDispatcher(process, ByteArrayInputStream("to the tool".toByteArray()), 9).run()
        // waitFor returns only after cat reaches the end of its input, so the test relies on run
        // closing the process's standard input.
        process.waitFor()
        assertEquals("to the tool", copy.readText())

        // The parser's pattern captures the text after "Duration: " and stores it under the
        // metadata key duration.
        val parser = ExternalParser().apply { metadataExtractionPatterns = mapOf(Pattern.compile("Duration: (\\S+)") to "duration") }
        val metadata = Metadata()
        // run checks the text line by line against the patterns; the Title line matches nothing,
        // so duration is the only name recorded.
        ApkInstallOrParseTask(parser, ByteArrayInputStream("Title: x\nDuration: 00:01:02\n".toByteArray()), metadata, 1).run()
        assertEquals(listOf("duration"), metadata.names().toList())
        assertEquals("00:01:02", metadata.get("duration"))

        var started = 0
        // A counter that only counts how often counting starts and reports counting as
        // unsupported.
        val counter = object : TotalCounter {
            override fun startTotalCount() { started++ }
            override fun getTotalCount(): TotalCountResult = TotalCountResult.UNSUPPORTED
        }
        // With no other work to do, run starts the total count exactly once.
        TaskDispatcher(null, counter, 10).run()
        assertEquals(1, started)
    }
}
