/*
 * Keeps reminders as a JSON array in the "dalvinor_reminders" SharedPreferences, schedules alarms
 * for them and refreshes home-screen widgets. It also queues widget recordings for the app to
 * collect, and holds general helpers for streams, closing, JSON conversion, deep equality and
 * hashing, plus Android and Flutter glue. On a save, saveReminders first cancels alarms using the
 * ids from loadReminders, then writes the new array, makes sure the channel exists, and calls
 * scheduleAllNotifications (which calls scheduleAlarm) and then updateWidgets. The cancel has to
 * come before the write, because the old ids are read only from the stored list. Widget recordings
 * pass through the same preferences file: saveWidgetRecording appends an entry and
 * loadWidgetRecordings reads the list and clears it.
 */
package reminder.support

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.media.MediaExtractor
import android.os.BaseBundle
import android.os.Build
import android.util.Log
import android.view.Display
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.core.view.RoundedCornerCompat

import com.dalvinor.flutter.ReminderAlarmReceiver
import com.dalvinor.flutter.ReminderWidgetProvider1x1
import com.dalvinor.flutter.ReminderWidgetProvider1x2
import com.dalvinor.flutter.ReminderWidgetProvider1x3
import com.dalvinor.flutter.ReminderWidgetProvider1x4
import com.dalvinor.flutter.ReminderWidgetProvider2x1
import com.dalvinor.flutter.ReminderWidgetProvider2x2
import com.dalvinor.flutter.ReminderWidgetProvider2x3
import com.dalvinor.flutter.ReminderWidgetProvider2x4
import com.dalvinor.flutter.ReminderWidgetProvider3x1
import com.dalvinor.flutter.ReminderWidgetProvider3x2
import com.dalvinor.flutter.ReminderWidgetProvider3x3
import com.dalvinor.flutter.ReminderWidgetProvider3x4

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

import app.recorder.RecorderHelper

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.lang.reflect.Array as ReflectArray
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.intercepted as interceptedContinuation

import org.json.JSONArray
import org.json.JSONObject

/**
 * Abstract base whose register returns a ReminderHelper so calls can be chained; all shown logic
 * lives in the companion, which needs no instance.
 */
abstract class ReminderHelper {
    /**
     * Default does nothing, so only subclasses that react to the flag need to override it.
     */
    open fun onEnabledChanged(value: Boolean) {}

    abstract fun register(name: String, block: (Any?) -> Any?): ReminderHelper

    abstract fun setActive(active: Boolean)

    abstract fun current(): Any?

    companion object {
        // Exposed to Java as a plain static field through @JvmField, so any caller can read or
        // replace it directly.
        @JvmField
        var cachedInstance: SharedState? = null

        // Also a plain static field through @JvmField; it stays false until some caller sets it.
        @JvmField
        var enabled: Boolean = false

        @JvmStatic
        fun loadReminders(context: Context): ArrayList<JSONObject> {
            val prefs = context.getSharedPreferences("dalvinor_reminders", Context.MODE_PRIVATE)
            val json = prefs.getString("reminders_json", "[]")
            // A missing key gives "[]", and malformed or non-array JSON gives an empty array, so
            // callers get an empty list instead of an exception.
            val array = try { JSONArray(json) } catch (e: Exception) { JSONArray() }
            val list = ArrayList<JSONObject>()
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects, such as numbers, strings or nulls, are
                // skipped, so the list can be shorter than the stored array.
                val obj = array.optJSONObject(i) ?: continue
                list.add(obj)
            }
            return list
        }

        @JvmStatic
        fun scheduleAlarm(context: Context, reminder: JSONObject, triggerAtMs: Long, prefix: String) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val id = reminder.optString("id")
            val title = reminder.optString("title")
            // The request code is the hash of id and prefix, so the same reminder and prefix
            // always give the same code. Rescheduling therefore replaces the earlier PendingIntent
            // instead of adding a second one, and saveReminders can recompute the code to cancel
            // it.
            val requestCode = "$id-$prefix".hashCode()
            val intent = Intent(context, ReminderAlarmReceiver::class.java).apply {
                putExtra("title", title)
                putExtra("prefix", prefix)
                // The receiver gets the request code as its notificationId, which ties each
                // notification id to one reminder-and-prefix pair.
                putExtra("notificationId", requestCode)
            }
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android levels.
            val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            try {
                // setExactAndAllowWhileIdle throws SecurityException when exact-alarm permission
                // is not granted. The catch then sets an inexact alarm that still fires in Doze
                // but may be delayed.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent)
            } catch (e: SecurityException) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent)
            }
        }

        @JvmStatic
        fun scheduleAllNotifications(context: Context) {
            // The time is read once, so every check in the loop compares against the same instant.
            val nowMs = System.currentTimeMillis()
            val reminders = loadReminders(context)
            for (reminder in reminders) {
                // Completed reminders get no alarms; the flag defaults to false when absent.
                if (reminder.optBoolean("completed", false)) continue
                val scheduledAtMs = reminder.optLong("scheduledAtMs", 0L)
                // A missing, zero or negative time skips the reminder entirely.
                if (scheduledAtMs <= 0L) continue

                // Both notify flags default to true when absent, so a bare reminder gets both
                // kinds of alarm.
                if (reminder.optBoolean("notifyDayBefore", true)) {
                    // Example: if the event is 30 hours ahead, the alarm fires in 6 hours. If it
                    // is 10 hours ahead, this time is already past and no catch-up alarm is set.
                    val dayBeforeMs = scheduledAtMs - 24 * 60 * 60 * 1000L
                    if (dayBeforeMs > nowMs) {
                        scheduleAlarm(context, reminder, dayBeforeMs, "提前一天提醒")
                    }
                }
                if (reminder.optBoolean("notifySameDay", true)) {
                    // Events already past get no same-day alarm.
                    if (scheduledAtMs > nowMs) {
                        // Example: if the event is 1 hour ahead, the alarm fires 45 minutes from
                        // now. If it is 10 minutes ahead, this time is 5 minutes ago, so the else
                        // branch sets one alarm at the event time instead.
                        val minsBeforeMs = scheduledAtMs - 15 * 60 * 1000L
                        if (minsBeforeMs > nowMs) {
                            scheduleAlarm(context, reminder, minsBeforeMs, "提前15分钟提醒")
                        } else {
                            scheduleAlarm(context, reminder, scheduledAtMs, "到点提醒")
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun ensureNotificationChannel(context: Context) {
            // Notification channels exist only from API 26; below that the method does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channelId = "reminder_channel"
                // The channel is created only when missing. Its name, importance and vibration
                // here apply only at first creation, and later calls leave the existing channel as
                // it is.
                if (notificationManager.getNotificationChannel(channelId) == null) {
                    val channel = NotificationChannel(channelId, "记忆提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                        description = "精准日程提醒通知"
                        enableVibration(true)
                    }
                    notificationManager.createNotificationChannel(channel)
                }
            }
        }

        /**
         * Cancels the alarms of the stored reminders, stores the new reminders to SharedPreferences,
         * then schedules native alarms and updates widgets.
         */
        @JvmStatic
        fun saveReminders(context: Context, reminders: JSONArray) {
            // The alarms are cancelled before the new list is written, because the old ids come
            // only from the stored list.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val existing = loadReminders(context)
            for (reminder in existing) {
                val id = reminder.optString("id")
                // For each prefix the request code is rebuilt the same way scheduleAlarm builds
                // it.
                for (prefix in listOf("提前一天提醒", "今天提醒", "提前15分钟提醒", "到点提醒")) {
                    val requestCode = "$id-$prefix".hashCode()
                    // This intent has no extras, yet it still matches the scheduled one, because
                    // PendingIntent matching compares action, component and request code and
                    // ignores extras.
                    val intent = Intent(context, ReminderAlarmReceiver::class.java)
                    // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so only
                    // live ones are cancelled.
                    val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
                    if (pendingIntent != null) {
                        alarmManager.cancel(pendingIntent)
                        // The PendingIntent is cancelled as well as the alarm, so a later
                        // FLAG_NO_CREATE lookup no longer finds it.
                        pendingIntent.cancel()
                    }
                }
            }
            val prefs = context.getSharedPreferences("dalvinor_reminders", Context.MODE_PRIVATE)
            // apply() writes to disk later, but the in-memory preferences change at once, so the
            // reload in scheduleAllNotifications already sees the new array.
            prefs.edit().putString("reminders_json", reminders.toString()).apply()
            ensureNotificationChannel(context)
            // Only reminders in the new array are rescheduled, so a reminder removed from the
            // array keeps no alarms.
            scheduleAllNotifications(context)
            updateWidgets(context)
        }

        @JvmStatic
        fun updateWidgets(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val configs = listOf(
                Pair(ReminderWidgetProvider1x1::class.java, "1x1"),
                Pair(ReminderWidgetProvider1x2::class.java, "1x2"),
                Pair(ReminderWidgetProvider1x3::class.java, "1x3"),
                Pair(ReminderWidgetProvider1x4::class.java, "1x4"),
                Pair(ReminderWidgetProvider2x1::class.java, "2x1"),
                Pair(ReminderWidgetProvider2x2::class.java, "2x2"),
                Pair(ReminderWidgetProvider2x3::class.java, "2x3"),
                Pair(ReminderWidgetProvider2x4::class.java, "2x4"),
                Pair(ReminderWidgetProvider3x1::class.java, "3x1"),
                Pair(ReminderWidgetProvider3x2::class.java, "3x2"),
                Pair(ReminderWidgetProvider3x3::class.java, "3x3"),
                Pair(ReminderWidgetProvider3x4::class.java, "3x4")
            )
            // Each provider class is paired with the span key that is passed on along with its
            // widget ids.
            for ((cls, spanKey) in configs) {
                val ids = mgr.getAppWidgetIds(ComponentName(context, cls))
                // Providers with no placed widgets are skipped; otherwise all ids of that size go
                // out in one call.
                if (ids.isNotEmpty()) {
                    RecorderHelper.updateWidgets(context, mgr, ids, spanKey)
                }
            }
        }

        /**
         * Reads the recordings made from the widget while the app was not running.
         * Each entry is a map with "path", "durationMs" and "fromWidgetRecording".
         * The stored list is cleared after reading.
         */
        @JvmStatic
        fun loadWidgetRecordings(context: Context): ArrayList<Map<String, Any>> {
            val prefs = context.getSharedPreferences("dalvinor_reminders", Context.MODE_PRIVATE)
            val json = prefs.getString("widget_recordings_json", "[]")
            // Malformed stored JSON is treated as an empty list.
            val array = try { JSONArray(json) } catch (e: Exception) { JSONArray() }
            // The list is cleared before the entries are built, so each stored recording is
            // returned at most once across calls.
            prefs.edit().putString("widget_recordings_json", "[]").apply()
            val list = ArrayList<Map<String, Any>>()
            for (i in 0 until array.length()) {
                var path: String? = null
                var duration: Long = 0L
                // Two entry shapes are accepted: objects with "path" and "durationMs", and bare
                // path strings, which get a duration of 0.
                when (val item = array.opt(i)) {
                    is JSONObject -> {
                        path = item.optString("path").takeUnless { it.isBlank() }
                        duration = item.optLong("durationMs", 0L)
                    }
                    is String -> path = item.takeUnless { it.isBlank() }
                }
                // Entries with a missing or blank path are dropped.
                if (path != null) {
                    list.add(mapOf("path" to path, "durationMs" to duration, "fromWidgetRecording" to true))
                }
            }
            return list
        }

        /**
         * Save a widget recording result for the app to pick up later.
         */
        @JvmStatic
        fun saveWidgetRecording(context: ContextWrapper, path: String, durationMs: Long) {
            val prefs = context.getSharedPreferences("dalvinor_reminders", Context.MODE_PRIVATE)
            val existing = prefs.getString("widget_recordings_json", "[]")
            // Malformed stored JSON restarts the list from empty, and that empty list is what gets
            // written back with the new entry.
            val array = try { JSONArray(existing) } catch (e: Exception) { JSONArray() }
            // Avoid duplicates
            var found = false
            // The duplicate check compares only the path, across both entry shapes. Saving the
            // same path again with another duration leaves the first entry as it was and writes
            // nothing.
            for (i in 0 until array.length()) {
                val storedPath = when (val item = array.opt(i)) {
                    is JSONObject -> item.optString("path")
                    is String -> item
                    else -> ""
                }
                if (storedPath == path) { found = true; break }
            }
            if (!found) {
                // New entries are always stored as objects, and a negative duration is clamped to
                // 0 (for example, -5 becomes 0).
                array.put(JSONObject().put("path", path).put("durationMs", maxOf(0L, durationMs)))
                prefs.edit().putString("widget_recordings_json", array.toString()).apply()
            }
        }

        /** Returns true if [data] begins with all bytes of [prefix]. */
        @JvmStatic
        fun startsWithBytes(data: ByteArray, prefix: ByteArray?): Boolean {
            // A null prefix or one longer than data gives false, and an empty prefix gives true.
            // Example: data [1,2,3] with prefix [1,2] gives true.
            if (prefix != null && data.size >= prefix.size) {
                for (i in prefix.indices) {
                    if (data[i] != prefix[i]) {
                        return false
                    }
                }
                return true
            }
            return false
        }

        /** Converts a value into something that can be stored in a JSONObject or JSONArray, or null if it cannot. */
        @JvmStatic
        fun toJsonValue(value: Any?): Any? {
            // Kotlin null becomes JSONObject.NULL, so it keeps its slot in arrays and its key in
            // objects.
            if (value == null) {
                return JSONObject.NULL
            }
            if (value is JSONArray || value is JSONObject) {
                return value
            }
            if (value == JSONObject.NULL) {
                return value
            }
            try {
                // Elements are converted recursively, so nested collections, maps and arrays
                // become nested JSON.
                if (value is Collection<*>) {
                    val array = JSONArray()
                    for (item in value) {
                        array.put(toJsonValue(item))
                    }
                    return array
                }
                // Reflection covers every array type, primitive or object. For example, an
                // IntArray of 1 and 2 becomes [1,2].
                if (value.javaClass.isArray) {
                    val array = JSONArray()
                    val length = ReflectArray.getLength(value)
                    for (i in 0 until length) {
                        array.put(toJsonValue(ReflectArray.get(value, i)))
                    }
                    return array
                }
                if (value is Map<*, *>) {
                    val obj = JSONObject()
                    for ((key, entryValue) in value) {
                        // A non-String key fails the cast. The exception is caught below, so the
                        // whole map, not just that entry, becomes null.
                        obj.put(key as String, toJsonValue(entryValue))
                    }
                    return obj
                }
                if (value is Boolean || value is Byte || value is Char || value is Double
                    || value is Float || value is Int || value is Long || value is Short) {
                    return value
                }
                if (value is String) {
                    return value
                }
                // Other types from java.* packages, such as java.math.BigDecimal, are stored as
                // their toString text.
                if (value.javaClass.getPackage().name.startsWith("java.")) {
                    return value.toString()
                }
            } catch (e: Exception) {
            }
            // Any other type, and any exception during conversion, yields null; an item that
            // cannot be converted becomes null inside its parent array or object.
            return null
        }

        @JvmStatic
        fun addSuppressedCompat(error: Throwable, exception: Throwable) {
            // Passing the same object is skipped, because Throwable rejects suppressing itself
            // with IllegalArgumentException.
            if (error !== exception) {
                // If reading the SDK level throws, version is null and the direct addSuppressed
                // call in the else branch runs.
                val version = runCatching { Build.VERSION.SDK_INT }.getOrNull()
                // When the SDK level is below 19, addSuppressed is invoked through reflection, and
                // nothing happens if that is null.
                if (version != null && version < Build.VERSION_CODES.KITKAT) {
                    // Older runtimes: call addSuppressed through reflection if it is available
                    val method = runCatching { Throwable::class.java.getMethod("addSuppressed", Throwable::class.java) }.getOrNull()
                    method?.invoke(error, exception)
                } else {
                    error.addSuppressed(exception)
                }
            }
        }

        @JvmStatic
        fun requireFinite(value: Float, name: String) {
            // Both positive and negative infinity are rejected, and name appears in each message.
            if (value.isNaN()) {
                throw IllegalArgumentException("$name must not be NaN")
            }
            if (value.isInfinite()) {
                throw IllegalArgumentException("$name must not be infinite")
            }
        }

        /** Closes [closeable]; if [cause] is set, a failure while closing is added to it as suppressed. */
        @JvmStatic
        @Throws(IOException::class)
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            // A null closeable is a no-op in both modes.
            if (closeable != null) {
                if (cause == null) {
                    // Without a cause, a failure while closing propagates to the caller as usual.
                    closeable.close()
                    return
                }
                try {
                    closeable.close()
                } catch (closeError: Throwable) {
                    // With a cause, the close failure is attached to it and swallowed, so the
                    // original exception stays the primary one when the caller rethrows it.
                    addSuppressedCompat(cause, closeError)
                }
            }
        }

        /** Closes [closeable], ignoring checked exceptions. */
        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: RuntimeException) {
                    // RuntimeExceptions are rethrown and Errors are not caught at all; only
                    // checked exceptions such as IOException are swallowed.
                    throw e
                } catch (e: Exception) {
                }
            }
        }

        @JvmStatic
        fun toLongArrayOrNull(value: Serializable?): LongArray? {
            // Int elements are widened into a new LongArray.
            if (value is IntArray) {
                val result = LongArray(value.size)
                for (i in value.indices) {
                    result[i] = value[i].toLong()
                }
                return result
            }
            if (value is LongArray) {
                // A LongArray is returned as the same instance; null and every other type give
                // null.
                return value
            }
            return null
        }

        @JvmStatic
        @Throws(IOException::class)
        fun copyStream(input: InputStream, output: OutputStream) {
            val buffer = ByteArray(8192)
            while (true) {
                // read blocks until at least one byte or end of stream. The loop ends at -1 and
                // neither closes nor flushes either stream.
                val read = input.read(buffer)
                if (read == -1) {
                    return
                }
                output.write(buffer, 0, read)
            }
        }

        /** Copies exactly [count] bytes from [input] to [output]. */
        @JvmStatic
        @Throws(IOException::class)
        fun copyBytes(input: InputStream, output: OutputStream, count: Int) {
            // A count of zero or less copies nothing and returns at once.
            var remaining = count
            val buffer = ByteArray(8192)
            while (remaining > 0) {
                // Example: a count of 10000 reads 8192 bytes and then 1808.
                val toRead = minOf(remaining, 8192)
                val read = input.read(buffer, 0, toRead)
                // Each read must return exactly toRead bytes; anything else, including -1 at end
                // of stream, throws. Bytes already written stay in output.
                if (read != toRead) {
                    throw IOException("Failed to copy the given amount of bytes from the inputstream to the output stream.")
                }
                remaining -= read
                output.write(buffer, 0, read)
            }
        }

        @JvmStatic
        fun formatValue(value: Any, label: String?): String {
            // A null label prints as the text "null".
            return "$label value: $value"
        }

        /** Structural equality that compares arrays, lists and maps by content. */
        @JvmStatic
        fun deepEquals(first: Any?, second: Any?): Boolean {
            // The identity check also makes two nulls equal.
            if (first === second) {
                return true
            }
            if (first == null || second == null) {
                return false
            }
            // Same-type primitive arrays are compared by content. Arrays of different element
            // types fall through to == at the end, which for arrays compares identity.
            if (first is ByteArray && second is ByteArray) {
                return first.contentEquals(second)
            }
            if (first is IntArray && second is IntArray) {
                return first.contentEquals(second)
            }
            if (first is LongArray && second is LongArray) {
                return first.contentEquals(second)
            }
            // Each element goes through doublesEqual, so 0.0 matches -0.0, which the bitwise
            // contentEquals would not treat as equal.
            if (first is DoubleArray && second is DoubleArray) {
                if (first.size != second.size) {
                    return false
                }
                for (i in first.indices) {
                    if (!doublesEqual(first[i], second[i])) {
                        return false
                    }
                }
                return true
            }
            if (first is FloatArray && second is FloatArray) {
                if (first.size != second.size) {
                    return false
                }
                for (i in first.indices) {
                    if (!floatsEqual(first[i], second[i])) {
                        return false
                    }
                }
                return true
            }
            // Object arrays recurse, so nested arrays and lists inside them compare by content.
            if (first is Array<*> && second is Array<*>) {
                if (first.size != second.size) {
                    return false
                }
                for (i in first.indices) {
                    if (!deepEquals(first[i], second[i])) {
                        return false
                    }
                }
                return true
            }
            // Lists of equal size are walked with both iterators in step. A List and an Array are
            // never equal here.
            if (first is List<*> && second is List<*>) {
                if (first.size != second.size) {
                    return false
                }
                val firstIterator = first.iterator()
                val secondIterator = second.iterator()
                while (firstIterator.hasNext() && secondIterator.hasNext()) {
                    if (!deepEquals(firstIterator.next(), secondIterator.next())) {
                        return false
                    }
                }
                return true
            }
            // Each key is matched by a linear scan with deepEquals, so array keys with equal
            // content match, at a cost that grows with the product of the two sizes.
            if (first is Map<*, *> && second is Map<*, *>) {
                if (first.size != second.size) {
                    return false
                }
                for ((key, value) in first) {
                    val match = second.entries.firstOrNull { deepEquals(key, it.key) } ?: return false
                    if (!deepEquals(value, match.value)) {
                        return false
                    }
                }
                return true
            }
            // Boxed Double and Float follow the same zero and NaN rules as the array branches.
            if (first is Double && second is Double) {
                return doublesEqual(first, second)
            }
            if (first is Float && second is Float) {
                return floatsEqual(first, second)
            }
            // Everything else uses equals, so for example Int 1 and Long 1 are not equal.
            return first == second
        }

        /** Hash code matching [deepEquals]. */
        @JvmStatic
        fun deepHashCode(value: Any?): Int {
            if (value == null) {
                return 0
            }
            if (value is ByteArray) {
                return value.contentHashCode()
            }
            if (value is IntArray) {
                return value.contentHashCode()
            }
            if (value is LongArray) {
                return value.contentHashCode()
            }
            // The hash starts at 1 and each element applies hash * 31 + elementHash, the same fold
            // as java.util.Arrays.hashCode; Int overflow wraps silently.
            var hash = 1
            if (value is DoubleArray) {
                for (element in value) {
                    // -0.0 hashes like 0.0
                    val normalized = if (element == 0.0) 0.0 else element
                    // toBits maps every NaN to one bit pattern, so all NaNs hash alike, which
                    // matches doublesEqual.
                    val bits = normalized.toBits()
                    hash = hash * 31 + (bits xor (bits ushr 32)).toInt()
                }
                return hash
            }
            if (value is FloatArray) {
                for (element in value) {
                    // As with doubles, -0.0f is turned into 0.0f, so values that floatsEqual calls
                    // equal get the same hash.
                    val normalized = if (element == 0.0f) 0.0f else element
                    hash = hash * 31 + normalized.toBits()
                }
                return hash
            }
            if (value is Array<*>) {
                for (element in value) {
                    hash = hash * 31 + deepHashCode(element)
                }
                return hash
            }
            if (value is List<*>) {
                for (element in value) {
                    hash = hash * 31 + deepHashCode(element)
                }
                return hash
            }
            if (value is Map<*, *>) {
                // The map hash is a sum over entries, so it does not depend on iteration order,
                // just as deepEquals ignores entry order.
                var sum = 0
                for ((key, entryValue) in value) {
                    sum += deepHashCode(entryValue) xor (deepHashCode(key) * 31)
                }
                return sum
            }
            if (value is Double) {
                // Boxed values get the same zero normalisation and bit folding as the array
                // elements, so a boxed -0.0 hashes like 0.0.
                val bits = (if (value != 0.0) value else 0.0).toBits()
                return (bits xor (bits ushr 32)).toInt()
            }
            if (value is Float) {
                return (if (value != 0.0f) value else 0.0f).toBits()
            }
            return value.hashCode()
        }

        @JvmStatic
        fun deleteFileIfExists(path: String?) {
            // A null path is a no-op, and the Boolean result of delete is ignored.
            if (path != null) {
                try {
                    val file = File(path)
                    if (file.exists()) {
                        file.delete()
                    }
                } catch (e: SecurityException) {
                }
            }
        }

        /** Equality where 0.0 equals -0.0 and NaN equals NaN. */
        @JvmStatic
        fun doublesEqual(first: Double, second: Double): Boolean {
            // Both sides have -0.0 turned into 0.0 before ==. The NaN clause is needed because NaN
            // == NaN is false. Example: -0.0 against 0.0 gives true.
            return (if (first == 0.0) 0.0 else first) == (if (second != 0.0) second else 0.0) || first.isNaN() && second.isNaN()
        }

        @JvmStatic
        fun charsEqual(first: Char, second: Char, ignoreCase: Boolean): Boolean {
            if (first == second) {
                return true
            }
            if (!ignoreCase) {
                return false
            }
            // Characters are compared by upper case and then by the lower case of that upper case,
            // which catches characters whose upper-case mapping alone does not match.
            val firstUpper = Character.toUpperCase(first)
            val secondUpper = Character.toUpperCase(second)
            return firstUpper == secondUpper || Character.toLowerCase(firstUpper) == Character.toLowerCase(secondUpper)
        }

        /** Equality where 0.0f equals -0.0f and NaN equals NaN. */
        @JvmStatic
        fun floatsEqual(first: Float, second: Float): Boolean {
            // Same rule as doublesEqual: -0.0f equals 0.0f, and NaN equals NaN through the second
            // clause.
            return (if (first == 0.0f) 0.0f else first) == (if (second != 0.0f) second else 0.0f) || first.isNaN() && second.isNaN()
        }

        @JvmStatic
        fun getRoundedCorner(display: Display, position: Int): RoundedCornerCompat? {
            // Display.getRoundedCorner exists only from API 31; earlier levels, or a display with
            // no corner at that position, give null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val roundedCorner = display.getRoundedCorner(position)
                if (roundedCorner != null) {
                    // Only positions 0 to 3 are accepted; any other reported value throws instead
                    // of being passed on.
                    val cornerPosition = when (val reported = roundedCorner.position) {
                        0 -> 0
                        1 -> 1
                        2 -> 2
                        3 -> 3
                        else -> throw IllegalArgumentException("Invalid position: $reported")
                    }
                    return RoundedCornerCompat(cornerPosition, roundedCorner.radius, roundedCorner.center.x, roundedCorner.center.y)
                }
            }
            return null
        }

        /** Resolves the system photo picker activity, if any. */
        @JvmStatic
        fun resolvePhotoPicker(context: Context): ResolveInfo? {
            // MATCH_SYSTEM_ONLY limits the match to system-installed activities, and
            // resolveActivity returns null when none matches.
            return context.packageManager.resolveActivity(
                Intent("androidx.activity.result.contract.action.PICK_IMAGES"),
                PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY
            )
        }

        @JvmStatic
        fun getVisualMimeType(input: PickVisualMedia.VisualMediaType): String? {
            // ImageAndVideo yields null, and any type not listed throws.
            return when (input) {
                is PickVisualMedia.ImageOnly -> "image/*"
                is PickVisualMedia.VideoOnly -> "video/*"
                is PickVisualMedia.ImageAndVideo -> null
                else -> throw NoWhenBranchMatchedException()
            }
        }

        /** Returns the continuation wrapped by its interceptor, caching the result on the continuation. */
        @JvmStatic
        fun intercepted(continuation: Continuation<Any?>): Continuation<Any?> {
            // Kotlin's own continuations ask the context's interceptor once and keep the result;
            // other continuations are returned unchanged.
            return continuation.interceptedContinuation()
        }

        @JvmStatic
        fun isContentSizingEnabled(context: Context): Boolean {
            // The application context is used so the lookup always targets this app's own package,
            // whichever context was passed.
            val applicationContext = context.applicationContext
            val metaData: BaseBundle? = try {
                applicationContext.packageManager
                    .getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA).metaData
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e("ContentSizingFlag", "Could not get metadata")
                null
            }
            // A missing metadata bundle or a missing key both give false.
            return metaData?.getBoolean("io.flutter.embedding.android.EnableContentSizing", false) ?: false
        }

        @JvmStatic
        fun plusContext(element: CoroutineContext, context: CoroutineContext): CoroutineContext {
            // When context is EmptyCoroutineContext, element is returned directly without folding.
            if (context === EmptyCoroutineContext) {
                return element
            }
            return element + context
        }

        /** Reads the rotation of the first image track and stores the oriented size and rotation. */
        @JvmStatic
        fun readHeifRotation(metadata: ImageMetadata, extractor: MediaExtractor) {
            try {
                val trackCount = extractor.trackCount
                var rotation = 0
                // The first track whose mime starts with "image/" is used; the method returns
                // after it, so later tracks are ignored. With no image track, metadata is left
                // unchanged.
                for (i in 0 until trackCount) {
                    val trackFormat = extractor.getTrackFormat(i)
                    val mime = trackFormat.getString("mime")
                    if (mime != null && mime.startsWith("image/")) {
                        if (trackFormat.containsKey("rotation-degrees")) {
                            // Without a "rotation-degrees" key, rotation stays 0.
                            rotation = trackFormat.getInteger("rotation-degrees")
                        }
                        var first = metadata.width
                        var second = metadata.height
                        // For 90 and 270 the stored width and height trade places. Any other rotation
                        // keeps the stored size.
                        if (rotation != 90 && rotation != 270) {
                            val swap = second
                            second = first
                            first = swap
                        }
                        // Example: width 4000 and height 3000 with rotation 90 give orientedWidth
                        // 3000 and orientedHeight 4000; with rotation 0 they give 4000 and 3000.
                        metadata.orientedHeight = first
                        metadata.orientedWidth = second
                        metadata.rotation = rotation
                        return
                    }
                }
            } catch (e: Exception) {
                // Any failure is logged and swallowed. The metadata fields are written only after
                // every read for the track has succeeded.
                Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", e)
            }
        }

        /** Registers the generated plugins with the engine through reflection. */
        @JvmStatic
        fun registerGeneratedPlugins(engine: FlutterEngine) {
            // registerWith is static, so invoke gets null as its receiver. A missing class member
            // or an exception inside registerWith is logged here instead of propagating.
            try {
                GeneratedPluginRegistrant::class.java
                    .getDeclaredMethod("registerWith", FlutterEngine::class.java)
                    .invoke(null, engine)
            } catch (e: Exception) {
                Log.e(
                    "GeneratedPluginsRegister",
                    "Tried to automatically register plugins with FlutterEngine ($engine) but could not find or invoke the GeneratedPluginRegistrant."
                )
                // The second log line carries the exception itself, so the stack trace reaches the
                // log.
                Log.e("GeneratedPluginsRegister", "Received exception while registering", e)
            }
        }
    }

}
