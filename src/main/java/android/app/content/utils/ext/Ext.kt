/*
 * Provides string and number helpers for dp sizes and URL checks, and a shortcut to the game
 * section of RemoteConfig. Addresses are parsed with android.net.Uri.
 */
package android.app.content.utils.ext

import android.content.res.Resources
import android.net.Uri

/** This many dp in pixels of the screen. */
fun Float.dp(): Int = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

/** An http or https address with a host. */
val String.isUrl: Boolean
    get() {
        val uri = Uri.parse(trim())
        return (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrEmpty()
    }

/** Two addresses of the same site: scheme, host and port alike, whatever their paths. */
fun String.urlEquals(other: String): Boolean {
    val a = Uri.parse(trim())
    val b = Uri.parse(other.trim())
    return a.host != null && a.scheme.equals(b.scheme, true) && a.host.equals(b.host, true) && a.port == b.port
}

/** The address with the query parameter set to the value, replacing one of the same name. */
fun String.addQueryParam(param: Pair<String, String>): String {
    val uri = Uri.parse(this)
    // Every other parameter is added back in its original order, which removes all earlier values
    // of the name: "?x=1&y=2&x=3" with x=9 gives "?y=2&x=9".
    val builder = uri.buildUpon().clearQuery()
    for (name in uri.queryParameterNames) {
        if (name == param.first) continue
        for (value in uri.getQueryParameters(name)) builder.appendQueryParameter(name, value)
    }
    return builder.appendQueryParameter(param.first, param.second).build().toString()
}

/** A value of the game section of the gate config, "" when absent. */
fun readConfigValue(key: String): String = RemoteConfig.getValue("game", key)
