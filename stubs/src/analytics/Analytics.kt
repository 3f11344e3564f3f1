// Stand-in for the analytics SDK, which is not to be had here: it records each event and its data.
package analytics

import org.json.JSONObject

object Analytics {
    val tracked = mutableListOf<Pair<String, String>>()

    fun track(event: String, data: JSONObject) {
        tracked.add(event to data.toString())
    }
}
