package network

import android.app.content.utils.ext.AppPrefs
import android.app.content.utils.ext.HttpClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import logging.Logger
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Checks that the game's address answers. After a failed first check it keeps checking, up to
 * RETRIES times, and reports once through the result callback: true at the first answer, false
 * when every check failed.
 */
class UrlChecker private constructor() {
    private val client = HttpClient.client().newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()
    private var retryJob: Job? = null
    private var onResult: ((Boolean) -> Unit)? = null
    private var pending: Boolean? = null

    private fun reachable(url: String): Boolean = try {
        client.newCall(Request.Builder().url(url).get().build()).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        Logger.w(TAG, "check $url: ${e.message}")
        false
    }

    fun checkUrl(url: String): Boolean {
        stop()
        if (reachable(url)) return true
        retryJob = AppPrefs.ioScope().launch {
            for (i in 1..RETRIES) {
                delay(RETRY_DELAY_MS)
                if (!isActive) return@launch
                if (reachable(url)) {
                    deliver(true)
                    return@launch
                }
            }
            deliver(false)
        }
        return false
    }

    @Synchronized
    private fun deliver(result: Boolean) {
        val callback = onResult
        if (callback == null) {
            pending = result
        } else {
            onResult = null
            callback(result)
        }
    }

    /** The callback is called once, also when the result came before it was set. */
    @Synchronized
    fun setOnResult(callback: (Boolean) -> Unit) {
        val result = pending
        if (result != null) {
            pending = null
            callback(result)
        } else {
            onResult = callback
        }
    }

    @Synchronized
    fun stop() {
        retryJob?.cancel()
        retryJob = null
        onResult = null
        pending = null
    }

    companion object {
        private const val TAG = "UrlChecker"
        const val RETRIES = 3
        const val RETRY_DELAY_MS = 1000L
        private val shared by lazy { UrlChecker() }

        fun getInstance(): UrlChecker = shared
    }
}
