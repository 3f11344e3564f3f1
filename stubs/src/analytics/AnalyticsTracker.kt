// Stand-in for the ad and analytics SDKs (Adjust, Google's ad id), which are not to be had here:
// it keeps what it is given and records the events it is asked to track.
package analytics

import android.content.Context
import android.os.Handler
import android.os.Looper

object AnalyticsTracker {
    /** What the page gave: agent_id, adjust_device_id, adjust_environment, push_id, token:<token>. */
    val given = mutableMapOf<String, String?>()
    val events = mutableListOf<String>()

    /** The ad id service is not here, so the device has none unless a test's own call sets one. */
    var adId = ""

    fun setAgentId(id: String?) {
        given["agent_id"] = id
    }

    fun setAdjustDeviceId(id: String?) {
        given["adjust_device_id"] = id
    }

    fun getAdjustDeviceId(): String = given["adjust_device_id"].orEmpty()

    fun setAdjustEnvironment(environment: String?) {
        given["adjust_environment"] = environment
    }

    fun setPushId(id: String?) {
        given["push_id"] = id
    }

    fun saveToken(token: String, json: String) {
        given["token:$token"] = json
    }

    fun trackAdjust(context: Context, id: String) {
        events.add("adjust:$id")
    }

    fun getGoogleAdId(): String = adId

    /** Calls back on the main thread, as the ad id service does. */
    fun fetchAdId(callback: () -> Unit) {
        Handler(Looper.getMainLooper()).post(callback)
    }

    fun start() {
        events.add("start")
    }

    fun trackEnterGame() {
        events.add("enter_game")
    }

    fun trackGameReady() {
        events.add("game_ready")
    }

    fun trackPay() {
        events.add("pay")
    }
}
