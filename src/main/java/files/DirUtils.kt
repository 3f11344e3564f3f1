package files

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.app.content.utils.ext.HttpClient
import android.app.content.utils.ext.StrUtils
import app.gamelauncher.GameLauncher
import logging.Logger
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Handles app folders, blocking downloads into the cache, copies, and inserts into the shared
 * Pictures collection. Failures of copyFile and saveToGallery are logged and returned as false,
 * while downloadToFile throws.
 */
object DirUtils {
    /** The app's folder for the type (Environment.DIRECTORY_PICTURES, ...; null for the root), made if missing. */
    fun getDir(context: Context, type: String?): File {
        // getExternalFilesDir gives null when shared storage is unavailable; the private files
        // folder is used then, and a null type gives filesDir itself.
        val dir = context.getExternalFilesDir(type) ?: File(context.filesDir, type.orEmpty())
        // The result of mkdirs is ignored; the folder may already exist.
        dir.mkdirs()
        return dir
    }

    fun getPath(context: Context, type: String?): String = getDir(context, type).absolutePath

    /** Downloads the address into the cache; throws IOException when it fails. */
    fun downloadToFile(url: String): File {
        // The name comes from the url's hash, so a second download of the same url overwrites the
        // first file.
        val file = File(GameLauncher.getContext().cacheDir, StrUtils.toFileName(url))
        // execute blocks the calling thread, and Android forbids network work on the main thread;
        // use closes the response on every path.
        HttpClient.client().newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) throw IOException("download $url: ${response.code}")
            file.outputStream().use { body.byteStream().copyTo(it) }
        }
        return file
    }

    fun copyFile(src: File, dst: File): Boolean = try {
        dst.parentFile?.mkdirs()
        // overwrite replaces an existing dst; without it copyTo throws.
        src.copyTo(dst, overwrite = true)
        true
    } catch (e: Exception) {
        Logger.e("DirUtils", "copyFile: ", e)
        false
    }

    /** Adds the image to the shared Pictures collection. */
    fun saveToGallery(file: File): Boolean {
        if (!file.exists()) return false
        val resolver = GameLauncher.getContext().contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
            // Only a ".png" extension, in any case, is marked png; everything else is marked jpeg.
            put(MediaStore.Images.Media.MIME_TYPE, if (file.extension.equals("png", true)) "image/png" else "image/jpeg")
            // RELATIVE_PATH exists from Android Q; older versions use the collection's default
            // folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        return try {
            // A null Uri or stream means the entry could not be made or opened, and gives false.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
            resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } } ?: return false
            true
        } catch (e: Exception) {
            Logger.e("DirUtils", "saveToGallery: ", e)
            false
        }
    }
}
