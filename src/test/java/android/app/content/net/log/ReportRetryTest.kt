package android.app.content.net.log

import android.app.content.ad.ShowAdPage
import android.app.content.utils.ext.AppPrefs
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.work.*
import androidx.work.testing.*
import app.bridge.GameBridge
import okhttp3.mockwebserver.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReportRetryTest {
    @Volatile private var voucherCode = 500

    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(cond())
    }

    @Test
    fun aFailedLogEventStaysStoredAndTheWorkerSendsItWhenTheNetworkComesBack() {
        val app = RuntimeEnvironment.getApplication()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.startsWith("/project_conf")) MockResponse().setBody("""{"voucher":{"host":"${server.url("/voucher")}"}}""")
                else MockResponse().setResponseCode(voucherCode).setBody("""{"code":0}""")
        }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("REPORT_BASE_URL", server.url("/").toString())
        val take = { generateSequence { server.takeRequest(10, TimeUnit.SECONDS) }.first { it.path!!.startsWith("/voucher") } }
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

        val page = Robolectric.buildActivity(ShowAdPage::class.java, Intent(app, ShowAdPage::class.java)).setup().get()
        val bridge = shadowOf(page.webHelper.webView).getJavascriptInterface("GameBridge") as GameBridge
        bridge.logEvent("Game_Crash", """{"message":"crash","need_network":true,"extra":{"scene":"lobby"}}""")
        shadowOf(Looper.getMainLooper()).idle()
        take()

        // the network comes back: NetworkUtils' callback enqueues the worker, which fails and retries
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        val id = WorkManager.getInstance(app).getWorkInfosByTag("HmacLogWorker").get().single().id
        val info = { WorkManager.getInstance(app).getWorkInfoById(id).get()!! }
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(id)
        idleUntil { info().runAttemptCount == 1 && info().state == WorkInfo.State.ENQUEUED }
        take()
        assertEquals(1, AppPrefs.prefs.getReports().size)

        voucherCode = 200
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(id)
        idleUntil { info().state == WorkInfo.State.SUCCEEDED }
        val sent = take()
        assertEquals("false", sent.getHeader("X-Need-Log-Marker"))
        val body = JSONObject(sent.body.readUtf8())
        assertEquals("Game_Crash crash lobby", "${body["event_type"]} ${body["message"]} ${body.getJSONObject("extra")["scene"]}")
        assertTrue(body.has("network") && AppPrefs.prefs.getReports().isEmpty())
        server.shutdown()
    }
}
