/*
 * Adds headers to every request naming the app package, version code, brand, channel and device
 * id, then passes the request on.
 */
package app.network

import app.gamelauncher.GameLauncher
import network.utils.AppBuildInfo
import network.utils.DeviceInfo
import okhttp3.Interceptor
import okhttp3.Response

/** Tells the server which app, build, brand, channel and device a request comes from. */
class DefaultHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header replaces any value of the same name the request already had.
        val request = chain.request().newBuilder()
            .header("X-App-Package", AppBuildInfo.appPackageName())
            .header("X-App-Version", AppBuildInfo.versionCode().toString())
            .header("X-App-Brand", GameLauncher.getBrand())
            .header("X-App-Channel", GameLauncher.getChannel())
            .header("X-Device-Id", DeviceInfo.getDeviceId())
            .build()
        return chain.proceed(request)
    }
}
