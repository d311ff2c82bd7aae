/*
 * Robolectric tests for syncReminders and what follows from it: alarms, posted notifications,
 * home-screen widget contents and the widget pin request. Reminders are built as maps with id,
 * title and scheduledAtMs, all timed relative to a now that is fixed when the test object is
 * created. scheduled() reduces the alarms held by the AlarmManager shadow to triples that can be
 * compared as a set.
 */
package com.dalvinor.flutter

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Taken once; every reminder time and every computed offset is relative to it.
     */
    private val now = System.currentTimeMillis()
    private val minute = 60_000L

    private fun reminder(id: String, atMs: Long, vararg extra: Pair<String, Any>) = mapOf("id" to id, "title" to "title $id", "scheduledAtMs" to atMs) + extra

    /** The scheduled alarms as (prefix, title, minutes from now). */
    private fun scheduled() = alarms.scheduledAlarms.map {
        val intent = shadowOf(it.operation).savedIntent
        // Offsets are rounded to whole minutes, so the few milliseconds between now and scheduling
        // do not matter; the set ignores order.
        Triple(intent.getStringExtra("prefix"), intent.getStringExtra("title"), Math.round((it.triggerAtMs - now) / minute.toDouble()))
    }.toSet()

    @Test
    fun syncSchedulesTheAlarmsAndReplacesTheOldOnes() {
        val dart = DartSide()
        val soon = reminder("b", now + 10 * minute)
        // a is 3 days out, so it gets one alarm a day earlier (2880 minutes) and one 15 minutes
        // early (4320 − 15 = 4305); b, 10 minutes out, gets only an alarm at its own time.
        val answer = dart.app("syncReminders", mapOf("reminders" to listOf(reminder("a", now + 3 * 1440 * minute), soon)))
        assertEquals("提醒已同步，桌面小组件已刷新", answer.value)
        // Syncing also asks for the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(dart.activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(setOf(Triple("提前一天提醒", "title a", 2 * 1440L), Triple("提前15分钟提醒", "title a", 3 * 1440L - 15), Triple("到点提醒", "title b", 10L)), scheduled())

        // A second sync without a drops a's alarms, so the alarm set is replaced, not merged.
        dart.app("syncReminders", mapOf("reminders" to listOf(soon)))
        assertEquals(setOf(Triple("到点提醒", "title b", 10L)), scheduled())
    }

    @Test
    fun completedPastAndSwitchedOffRemindersGetNoAlarm() {
        val dart = DartSide()
        val day = 1440 * minute
        // Completed, past and zero-time reminders get no alarm at all.
        dart.app("syncReminders", mapOf("reminders" to listOf(
            reminder("done", now + 2 * day, "completed" to true),
            reminder("past", now - minute),
            reminder("unscheduled", 0L),
            reminder("noDayBefore", now + 2 * day, "notifyDayBefore" to false),
            reminder("noSameDay", now + 2 * day, "notifySameDay" to false),
            reminder("tomorrowSoon", now + day - 5 * minute))))
        // With notifyDayBefore off, only the 15-minute alarm remains (2880 − 15 = 2865); with
        // notifySameDay off, only the day-before alarm at 1440 remains. tomorrowSoon is 1435
        // minutes out, so its day-before time would be 5 minutes ago; only the 15-minute alarm at
        // 1420 = 1440 − 20 is set.
        assertEquals(setOf(Triple("提前15分钟提醒", "title noDayBefore", 2 * 1440L - 15), Triple("提前一天提醒", "title noSameDay", 1440L),
            Triple("提前15分钟提醒", "title tomorrowSoon", 1440L - 20)), scheduled())
    }

    @Test
    fun firedAlarmPostsTheReminderOnlyWithPermission() {
        DartSide().app("syncReminders", mapOf("reminders" to listOf(reminder("a", now + 10 * minute))))
        // Sending the alarm's PendingIntent and then idling the main looper runs the receiver
        // before the checks.
        val fire = { alarms.scheduledAlarms.single().operation!!.send(); shadowOf(Looper.getMainLooper()).idle() }
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Without the notification permission, the fired alarm posts nothing.
        fire()
        assertTrue(notifications.allNotifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        fire()
        val posted = notifications.allNotifications.single()
        // The posted notification uses the alarm prefix as its title and the reminder title as its
        // text, on reminder_channel.
        assertEquals("到点提醒" to "title a", posted.extras.getString("android.title") to posted.extras.getString("android.text"))
        assertEquals("reminder_channel", posted.channelId)
    }

    @Test
    fun placedWidgetShowsTheUpcomingTitlesAndTheRecordButton() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The widgets are placed before the sync, so the sync itself must refresh them.
        val small = widgets.createWidget(ReminderWidgetProvider1x1::class.java, R.layout.widget_reminder)
        val large = widgets.createWidget(ReminderWidgetProvider2x2::class.java, R.layout.widget_reminder)
        val text = { id: Int, view: Int -> widgets.getViewFor(id).findViewById<TextView>(view) }
        // Visibility 0 is View.VISIBLE: the empty-state text shows before any reminders exist.
        assertEquals(0, text(large, R.id.widget_empty).visibility)

        // Only future, uncompleted reminders are listed, soonest first.
        DartSide().app("syncReminders", mapOf("reminders" to listOf(reminder("late", now + 90 * minute), reminder("early", now + 30 * minute),
            reminder("done", now + minute, "completed" to true), reminder("past", now - minute))))
        assertTrue(text(large, R.id.widget_item_1).text.endsWith("title early"))
        assertTrue(text(large, R.id.widget_item_2).text.endsWith("title late"))
        // 8 is View.GONE: with two upcoming items, the third slot of the 2x2 widget is hidden, and
        // the 1x1 widget shows only one item.
        assertEquals(8, text(large, R.id.widget_item_3).visibility)
        assertTrue(text(small, R.id.widget_item_1).text.endsWith("title early"))
        assertEquals(8, text(small, R.id.widget_item_2).visibility)
        assertEquals("录音", text(large, R.id.widget_record).text)
    }

    @Test
    fun pinRequestAnswersWhatTheLauncherSays() {
        val dart = DartSide()
        // By default the widget manager shadow does not support pin requests, so the call answers
        // with the unsupported message.
        assertEquals("当前桌面不支持应用内添加，请长按桌面添加记了么提醒小组件", dart.app("requestPinReminderWidget", mapOf("size" to "twoByTwo")).value)
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        // Once pinning is supported, the request is sent and the other message comes back.
        assertEquals("已向桌面发送小组件添加请求", dart.app("requestPinReminderWidget", mapOf("size" to "threeByFour")).value)
    }
}
