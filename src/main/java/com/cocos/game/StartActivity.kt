/*
 * Shows the system splash screen for at least 200 ms, fades it out over 100 ms and then opens the
 * home screen through HomeNavigator. A coroutine also opens home after 1.5 s if the fade-out has
 * not finished by then. isHaveExit is the only state the two paths share, and only the fade-out
 * path sets it. The root background also switches between portrait and landscape drawables when
 * the configuration changes.
 */
package com.cocos.game

import android.annotation.SuppressLint
import android.app.content.utils.ext.AppPrefs
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger
import utils.WindowUtils

@SuppressLint("CustomSplashScreen")
class StartActivity : AppCompatActivity() {

    private var isHaveExit = false
    private var splashStartTime: Long = 0
    private val TAG = StringCipher.decrypt("", "")

    private fun goHome() {
        HomeNavigator.openHome(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Logger.d(TAG, "onConfigurationChanged: orientation=${newConfig.orientation}")
        // requireViewById throws if the current layout has no view with the root id.
        val root = requireViewById<View>(R.id.root)
        root.setBackgroundResource(
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                R.drawable.bg
            else R.drawable.bg_land
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(TAG, "onCreate: ${intent.data}")
        // The time is taken before the splash is installed, so the 200 ms minimum counts from the
        // start of onCreate.
        splashStartTime = SystemClock.elapsedRealtime()
        // installSplashScreen must run before super.onCreate for the androidx splash screen to
        // attach.
        val splashScreen = installSplashScreen()
        WindowUtils.setupFullscreen(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)

        // Giữ splash ít nhất 200ms
        splashScreen.setKeepOnScreenCondition {
            // The condition is polled, so 150 ms after the start it returns true and the splash
            // stays, and at 210 ms it returns false and the exit animation may begin.
            SystemClock.elapsedRealtime() - splashStartTime < 200L
        }

        splashScreen.setOnExitAnimationListener { splashView ->
            Logger.d(TAG, "onCreate: setOnExitAnimationListener isHaveExit=$isHaveExit")
            splashView.view
                .animate()
                .alpha(0f)
                .setDuration(100L)
                .withEndAction {
                    splashView.remove()
                    // This is set before goHome, so a fallback check that runs after this point
                    // skips its own navigation.
                    isHaveExit = true
                    goHome()
                }
                .start()
        }

        // Go home after 1.5 s if the exit animation has not done it yet
        AppPrefs.mainScope().launch {
            // The 1500 ms delay counts from when onCreate launches the coroutine, not from when
            // the splash is dismissed.
            delay(1500L)
            Logger.d(TAG, "onCreate: isHaveExit=$isHaveExit")
            if (!isHaveExit) {
                goHome()
            }
        }
    }
}
