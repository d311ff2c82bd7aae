package reminder.support

/** The instance that ReminderHelper.cachedInstance keeps. */
class SharedState
