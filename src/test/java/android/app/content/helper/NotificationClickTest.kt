package android.app.content.helper

import analytics.Analytics
import android.app.content.ad.ShowAdPage
import android.app.content.utils.ext.AppPrefs
import android.os.Looper
import app.bridge.GameBridge
import app.gamelauncher.GameLauncher
import com.onesignal.OneSignal
import com.onesignal.notifications.internal.lifecycle.INotificationLifecycleService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationClickTest {
    private val page = Robolectric.buildActivity(ShowAdPage::class.java).setup()
    private val web = shadowOf(page.get().webHelper.webView)
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun js(data: String) = "Listener.send('NOTIFICATION_CLICK_MSG', '{\"click_data\":$data,\"click_type\":2}');"

    @Test
    fun backgroundClickReachesThePageOnlyOnceItOpensPushAndQuickClicksCollapse() {
        page.pause().stop()
        val click = JSONObject().put("custom", """{"i":"n1","a":{"msg":"it's"}}""")
        // the SDK's way: a thread of its own runs the click listener on main
        runBlocking { OneSignal.services.getService(INotificationLifecycleService::class.java).notificationOpened(page.get(), JSONArray().put(click)) }
        repeat(500) { if (GameLauncher.getLoadState() == 0) { idle(0); Thread.sleep(20) } }
        assertEquals(1, GameLauncher.getLoadState())
        idle(3000)
        assertNull(web.lastEvaluatedJavascript)

        page.start().resume()
        (web.getJavascriptInterface("GameBridge") as GameBridge).openOneSignalPush("app-2")
        idle(10)
        assertEquals("app-2", AppPrefs.prefs.getString("COCOS_ONESINGAL_APPID"))
        assertEquals("push_message_click", Analytics.tracked.single().first)
        idle(1000)
        assertEquals(js("""{"msg":"it\'s"}"""), web.lastEvaluatedJavascript)

        OneSignalManager.clickEvents.tryEmit(JSONObject().put("click_data", "a"))
        idle(500)
        OneSignalManager.clickEvents.tryEmit(JSONObject().put("click_data", "b\\c"))
        idle(2500)
        assertEquals(2, Analytics.tracked.size)
        assertEquals(js(""""b\\\\c""""), web.lastEvaluatedJavascript)
    }
}
