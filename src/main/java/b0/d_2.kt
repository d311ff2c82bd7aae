package b0

/** Image metadata that ReminderHelper.readHeifRotation fills: the size as stored (f, g), as shown (a, b) and the rotation (c). */
class d_2 {
    @JvmField var a = 0
    @JvmField var b = 0
    @JvmField var c = 0
    @JvmField var f = 0
    @JvmField var g = 0
}
