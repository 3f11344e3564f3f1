/*
 * Counts the app's started activities to decide whether the app is in the foreground and sets
 * OneSignalManager.clickType to match. init registers the shared instance once with the
 * Application, and each start and stop event then adjusts the count.
 */
package android.app.content.utils

import android.app.Activity
import android.app.Application
import android.app.content.helper.OneSignalManager
import android.os.Bundle
import app.gamelauncher.GameLauncher
import logging.Logger

/**
 * Watches the app's activities: while none is started the app is in the background, and a push
 * click then opens it (OneSignalManager.clickType 1); in the foreground a click is of type 2.
 */
class AppLifecycleObserver private constructor() : Application.ActivityLifecycleCallbacks {
    /**
     * The number of activities between onStart and onStop.
     */
    private var startedCount = 0
    private var registered = false

    fun init() {
        // Prevents double registration, which would count every start and stop twice.
        if (registered) return
        registered = true
        (GameLauncher.getContext().applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        OneSignalManager.clickType = 2
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        if (startedCount <= 0) {
            // Clamped at zero: an activity started before init is never counted, so its stop would
            // otherwise leave -1, and the next start would still read as background.
            startedCount = 0
            OneSignalManager.clickType = 1
            Logger.d("AppLifecycle", "app in background")
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        /**
         * Built on first use; the private constructor leaves this as the only instance.
         */
        private val shared by lazy { AppLifecycleObserver() }

        fun getInstance(): AppLifecycleObserver = shared
    }
}
