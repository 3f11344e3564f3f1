/*
 * Parses numbers leniently and builds download file names from URLs.
 */
package android.app.content.utils.ext

import java.security.MessageDigest

object StrUtils {
    /** "" and text that is not a whole number give 0. */
    fun toInt(text: String): Int = text.trim().toIntOrNull() ?: 0

    fun toLong(text: String): Long = text.trim().toLongOrNull() ?: 0L

    /**
     * The file name for a download: the url's last path segment, after a hash of the whole url so
     * that two urls with the same name do not share a file.
     */
    fun toFileName(url: String): String {
        val name = url.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
        // The first 12 hex characters, that is 6 bytes, of the MD5 of the whole url, query
        // included.
        val hash = MessageDigest.getInstance("MD5").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(12)
        return if (name.isEmpty()) hash else "${hash}_$name"
    }
}
