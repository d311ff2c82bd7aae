/*
 * Plays a JSON script of channel calls against the app under Robolectric. Each call goes through
 * DartSide and its answer is printed. After it, only what is new since the last call is printed:
 * messages Android sent to Dart, activities started and the alarm schedule if it changed. All
 * notifications are listed again every time.
 */
package com.dalvinor.flutter

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches MainActivity under Robolectric and plays the Dart side from a file of method
 * calls (-Dcalls=FILE, a JSON array of {channel, method, arguments}), printing each answer and what
 * Android recorded after it. Run: mvn -q test -Dtest=Start [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun play() {
        // Without -Dcalls the bundled script is read; a missing file or malformed JSON fails the
        // test here, before any call is made.
        val calls = JSONArray(File(System.getProperty("calls") ?: "src/test/java/com/dalvinor/flutter/start-calls.json").readText())
        val dart = DartSide()
        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        var sentBefore = 0
        var alarmsBefore = emptyList<String>()
        println("MainActivity started; channels: ${MainActivity.UPDATE_CHANNEL}, ${MainActivity.APP_CHANNEL}")
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            // JSON values become Kotlin maps and lists, with JSONObject.NULL as null, so handlers
            // see plain collections; an absent arguments key gives null.
            val arguments = toJava(call.opt("arguments"))
            println("\n> ${call.getString("channel")} ${call.getString("method")} $arguments")
            println("< " + dart.call(call.getString("channel"), call.getString("method"), arguments))
            // sentToDart only grows, so dropping the count seen after the previous call leaves
            // just the new messages.
            dart.messenger.sentToDart.drop(sentBefore).forEach { println("  sent to Dart: ${it[0]} ${it[1]} ${it[2]}") }
            sentBefore = dart.messenger.sentToDart.size
            // nextStartedActivity removes what it returns, so this drains the queue and stops at
            // the first null.
            generateSequence { shadowOf(dart.activity).nextStartedActivity }.forEach { println("  started activity: $it") }
            notifications.allNotifications.forEach {
                println("  notification: ${it.extras.getCharSequence("android.title")} / ${it.extras.getCharSequence("android.text")}")
            }
            val scheduled = alarms.scheduledAlarms.map {
                val intent = shadowOf(it.operation).savedIntent
                "alarm at ${java.util.Date(it.triggerAtMs)}: ${intent.getStringExtra("prefix")} / ${intent.getStringExtra("title")}"
            }
            // Whole lists are compared, so an unchanged schedule prints nothing, and neither does
            // one that has become empty.
            if (scheduled != alarmsBefore) scheduled.forEach { println("  $it") }
            alarmsBefore = scheduled
        }
    }

    private fun toJava(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toJava(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toJava(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
