package com.dalvinor.flutter

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import app.recorder.RecorderHelper

/** The reminder widget in one size; [spanKey] is columns x rows. */
open class ReminderWidgetProvider(private val spanKey: String) : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        RecorderHelper.updateWidgets(context, appWidgetManager, appWidgetIds, spanKey)
    }
}

class ReminderWidgetProvider1x1 : ReminderWidgetProvider("1x1")
class ReminderWidgetProvider1x2 : ReminderWidgetProvider("1x2")
class ReminderWidgetProvider1x3 : ReminderWidgetProvider("1x3")
class ReminderWidgetProvider1x4 : ReminderWidgetProvider("1x4")
class ReminderWidgetProvider2x1 : ReminderWidgetProvider("2x1")
class ReminderWidgetProvider2x2 : ReminderWidgetProvider("2x2")
class ReminderWidgetProvider2x3 : ReminderWidgetProvider("2x3")
class ReminderWidgetProvider2x4 : ReminderWidgetProvider("2x4")
class ReminderWidgetProvider3x1 : ReminderWidgetProvider("3x1")
class ReminderWidgetProvider3x2 : ReminderWidgetProvider("3x2")
class ReminderWidgetProvider3x3 : ReminderWidgetProvider("3x3")
class ReminderWidgetProvider3x4 : ReminderWidgetProvider("3x4")
