package share

import android.app.content.data.ReportConfig
import android.app.content.data.ReportData
import android.app.content.utils.ext.AppPrefs
import android.app.content.utils.ext.JsonUtils
import app.gamelauncher.GameLauncher
import app.network.ApiService
import app.network.RetrofitFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch
import logging.Logger
import network.utils.AppBuildInfo
import network.utils.NetworkUtils
import org.json.JSONObject

/** The report server's client: the project config, and the reports posted to its voucher host. */
class ShareUtils private constructor() {

    /** The ApiService of the app's server (REPORT_BASE_URL). */
    fun api(): ApiService = RetrofitFactory()
        .setLoggingEnabled(GameLauncher.isDebugMode())
        .createRetrofit(AppBuildInfo.getConfig("REPORT_BASE_URL"))
        .create(ApiService::class.java)

    /** The config of the game type, or null when it can't be had. */
    fun fetchConfig(callback: (ReportConfig?) -> Unit) {
        AppPrefs.ioScope().launch {
            val config = try {
                val response = api().getProjectConfig(GameLauncher.getGameTypeName()).execute()
                if (response.isSuccessful) response.body() else null
            } catch (e: Exception) {
                Logger.e(TAG, "fetchConfig: ", e)
                null
            }
            callback(config)
        }
    }

    /** The server's answer to the report, or null when the post failed. */
    fun sendReport(config: ReportConfig, data: ReportData, callback: (JSONObject?) -> Unit) {
        AppPrefs.ioScope().launch {
            val answer = try {
                val body: MutableMap<String, Any> = Gson().fromJson(JsonUtils.toJson(data), mapType)
                if (data.need_network) body["network"] = NetworkUtils.getNetworkState()
                val query = mapOf("project" to GameLauncher.getGameTypeName())
                val response = api().postUrl(config.voucher.host.orEmpty(), query, body, data.need_log).execute()
                if (response.isSuccessful) JSONObject(Gson().toJson(response.body())) else null
            } catch (e: Exception) {
                Logger.e(TAG, "sendReport: ", e)
                null
            }
            callback(answer)
        }
    }

    companion object {
        private const val TAG = "ShareUtils"
        private val mapType = object : TypeToken<MutableMap<String, Any>>() {}.type

        val instance: ShareUtils by lazy { ShareUtils() }
    }
}
