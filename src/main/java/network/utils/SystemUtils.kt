package network.utils

import android.app.Activity
import android.app.content.utils.ext.AppPrefs
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ActivityInfo
import app.gamelauncher.GameLauncher

object SystemUtils {
    /** The orientation the page asked to keep, which the game page takes at its next start. */
    const val ORIENTATION_KEY = "SP_ORIENTATION"

    fun clearCache() {
        GameLauncher.getContext().cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /** "0" or "landscape" turns the screen to landscape, anything else to portrait. */
    fun setOrientation(activity: Activity, orientation: String) {
        activity.requestedOrientation = if (orientation == "0" || orientation == "landscape")
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }

    fun saveOrientation(orientation: String) = AppPrefs.prefs.putString(ORIENTATION_KEY, orientation)

    fun getText(context: Context): CharSequence {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context) ?: ""
    }

    fun copy(context: Context, text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("text", text))
    }
}
