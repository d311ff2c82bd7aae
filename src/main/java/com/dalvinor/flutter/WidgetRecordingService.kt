/*
 * Records microphone audio from a home-screen widget in a foreground service, writing m4a files
 * into app-private storage. The active recorder, its output path and its start time live in static
 * companion fields, where RecordingStopHelper and other code can see them. Each start command
 * posts an ongoing notification that has a stop action. That action sends this same service a stop
 * intent, and both the stop intent and onDestroy hand cleanup to RecordingStopHelper. Every exit
 * path, whether success, stop, refusal or failure, ends by refreshing the widgets so they show the
 * current recording state.
 */
package com.dalvinor.flutter

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import app.channel.NotificationChannels
import recording.RecordingStopHelper
import reminder.support.ReminderHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WidgetRecordingService : Service() {
    /**
     * A null recorder means no recording is active. startTime is 0 and recordingPath is null while
     * idle.
     */
    companion object {
        @JvmField
        var recorder: MediaRecorder? = null
        @JvmField
        var recordingPath: String? = null
        @JvmField
        var startTime = 0L
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        RecordingStopHelper.stopRecording(this)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This action comes from the notification's stop button built below.
        if (intent?.action == "com.dalvinor.flutter.WIDGET_RECORD_STOP") {
            RecordingStopHelper.stopRecording(this)
            stopForeground(true)
            stopSelf()
            ReminderHelper.updateWidgets(this)
            return START_NOT_STICKY
        }

        // The channel is created only if it is missing, before the widget builder needs it on
        // Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (NotificationChannels.findChannel(manager) == null) {
                NotificationChannels.createChannel()
                manager.createNotificationChannel(NotificationChannels.buildChannel())
            }
        }

        val openIntent = Intent(this, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP) }
        val openPending = PendingIntent.getActivity(this, 8302, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val stopIntent = Intent(this, WidgetRecordingService::class.java).apply { action = "com.dalvinor.flutter.WIDGET_RECORD_STOP" }
        // Request codes 8302 and 8303 differ, so the open and stop PendingIntents do not overwrite
        // each other.
        val stopPending = PendingIntent.getService(this, 8303, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationChannels.widgetBuilder(this) else Notification.Builder(this)
        val notification = builder
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("记了么正在录音")
            .setContentText("再次点击桌面录音图标即可结束")
            .setContentIntent(openPending)
            .addAction(R.drawable.ic_notification, "结束", stopPending)
            .setOngoing(true)
            .setShowWhen(true)
            .build()

        // The service goes to the foreground before the checks below, so even the early-exit paths
        // have posted the notification and must remove it.
        startForeground(8301, notification)

        // A repeated start while recording keeps the current recorder and only re-posts the
        // notification.
        if (recorder != null) {
            ReminderHelper.updateWidgets(this)
            return START_STICKY
        }
        // Without microphone permission the service undoes its foreground state and stops without
        // creating a file.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            stopForeground(true)
            stopSelf()
            ReminderHelper.updateWidgets(this)
            return START_NOT_STICKY
        }

        val dir = File(filesDir, "widget_recordings").apply { mkdirs() }
        // The name has second resolution, so two starts within the same second produce the same
        // path.
        val name = "记了么_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()) + ".m4a"
        val output = File(dir, name).absolutePath
        // Kept outside the try so a recorder that fails to prepare or start can still be released
        var newRecorder: MediaRecorder? = null
        try {
            newRecorder = MediaRecorder()
            recorder = newRecorder.apply {
                // MediaRecorder requires this order: source, then format, then encoder and its
                // settings, then prepare before start.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // This gives 16 kHz mono AAC at 128 kbps.
                setAudioSamplingRate(16000)
                setAudioChannels(1)
                setAudioEncodingBitRate(128000)
                setOutputFile(output)
                prepare()
                start()
            }
            // The path and time are set only after start succeeds, so a failed start leaves no
            // partial state.
            recordingPath = output
            startTime = System.currentTimeMillis()
        } catch (e: Exception) {
            (recorder ?: newRecorder)?.release()
            // Resetting all three fields returns the shared state to idle before the service
            // stops.
            recorder = null
            recordingPath = null
            startTime = 0L
            stopForeground(true)
            stopSelf()
            ReminderHelper.updateWidgets(this)
            return START_NOT_STICKY
        }
        ReminderHelper.updateWidgets(this)
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }
}
