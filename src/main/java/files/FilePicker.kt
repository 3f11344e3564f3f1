/*
 * Lets the user pick one or more files through a headless fragment and resumes the coroutine with
 * the files' paths. The fragment receives the picker's result, copies the content Uris to the
 * cache and removes itself. Files that cannot be read are left out of the list.
 */
package files

import android.app.content.utils.ext.file.QFGhostFragment
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import kotlin.coroutines.resume

/**
 * Lets the user pick files of the MIME types (comma separated; any image when empty) and gives
 * their paths: picked content is copied into the cache, since a content Uri has no path.
 */
suspend fun FragmentActivity.getFilePaths(types: String): List<String> = suspendCancellableCoroutine { cont ->
    val mimeTypes = types.split(",").map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf("image/*") }
    val intent = Intent(Intent.ACTION_GET_CONTENT)
        .setType(if (mimeTypes.size == 1) mimeTypes[0] else "*/*")
        .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        .addCategory(Intent.CATEGORY_OPENABLE)
    val fragment = QFGhostFragment()
    fragment.init(intent) { data ->
        val uris = mutableListOf<Uri>()
        // A multi-selection arrives in clipData; a single pick may come only in data. A cancelled
        // pick gives an empty list.
        val clip = data?.clipData
        if (clip != null) {
            for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
        } else {
            data?.data?.let { uris.add(it) }
        }
        val paths = uris.mapNotNull { toPath(it) }
        supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        // A cancelled coroutine is not resumed.
        if (cont.isActive) cont.resume(paths)
    }
    // Allows the commit even after onSaveInstanceState, which plain commit would reject with an
    // exception.
    supportFragmentManager.beginTransaction().add(fragment, "QFGhostFragment").commitAllowingStateLoss()
}

private fun FragmentActivity.toPath(uri: Uri): String? {
    // A file Uri already names a path, so nothing is copied.
    if (uri.scheme == "file") return uri.path
    return try {
        val name = uri.lastPathSegment?.substringAfterLast('/')?.replace(Regex("[^A-Za-z0-9._-]"), "_") ?: "picked"
        // The timestamp prefix keeps two picks with the same name from overwriting each other.
        val file = File(File(cacheDir, "picked").apply { mkdirs() }, "${System.currentTimeMillis()}_$name")
        // A null stream gives null, and the file is left out of the result.
        contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return null
        file.absolutePath
    } catch (e: Exception) {
        null
    }
}
