/*
 * Holds five integer fields that start at zero and are filled in by the caller; the class has no
 * behavior of its own.
 */
package reminder.support

/** Image metadata that ReminderHelper.readHeifRotation fills: the size as stored, as shown and the rotation. */
class ImageMetadata {
    @JvmField var orientedWidth = 0
    @JvmField var orientedHeight = 0
    @JvmField var rotation = 0
    @JvmField var height = 0
    @JvmField var width = 0
}
