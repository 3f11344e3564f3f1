/*
 * Builds a Retrofit instance for a base URL over a new OkHttp client with 5-second timeouts, a
 * DnsResolver, a DefaultHeaderInterceptor, optional body logging, then any extra interceptors, and
 * Gson conversion. setLoggingEnabled returns the factory, so it can be chained before
 * createRetrofit.
 */
package app.network

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class RetrofitFactory {
    private var timeoutMillis = 5000L
    private var loggingEnabled = true

    fun setLoggingEnabled(loggingEnabled: Boolean): RetrofitFactory {
        this.loggingEnabled = loggingEnabled
        return this
    }

    fun createRetrofit(baseUrl: String, vararg interceptors: Interceptor): Retrofit {
        val builder = OkHttpClient.Builder()
            .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .dns(DnsResolver())
            .addInterceptor(DefaultHeaderInterceptor())

        if (loggingEnabled) {
            // Logging
            val httpLoggingInterceptor = HttpLoggingInterceptor()
            // BODY level logs the headers and full bodies of requests and responses.
            httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            builder.addInterceptor(httpLoggingInterceptor)
        }
        // Interceptors run in the order they are added, so caller-supplied ones come after the
        // default header and logging ones.
        for (interceptor in interceptors) {
            builder.addInterceptor(interceptor)
        }
        val client = builder.build()
        val retrofit = Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit
    }

}
