/*
 * A Runnable that either reports an error through a result host or, for kind 1, downloads an
 * update APK into the app cache. The download runs on the calling thread and sends every reply to
 * the UI thread: progress fractions keyed by tag, a false reply on failure, and an
 * install-or-parse task for the saved file on success. The connection is disconnected in finally
 * on every path.
 */
package app.tasks

import com.dalvinor.flutter.MainActivity
import app.channel.ApkInstallOrParseTask
import app.channel.ReplyFalseTask
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class DownloadTask : Runnable {
    val kind: Int
    private val owner: Any
    private val url: String
    private val tag: String
    private val callback: Any?

    constructor(owner: MethodChannel.Result, url: String, tag: String, callback: Any?, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.url = url
        this.tag = tag
        this.callback = callback
    }

    override fun run(){
        when(kind){
            0 -> {
                val host = owner as CallbackHost
                val result = host.result
                result.error(url,tag, callback)

            }
            1 -> {  // download the update APK
                download(owner as MainActivity, callback as MethodChannel.Result)

            }
            else -> {
                val host = owner as CallbackHost
                val result = host.result
                result.error(url,tag, callback)

            }
        }
    }

    /**
     * kind is fixed to 1 so run downloads, with callback holding the result to answer.
     */
    constructor(url: String, activity: MainActivity, tag: String, result: MethodChannel.Result) {
        this.kind = 1
        this.url = url
        this.owner = activity
        this.tag = tag
        this.callback = result
    }

    private fun download(activity: MainActivity, result: MethodChannel.Result) {
        var conn: HttpURLConnection? = null

        try {
            val connection = URL(url).openConnection() as HttpURLConnection

            connection.connectTimeout = 15000
            connection.readTimeout = 45000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "QuillboxAndroidUpdate")
            conn = connection

            val status = conn.responseCode

            // A status outside 200..299 answers false with 0 and writes no file, while any
            // exception answers false with 1.
            if (status !in 200..299) {
                activity.runOnUiThread(ReplyFalseTask(result,0))
                return
            }

            val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
            val out = File(dir, "quillbox-update.apk")
            // contentLengthLong is -1 when the server sends no length, so progress then goes
            // straight from 0.0 to 1.0.
            val total = conn.contentLengthLong
            var copied = 0L
            var lastReported = -1

            activity.postOnUiThread(tag, 0.0)

            conn.inputStream.buffered().use { input ->
                out.outputStream().use { fos ->
                    val buf = ByteArray(8192)
                    while (true) {
                        val read = input.read(buf)
                        if (read == -1) break
                        fos.write(buf, 0, read)
                        copied += read
                        if (total > 0) {
                            // Integer percent, e.g. 4096 of 10000 bytes gives 40; a repeat of the
                            // last percent posts nothing, so at most about 101 updates are sent.
                            val pct = (copied * 100 / total).toInt()
                            if (pct != lastReported) {
                                lastReported = pct
                                // Capped at 100 because the body may run longer than the announced
                                // length.
                                activity.postOnUiThread(tag, pct.coerceAtMost(100) / 100.0)
                            }
                        }
                    }
                }
            }

            activity.postOnUiThread(tag, 1.0)
            activity.runOnUiThread(ApkInstallOrParseTask(activity,out,result,0))
        } catch (e: Exception) {
            activity.runOnUiThread(ReplyFalseTask(result,1))
        } finally {
            conn?.disconnect()
        }
    }

}
