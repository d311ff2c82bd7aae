package app.channel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** Notification channels (API 26+): the reminders' channel and the widget recording's channel. */
object NotificationChannels {
    const val REMINDER_CHANNEL = "reminder_channel"
    const val WIDGET_CHANNEL = "widget_recording_channel"

    fun reminderBuilder(context: Context): Notification.Builder = Notification.Builder(context, REMINDER_CHANNEL)

    fun widgetBuilder(context: Context): Notification.Builder = Notification.Builder(context, WIDGET_CHANNEL)

    fun findChannel(manager: NotificationManager): NotificationChannel? = manager.getNotificationChannel(WIDGET_CHANNEL)

    fun createChannel(): NotificationChannel = NotificationChannel(WIDGET_CHANNEL, "桌面录音", NotificationManager.IMPORTANCE_LOW)

    fun buildChannel(): NotificationChannel = createChannel().apply {
        description = "桌面小组件录音进行中"
        setSound(null, null)
    }
}
