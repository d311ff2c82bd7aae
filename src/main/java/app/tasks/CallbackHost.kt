package app.tasks

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/** Answers [result] on the main thread, whichever thread answers this one. */
class CallbackHost(val result: MethodChannel.Result) : MethodChannel.Result {
    private val main = Handler(Looper.getMainLooper())

    override fun success(value: Any?) {
        main.post(TaskDispatcher(this, value, 0))
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        main.post(DownloadTask(this, errorCode, errorMessage.orEmpty(), errorDetails, 0))
    }

    override fun notImplemented() {
        main.post { result.notImplemented() }
    }
}
