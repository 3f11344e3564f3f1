/*
 * Holds one OkHttpClient with connect, read and write timeouts of 15, 30 and 60 seconds.
 */
package android.app.content.utils.ext

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object HttpClient {
    /**
     * Built on the first call to client().
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /** One shared client, so uploads and downloads share its connection pool. */
    fun client(): OkHttpClient = client
}
