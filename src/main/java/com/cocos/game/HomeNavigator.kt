/*
 * Sends the start screen into the game once GameLauncher.checkAndRun passes its check. On failure
 * it puts a LoadingLayout in state 2 over the activity's content, and refresh shows loading and
 * runs the check again.
 */
package com.cocos.game

import android.app.Activity
import android.app.content.widget.LoadingLayout
import android.view.ViewGroup
import app.gamelauncher.GameLauncher
import logging.Logger

/**
 * After the splash: checks that the game answers, then enters it; when it does not, shows the
 * error with its refresh link over the start screen, and refresh checks again.
 */
object HomeNavigator {

    fun openHome(activity: Activity) {
        // Stops a finishing activity from entering the game or getting an overlay.
        if (activity.isFinishing) return
        Logger.d("HomeNavigator", "openHome")
        GameLauncher.checkAndRun(
            { GameLauncher.enterGame(activity) },
            { showError(activity) }
        )
    }

    private fun showError(activity: Activity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // An overlay already in the content is reused, so repeated failures never stack a second
        // one.
        val layout = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<LoadingLayout>()
            .firstOrNull() ?: LoadingLayout(activity).also { content.addView(it) }
        // Replaced on every failure, so the link always retries for this activity.
        layout.refreshListener = {
            layout.showLoading()
            openHome(activity)
        }
        layout.setState(2)
    }
}
