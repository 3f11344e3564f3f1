/*
 * Initialises the Application in order: it stores the instance, then initialises GameLauncher with
 * the debug flag, sets brand and channel, starts Sentry, launches the gate-config fetch in the
 * background and applies the third-party config. WorkManager takes its configuration from this
 * class.
 */
package com.cocos.game

import android.app.Application
import android.app.content.utils.ext.RemoteConfig
import android.content.pm.ApplicationInfo
import androidx.work.Configuration
import app.gamelauncher.GameLauncher
import io.sentry.Sentry
import network.utils.AppBuildInfo

/** Starts what the program needs once: the launcher, brand and channel, Sentry, the gate config. */
class App : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        // Set first, so code run by the following calls can already read App.instance.
        instance = this
        // Read from the manifest's debuggable flag and used by both GameLauncher and Sentry.
        val debug = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        GameLauncher.init(this, debug)
        GameLauncher.setBrandChannel(AppBuildInfo.getConfig("APP_BRAND"), AppBuildInfo.getConfig("APP_CHANNEL"))
        Sentry.init { options ->
            options.dsn = AppBuildInfo.getConfig("SENTRY_DSN")
            options.isDebug = debug
        }
        // Returns at once; until the fetch saves, readers get the copy from the previous start.
        RemoteConfig.fetch()
        GameLauncher.applyThirdConfig(AppBuildInfo.getConfig("APP_THIRD_CONFIG"))
    }

    /** WorkManager starts on first use with this configuration (the retry worker of reports). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    companion object {
        // The setter is private; only onCreate assigns it.
        lateinit var instance: App
            private set
    }
}
