/*
 * Checks a trimmed email against a simple pattern requiring a two-letter-or-longer ending.
 */
package android.app.content.utils.ext

object ValidationExt {
    private val EMAIL = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

    fun isValidEmail(email: String): Boolean = EMAIL.matches(email.trim())
}
