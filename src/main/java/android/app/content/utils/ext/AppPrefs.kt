/*
 * Wraps two SharedPreferences files: "app_prefs" holds settings and "app_reports" holds pending
 * reports keyed by event id. The companion object provides the app-wide coroutine scopes and the
 * game-page Intent. Every access to prefs builds a new wrapper, but getSharedPreferences returns
 * the process's cached store for each name, so all wrappers see the same data.
 */
package android.app.content.utils.ext

import android.app.content.ad.ShowAdPage
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import app.gamelauncher.GameLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The app's one preferences store, the reports kept until they are sent, the app-wide coroutine
 * scopes and the Intents of the game page.
 */
class AppPrefs private constructor(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    private val reports: SharedPreferences = context.getSharedPreferences("app_reports", Context.MODE_PRIVATE)

    /**
     * apply writes to memory at once and to disk in the background, so a later get on any wrapper
     * already sees the value.
     */
    fun putString(key: String, value: String) = sp.edit().putString(key, value).apply()

    /**
     * A missing key gives the default; the elvis also covers a stored null.
     */
    fun getString(key: String, default: String = ""): String = sp.getString(key, default) ?: default

    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()

    fun getInt(key: String, default: Int): Int = sp.getInt(key, default)

    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()

    fun getLong(key: String): Long = sp.getLong(key, 0L)

    /** The game URL the page saved last (GameBridge.saveGameUrl). */
    fun getStoredUrl(): String = getString("_int_sp_game_url")

    /**
     * Saving the same id again replaces the earlier JSON.
     */
    fun saveReport(id: String, json: String) = reports.edit().putString(id, json).apply()

    fun removeReport(id: String) = reports.edit().remove(id).apply()

    /** The reports saved and not yet removed, as JSON by event id. */
    fun getReports(): Map<String, String> = reports.all.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap()

    companion object {
        // SupervisorJob lets one failing job end without cancelling the other jobs in its scope.
        private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        val prefs: AppPrefs get() = AppPrefs(GameLauncher.getContext())

        /** The scope whose jobs run on the main thread, where they may touch the UI. */
        fun mainScope(): CoroutineScope = main

        fun ioScope(): CoroutineScope = io

        /** An Intent of the game page. */
        fun createGameIntent(): Intent = Intent(GameLauncher.getContext(), ShowAdPage::class.java)
    }
}
