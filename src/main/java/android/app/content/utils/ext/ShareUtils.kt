/*
 * Starts other activities through one helper that adds FLAG_ACTIVITY_NEW_TASK outside an Activity
 * and reports whether a target was found. openApp and shareImage use that result to fall back to
 * the browser or to the chooser.
 */
package android.app.content.utils.ext

import android.app.Activity
import android.app.content.ad.ThirdWebPage
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.gamelauncher.GameLauncher
import logging.Logger
import java.io.File

/** Opens addresses and apps, and shares text and images with other apps. */
object ShareUtils {
    private const val TAG = "ShareUtils"

    private fun Context.start(intent: Intent): Boolean {
        // A start from a non-Activity context needs a new task, or startActivity throws.
        if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Logger.w(TAG, "no activity for ${intent.action} ${intent.data}")
            false
        }
    }

    fun openInBrowser(context: Context, url: String) {
        // CATEGORY_BROWSABLE limits the handlers to those that accept links.
        context.start(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
    }

    /** Opens the address in the app's own web page. */
    fun openUrl(context: Context, url: String) {
        context.start(Intent(context, ThirdWebPage::class.java).putExtra("url", url))
    }

    /** Opens the app that handles the scheme, else the fallback address in the browser. */
    fun openApp(context: Context, scheme: String, fallbackUrl: String) {
        val opened = scheme.isNotEmpty() && context.start(Intent(Intent.ACTION_VIEW, Uri.parse(scheme)))
        if (!opened && fallbackUrl.isNotEmpty()) {
            openInBrowser(context, fallbackUrl)
        }
    }

    fun shareUrl(context: Context, url: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        // The chooser has no title.
        context.start(Intent.createChooser(send, null))
    }

    /**
     * Shares the text, with the image file unless type is 1 (text only) or the file is missing,
     * to the app of packageName, or through the chooser when that app is not there.
     */
    fun shareImage(context: Context, type: Int, text: String, file: File, packageName: String) {
        val send = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text)
        if (type != 1 && file.exists()) {
            // The authority comes from GameLauncher and must match a FileProvider in the manifest,
            // or getUriForFile throws.
            val uri = FileProvider.getUriForFile(context, GameLauncher.getFileProviderName(), file)
            // The read grant lets the receiving app open the content Uri.
            send.setType("image/*").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            send.setType("text/plain")
        }
        // The copy carries the package, so send stays untargeted for the chooser; an empty
        // packageName or a missing app both open the chooser.
        if (packageName.isEmpty() || !context.start(Intent(send).setPackage(packageName))) {
            context.start(Intent.createChooser(send, null))
        }
    }
}
