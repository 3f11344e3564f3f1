package android.app.content.helper

import android.app.content.ad.ShowAdPage
import android.app.content.utils.ext.AppPrefs
import app.bridge.GameBridge
import app.gamelauncher.GameLauncher
import com.onesignal.OneSignal
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OneSignalManagerTest {
    private val page = Robolectric.buildActivity(ShowAdPage::class.java).setup().get()
    private val bridge = shadowOf(page.webHelper.webView).getJavascriptInterface("GameBridge") as GameBridge

    @Test
    fun pageIdAndLevelsLogTheUserInWithTagsAndNoIdLogsOut() {
        assertTrue(OneSignal.isInitialized)
        bridge.setSpValue("_int_sp_user_id", "u1")
        assertEquals("u1", OneSignal.User.externalId)
        bridge.setSpValue("_int_u1_cur_month_lv", "3")
        bridge.setSpValue("_int_u1_latest_recharge", "125999")
        assertEquals(mapOf("cur_level" to "3", "last_level" to "0", "recharge" to "125"), OneSignal.User.getTags())
        bridge.setSpValue("_int_sp_user_id", "")
        assertEquals("", OneSignal.User.externalId)
        assertEquals(emptyMap<String, String>(), OneSignal.User.getTags())
    }

    @Test
    fun appIdIsSavedThenRemoteForTheBuildModeThenDefault() {
        fun given() = ShadowLog.getLogsForTag("OneSignal").last { "initWithContext(" in it.msg }.msg.substringAfter("appId: ")
        repeat(500) { if (ShadowLog.getLogsForTag("RemoteConfig").isEmpty()) Thread.sleep(20) } // the start's fetch is over
        AppPrefs.prefs.putString("SP_GATE_CONFIG", """{"onesignal":{"appid_release":"rel"}}""")
        OneSignalManager.init(page)
        assertEquals("rel)", given())
        GameLauncher.init(page.application, true)
        assertEquals("YOUR_ONESIGNAL_APP_ID_TEST)", given())
        AppPrefs.prefs.putString("COCOS_ONESINGAL_APPID", "saved")
        OneSignalManager.init(page)
        assertEquals("saved)", given())
    }
}
