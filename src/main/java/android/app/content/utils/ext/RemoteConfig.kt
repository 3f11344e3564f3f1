/*
 * Fetches the gate config in the background and saves it as JSON under SP_GATE_CONFIG. getValue
 * parses that saved copy on every call, so readers never wait for the network.
 */
package android.app.content.utils.ext

import app.gamelauncher.GameLauncher
import com.google.gson.Gson
import kotlinx.coroutines.launch
import logging.Logger
import share.ShareUtils

/**
 * The gate config of the project (ApiService.getGateConfig), fetched once a start and saved; the
 * values are read from the saved copy, so a start without network uses the last one.
 */
object RemoteConfig {
    private const val KEY = "SP_GATE_CONFIG"

    fun fetch() {
        // Runs on the IO scope, since execute blocks.
        AppPrefs.ioScope().launch {
            try {
                val response = ShareUtils.instance.api().getGateConfig(GameLauncher.getGameTypeName(), GameLauncher.getBrand(), GameLauncher.orientation).execute()
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // Saved only on a successful response with a body; a failed fetch or an
                    // exception keeps the previous copy.
                    AppPrefs.prefs.putString(KEY, Gson().toJson(body))
                }
                Logger.i("RemoteConfig", "fetch: ${response.code()}")
            } catch (e: Exception) {
                Logger.e("RemoteConfig", "fetch: ", e)
            }
        }
    }

    /** The value of key in section, "" when absent. */
    fun getValue(section: String, key: String): String =
        JsonUtils.parse(AppPrefs.prefs.getString(KEY)).optJSONObject(section)?.optString(key).orEmpty()
}
