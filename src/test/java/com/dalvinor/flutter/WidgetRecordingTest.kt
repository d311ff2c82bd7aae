/*
 * Checks the widget paths under Robolectric: WidgetRecordingService records while microphone
 * permission is granted and stops itself when it is not, and WidgetQuickNoteActivity saves typed
 * notes. Both leave their results pending until DartSide asks over the app channel. Each consume
 * call hands the pending items over once, and the next one returns an empty list.
 */
package com.dalvinor.flutter

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WidgetRecordingTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a fresh service instance and delivers one onStartCommand (flags 0, startId
     * 1); recorder, recordingPath and startTime are read on the class, so they outlive the
     * instance.
     */
    private fun start(intent: Intent = Intent(app, WidgetRecordingService::class.java)) =
        Robolectric.buildService(WidgetRecordingService::class.java, intent).create().startCommand(0, 1).get()

    @Test
    fun widgetRecordingIsSavedOnStopAndHandedToTheAppOnce() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // A placed widget is needed so getViewFor can show the record button label that the
        // service swaps between its two texts.
        val widget = widgets.createWidget(ReminderWidgetProvider2x2::class.java, R.layout.widget_reminder)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = start()
        val recorder = WidgetRecordingService.recorder
        assertNotNull(recorder)
        assertEquals("记了么正在录音", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        assertEquals("停止", widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_record).text)
        // A second start while already recording must keep the running recorder rather than make a
        // new one.
        start()
        assertSame(recorder, WidgetRecordingService.recorder)
        val path = WidgetRecordingService.recordingPath!!
        // Moving the start back by 1500 makes the saved duration at least 1500 without the test
        // having to wait.
        WidgetRecordingService.startTime -= 1500

        start(Intent(app, WidgetRecordingService::class.java).setAction("com.dalvinor.flutter.WIDGET_RECORD_STOP"))
        assertNull(WidgetRecordingService.recorder)
        assertEquals("录音", widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_record).text)
        val dart = DartSide()
        // The first consume returns the one stopped recording with its path and duration; the
        // second returns nothing, so consuming clears the pending list.
        val saved = dart.app("consumePendingWidgetRecordings").value as List<*>
        assertEquals(path, (saved.single() as Map<*, *>)["path"])
        assertTrue((saved.single() as Map<*, *>)["durationMs"] as Long >= 1500)
        assertEquals(emptyList<Any>(), dart.app("consumePendingWidgetRecordings").value)
    }

    @Test
    fun withoutMicrophonePermissionTheServiceStopsAndSavesNothing() {
        // With the permission denied, the service must stop itself before creating a recorder.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val service = start()
        assertNull(WidgetRecordingService.recorder)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(emptyList<Any>(), DartSide().app("consumePendingWidgetRecordings").value)
    }

    @Test
    fun quickNotesAreSavedUnlessBlankAndHandedToTheAppOnce() {
        // An ordinary note, one of only spaces, and one padded with spaces: the expected list
        // shows the blank one dropped, the padded one trimmed and the order kept.
        for (note in listOf("买牛奶", "   ", "  给妈妈打电话 ")) {
            val activity = Robolectric.buildActivity(WidgetQuickNoteActivity::class.java).setup().get()
            // Lets work posted to the main looper run before the soft keyboard is checked.
            ShadowLooper.idleMainLooper()
            val keyboard = shadowOf(app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            assertTrue(keyboard.isSoftInputVisible)
            activity.findViewById<EditText>(R.id.quick_note_text).setText(note)
            activity.findViewById<TextView>(R.id.quick_note_save).performClick()
            // Saving finishes the activity even when the note is blank and nothing is stored.
            assertTrue(activity.isFinishing)
        }
        val dart = DartSide()
        assertEquals(listOf("买牛奶", "给妈妈打电话"), dart.app("consumePendingWidgetQuickNotes").value)
        assertEquals(emptyList<Any>(), dart.app("consumePendingWidgetQuickNotes").value)
    }
}
