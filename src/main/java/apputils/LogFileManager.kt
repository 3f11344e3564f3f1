/*
 * Gives the absolute path of logs/app.log inside the app's private files folder; the folder is not
 * created here.
 */
package apputils

import app.gamelauncher.GameLauncher
import java.io.File

object LogFileManager {
    /** The file Logger writes and ReportLogManager uploads with a report that needs the log. */
    fun logFilePath(): String = File(GameLauncher.getContext().filesDir, "logs/app.log").absolutePath
}
