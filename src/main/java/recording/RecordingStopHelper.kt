package recording

import com.dalvinor.flutter.WidgetRecordingService
import reminder.support.ReminderHelper

object RecordingStopHelper {
    /** Stops and releases the widget recording, if any, and saves it for the app with its duration. */
    @JvmStatic
    fun stopRecording(service: WidgetRecordingService) {
        val recorder = WidgetRecordingService.recorder ?: return
        val path = WidgetRecordingService.recordingPath
        val durationMs = System.currentTimeMillis() - WidgetRecordingService.startTime
        // stop() throws when nothing was recorded (too short a recording): it is released, not saved
        val stopped = try {
            recorder.stop()
            true
        } catch (e: RuntimeException) {
            false
        }
        recorder.release()
        WidgetRecordingService.recorder = null
        WidgetRecordingService.recordingPath = null
        WidgetRecordingService.startTime = 0L
        if (stopped && path != null) {
            ReminderHelper.saveWidgetRecording(service, path, durationMs)
        }
    }
}
