package network.utils

import android.app.content.utils.ext.AppPrefs
import java.util.Locale

/** The player's ids and country as the game page saves them (GameBridge.setSpValue). */
object TrackingConfig {
    /** The keys under which the page saves the player's ids; setting one logs the push user in. */
    const val userIdKey = "_int_sp_user_id"
    const val sessionIdKey = "_int_sp_session_id"

    /** The key of the last payment; setting it tracks the payment. */
    const val payKey = "_int_sp_pay_info"

    fun getUserId(): String = AppPrefs.prefs.getString(userIdKey)

    /** The id in the keys of the player's month levels and recharge; the user id when unset. */
    fun getSessionId(): String = AppPrefs.prefs.getString(sessionIdKey).ifEmpty { getUserId() }

    fun getCountry(): String = AppPrefs.prefs.getString("_int_sp_country").ifEmpty { Locale.getDefault().country }
}
