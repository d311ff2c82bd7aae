package app.audio

/** The recorder states as the Dart side knows them. */
enum class RecorderState(val value: Int) {
    PAUSE(0),
    RECORD(1),
    STOP(2)
}
