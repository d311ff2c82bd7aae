/*
 * Test harness that launches MainActivity with Robolectric and sends it method calls the way the
 * Dart side would. Answer records how one call ended. DartSide.call sends a call through the
 * activity's messenger, then drives the main looper until that Answer is done or ten seconds pass.
 */
package com.dalvinor.flutter

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** One answer of Android to a method call. */
class Answer : MethodChannel.Result {
    /**
     * Volatile because the answer may be set on a worker thread while the test thread polls it.
     */
    @Volatile var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result; done = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { code = errorCode; message = errorMessage; done = true }
    override fun notImplemented() { notImplemented = true; done = true }

    /**
     * When describing the answer, not-implemented takes precedence over an error, and an error
     * over success.
     */
    override fun toString() = when {
        notImplemented -> "not implemented"
        code != null -> "error $code: $message"
        else -> "success $value"
    }
}

/** The Dart side: launches MainActivity as Android does and sends method calls through the stand-in messenger. */
class DartSide(intent: android.content.Intent? = null) {
    /**
     * Initializers run in declaration order, so this clearing happens before controller builds the
     * activity.
     */
    init {
        // FileProvider caches its roots statically, but each Robolectric test has new app folders
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * setup takes the activity through its launch lifecycle, so its engine and channels exist once
     * the constructor returns.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity = controller.get()
    val messenger: BinaryMessenger = activity.flutterEngine.dartExecutor.binaryMessenger

    /** Sends the call and runs the main looper until it is answered (10 s at most, or not at all when [wait] is false). */
    fun call(channel: String, method: String, arguments: Any? = null, wait: Boolean = true): Answer {
        val answer = Answer()
        // send must report a registered handler; otherwise the call fails at once, naming the
        // channel.
        check(messenger.send(channel, MethodCall(method, arguments), answer)) { "no handler on $channel" }
        val end = System.currentTimeMillis() + 10_000
        // Idling runs posted handler work and result callbacks; the short sleep gives background
        // threads time before the next idle.
        while (wait && !answer.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!answer.done) Thread.sleep(5)
        }
        // One last idle runs work the call posted even when the test is not waiting, so a pending
        // call is in place before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    fun app(method: String, arguments: Any? = null, wait: Boolean = true) = call(MainActivity.APP_CHANNEL, method, arguments, wait)
}
