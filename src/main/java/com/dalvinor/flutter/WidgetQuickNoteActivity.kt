package com.dalvinor.flutter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import app.tasks.TaskDispatcher
import org.json.JSONArray

/** The widget's quick note: the saved text waits in prefs until the app takes it (consumePendingWidgetQuickNotes). */
class WidgetQuickNoteActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_note)
        val editText = findViewById<EditText>(R.id.quick_note_text)
        editText.requestFocus()
        editText.post(TaskDispatcher(this, editText, 2))
        findViewById<Button>(R.id.quick_note_save).setOnClickListener {
            val note = editText.text.toString().trim()
            if (note.isNotEmpty()) {
                val prefs = getSharedPreferences("dalvinor_reminders", Context.MODE_PRIVATE)
                val notes = try { JSONArray(prefs.getString("widget_quick_notes_json", "[]")) } catch (e: Exception) { JSONArray() }
                prefs.edit().putString("widget_quick_notes_json", notes.put(note).toString()).apply()
            }
            finish()
        }
    }
}
