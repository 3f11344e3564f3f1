package logging

import android.content.Context
import android.util.Log
import apputils.LogFileManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's one logger: each line at or above the level goes to Logcat and to the log file that
 * reports upload (LogFileManager.logFilePath()).
 */
object Logger {
    private var level = Log.VERBOSE
    private var debug = false
    private var logFile: File? = null
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(context: Context, debug: Boolean) {
        this.debug = debug
        logFile = File(LogFileManager.logFilePath()).apply { parentFile?.mkdirs() }
    }

    fun setLogLevel(level: Int) {
        this.level = level
    }

    fun status(): String = "level=$level, debug=$debug, file=${logFile?.absolutePath}"

    fun v(tag: String, msg: String) = log(Log.VERBOSE, tag, msg, null)

    fun d(tag: String, msg: String) = log(Log.DEBUG, tag, msg, null)

    fun i(tag: String, msg: String) = log(Log.INFO, tag, msg, null)

    fun w(tag: String, msg: String) = log(Log.WARN, tag, msg, null)

    fun e(tag: String, msg: String, tr: Throwable? = null) = log(Log.ERROR, tag, msg, tr)

    private fun log(priority: Int, tag: String, msg: String, tr: Throwable?) {
        if (priority < level) return
        val text = if (tr == null) msg else msg + "\n" + Log.getStackTraceString(tr)
        Log.println(priority, tag, text)
        val file = logFile ?: return
        synchronized(this) {
            try {
                file.appendText("${timeFormat.format(Date())} ${"VDIWE"[priority - Log.VERBOSE]}/$tag: $text\n")
            } catch (e: Exception) {
                Log.w("Logger", "log file not written: ${e.message}")
            }
        }
    }
}
