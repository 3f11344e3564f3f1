/*
 * Robolectric tests of FeedbackActivity's send button against a local MockWebServer. setUp points
 * the app's REPORT_BASE_URL metadata at that server. Its dispatcher gives the project config a
 * voucher host on the same server, and gives the voucher answer a presigned upload URL there too.
 * So the report, its log upload and the Sentry envelope all arrive at this server and are read
 * back with take. One test drives a valid send end to end; the other checks that each of three bad
 * inputs only shows a toast.
 */
package com.cocos.game

import android.app.content.utils.ext.AppPrefs
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.*
import android.os.Looper
import android.view.View
import android.widget.EditText
import apputils.LogFileManager
import io.sentry.Sentry
import okhttp3.mockwebserver.*
import okio.GzipSource
import okio.buffer
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // The query string and the method are ignored; every other path, including the log
            // upload and the Sentry envelope, gets an empty JSON object.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(when (request.path!!.substringBefore('?')) {
                "/project_conf" -> """{"voucher":{"host":"${server.url("/voucher")}"}}"""
                "/voucher" -> """{"code":0,"presigned_upload":{"url":"${server.url("/upload/k.log")}","key":"k.log"}}"""
                else -> "{}"
            })
        }
        // This must run before clickSend builds the activity, because the tests then expect every
        // request from the send to reach this server.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("REPORT_BASE_URL", server.url("/").toString())
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Each call builds a fresh activity, fills player id p1 and the two given fields, clicks send
     * and drains the main looper once; work finishing off the main looper is not awaited here.
     */
    private fun clickSend(email: String, message: String) = with(Robolectric.buildActivity(FeedbackActivity::class.java, Intent(app, FeedbackActivity::class.java)).setup().get()) {
        findViewById<EditText>(R.id.et_id)!!.setText("p1")
        findViewById<EditText>(R.id.et_email)!!.setText(email)
        findViewById<EditText>(R.id.et_message)!!.setText(message)
        findViewById<View>(R.id.btn_feedback)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Requests are read in arrival order and non-matching ones are dropped for good, so calls must
     * follow the order the app sends in. Each wait lasts up to 10 seconds; a null from takeRequest
     * ends the sequence and first then throws.
     */
    private fun take(path: String) = generateSequence { server.takeRequest(10, TimeUnit.SECONDS) }.first { it.path!!.startsWith(path) }

    @Test
    fun validFeedbackIsPostedWithItsLogAndSentryFeedbackThenTheAlertShows() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED)
        // Internet and validated capabilities on the active network keep the send from being
        // refused for lack of network, as it is in the other test.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The DSN makes this server Sentry project 1, so envelopes arrive under /api/1/envelope
        // and are read back below.
        Sentry.init { it.dsn = "http://key@127.0.0.1:${server.port}/1" }

        clickSend("player@example.com", "the game froze")
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        val end = System.currentTimeMillis() + 10_000
        // The result alert appears only after work outside the main looper, so the looper is
        // drained in rounds, with 20 ms sleeps, for up to 10 seconds.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertFalse(loading.isShowing)

        val report = take("/voucher")
        assertEquals("true", report.getHeader("X-Need-Log-Marker"))
        val body = JSONObject(report.body.readUtf8())
        assertEquals("Shell_Active_Feedback", body.getString("event_type"))
        assertEquals("player@example.com p1 the game froze", "${body["email"]} ${body["user_id"]} ${body["message"]}")
        assertTrue(body.has("network"))
        val upload = take("/upload/k.log")
        assertEquals("PUT", upload.method)
        val log = upload.body.readUtf8()
        // The upload must be a nonempty prefix of the log file, not equal to it, since lines
        // written after the upload stay only in the file.
        assertTrue(log.isNotEmpty() && File(LogFileManager.logFilePath()).readText().startsWith(log))
        assertTrue(AppPrefs.prefs.getReports().isEmpty())

        Sentry.flush(5000)
        // Each envelope body is gunzipped, and envelopes are taken until one holds a feedback
        // item; others, such as sessions, are skipped.
        val feedback = generateSequence { GzipSource(take("/api/1/envelope").body).buffer().readUtf8() }.first { it.contains("\"type\":\"feedback\"") }
        assertTrue(feedback.contains("the game froze"))
    }

    @Test
    fun invalidEmailEmptyMessageOrNoNetworkEachShowsAToastAndSendsNothing() {
        // No active network is set for all three clicks, so the third, with valid input, can fail
        // only on the network check.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        clickSend("not-an-email", "the game froze")
        // Each bad input must add exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount())
        clickSend("player@example.com", "")
        assertEquals(2, ShadowToast.shownToastCount())
        clickSend("player@example.com", "the game froze")
        assertEquals(3, ShadowToast.shownToastCount())
        assertTrue(ShadowDialog.getLatestDialog() == null && AppPrefs.prefs.getReports().isEmpty())
        // the gate config that App.onCreate fetches may come here too
        assertEquals(null, generateSequence { server.takeRequest(300, TimeUnit.MILLISECONDS) }.firstOrNull { !it.path!!.startsWith("/api/gate_conf") })
    }
}
