/*
 * Robolectric tests of the launch path from StartActivity. The game URL is saved under
 * SP_GAME_URL, and the app checks it against a MockWebServer. The test then polls the main looper
 * until the next step appears: a started ShowAdPage or browser intent, or the LoadingLayout error
 * overlay. The last test checks GameLauncher's default and cached URLs by brand and gate config,
 * with no server.
 */
package com.cocos.game

import android.app.content.ad.ShowAdPage
import android.app.content.utils.ext.AppPrefs
import android.app.content.widget.LoadingLayout
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.bridge.GameBridge
import app.gamelauncher.GameLauncher
import okhttp3.mockwebserver.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    private val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.shutdown()

    private lateinit var start: StartActivity

    /** Starts the launcher with the game at url, then runs the main thread until next() gives something. */
    private fun <T> start(url: String, next: () -> T?): T {
        AppPrefs.prefs.putString("SP_GAME_URL", url)
        // start is assigned before waitFor runs because next lambdas such as errorOverlay and
        // isFinishing read it.
        start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        return waitFor(next)
    }

    /**
     * Each round advances 100 ms of main-looper time, which also fires delayed posts, then sleeps
     * 20 ms of real time for background work. A null from next means keep waiting, so a Boolean
     * check must turn false into null, as takeIf does below. It fails after 15 seconds of wall
     * time.
     */
    private fun <T> waitFor(next: () -> T?): T {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            next()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing came")
    }

    /**
     * Pops the oldest intent started on the application, so each intent is seen once.
     */
    private fun startedActivity(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun reachableGameOpensGamePageWithBridge() {
        assertEquals(App::class.java, app.javaClass)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The manifest must declare exactly one launcher activity, and it must be StartActivity.
        assertEquals(StartActivity::class.java.name, app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name)
        server.enqueue(MockResponse().setBody("game"))
        val url = server.url("/game").toString()
        val intent = start(url) { startedActivity() }
        assertEquals(ShowAdPage::class.java.name, intent.component?.className)
        assertEquals(url, intent.getStringExtra("url"))

        val page = Robolectric.buildActivity(ShowAdPage::class.java, intent).setup().get()
        val web = shadowOf(page.webHelper.webView)
        assertEquals(url, web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface(ShowAdPage.BRIDGE_NAME) is GameBridge)
        // Finishing the start screen can lag behind the handover, so it is polled too.
        assertTrue(waitFor { start.isFinishing.takeIf { it } })
    }

    @Test
    fun unreachableGameShowsErrorAndRefreshChecksAgain() {
        // With no answer queued, MockWebServer's queue dispatcher waits for one, so exactly four
        // failed checks are expected before the overlay; the count of 4 below confirms it.
        repeat(4) { server.enqueue(MockResponse().setResponseCode(503)) }
        val error = start(server.url("/").toString()) { errorOverlay() }
        assertEquals(2, error.currentState)
        assertEquals(4, server.requestCount)

        server.enqueue(MockResponse().setBody("game"))
        // findViewsWithText matches text case-insensitively, and exactly one match is required.
        // The 200 answer queued just before lets the fifth request pass.
        ArrayList<View>().also { error.findViewsWithText(it, "refresh", View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        val intent = waitFor { startedActivity() }
        assertEquals(ShowAdPage::class.java.name, intent.component?.className)
        assertEquals(5, server.requestCount)
    }

    @Test
    fun openBrowserUrlOpensTheBrowser() {
        server.enqueue(MockResponse().setBody("game"))
        // The openBrowser=1 query is expected to give an ACTION_VIEW intent for the whole URL
        // instead of ShowAdPage.
        val url = server.url("/?openBrowser=1").toString()
        val intent = start(url) { startedActivity() }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }

    @Test
    fun defaultUrlFollowsBrandSkinAndBackupDomainAndIsSavedOnce() {
        val gate = "SP_GATE_CONFIG"
        Thread.sleep(500) // App's own fetch of the gate config ends first (it fails without a server)
        GameLauncher.setBrandChannel("r5", "")
        assertEquals("https://game.site-a.example/?skin=skin-r5-2", GameLauncher.getDefaultUrl())
        // A skin from the gate config replaces the default skin in the query.
        AppPrefs.prefs.putString(gate, """{"game":{"skin":"skin-r5-3"}}""")
        assertEquals("https://game.site-a.example/?skin=skin-r5-3", GameLauncher.getDefaultUrl())
        // use_backup_domain given as the string "true" switches to the backup host and drops the
        // skin parameter, even though a skin is set.
        AppPrefs.prefs.putString(gate, """{"game":{"skin":"r5-3","use_backup_domain":"true"}}""")
        assertEquals("https://site-d.example", GameLauncher.getDefaultUrl())
        GameLauncher.setBrandChannel("boom_gr", "")
        assertEquals("https://game.site-b.example", GameLauncher.getDefaultUrl())
        GameLauncher.setBrandChannel("miga", "")
        // The cached URL is saved once: after the brand goes back to r5, it still returns the host
        // given for miga.
        assertEquals("https://game.site-c.example", GameLauncher.getCachedUrl())
        GameLauncher.setBrandChannel("r5", "")
        assertEquals("https://game.site-c.example", GameLauncher.getCachedUrl())
    }

    /**
     * Only direct children of the content view are searched; an overlay nested deeper gives null,
     * and waitFor keeps polling.
     */
    private fun errorOverlay() = start.findViewById<ViewGroup>(android.R.id.content)!!.let { content ->
        (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<LoadingLayout>().firstOrNull()
    }
}
