/*
 * Shows a reminder notification when a broadcast arrives, then refreshes the app's widgets. It
 * first makes sure the notification channel exists through ReminderHelper. On Android 13 and later
 * it returns silently if notification permission is missing. Otherwise it builds a notification
 * from the intent's extras whose tap reopens MainActivity, and posts it.
 */
package com.dalvinor.flutter

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import app.channel.NotificationChannels
import reminder.support.ReminderHelper

class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ReminderHelper.ensureNotificationChannel(context)
        // This early return also skips the widget refresh at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        val openIntent = Intent(context, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP) }
        // The request code is fixed and FLAG_UPDATE_CURRENT is set, so all reminders share one
        // PendingIntent.
        val contentIntent = PendingIntent.getActivity(context, 7200, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val contentTitle = intent.getStringExtra("title").orEmpty()
        val title = contentTitle.ifBlank { "记了么提醒" }
        // Missing or blank extras fall back to fixed strings. The prefix becomes the notification
        // title and the title becomes the body text.
        val prefix = intent.getStringExtra("prefix").orEmpty().ifBlank { "提醒" }

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationChannels.reminderBuilder(context) else Notification.Builder(context)
        val notification = builder
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(prefix)
            .setContentText(title)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(Notification.PRIORITY_HIGH)
            .build()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Without a notificationId extra the id is title.hashCode(), so a later reminder with the
        // same title replaces the earlier notification.
        manager.notify(intent.getIntExtra("notificationId", title.hashCode()), notification)
        ReminderHelper.updateWidgets(context)
    }
}
