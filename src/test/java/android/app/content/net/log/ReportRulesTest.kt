package android.app.content.net.log

import android.app.content.data.ReportData
import android.app.content.utils.ext.AppPrefs
import android.os.Looper
import okhttp3.mockwebserver.*
import org.junit.Test
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReportRulesTest {
    private val server = MockWebServer()
    @Volatile private var config = "{}"
    @Volatile private var result: Boolean? = null

    private fun take() = generateSequence { server.takeRequest(1, TimeUnit.SECONDS) }.firstOrNull { !it.path!!.startsWith("/api/gate_conf") }

    private fun resultOf(send: ((Boolean) -> Unit) -> Unit): Boolean? {
        result = null
        send { result = it }
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result
    }

    @Test
    fun aConfigWithoutHostOrAnAnswerWithoutPresignedUrlIsAFailure() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody(if (request.path!!.startsWith("/project_conf")) config else """{"code":0}""")
        }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("REPORT_BASE_URL", server.url("/").toString())

        assertEquals(false, resultOf { ReportLogManager.instance.ensureVoucherHost(it) })
        assertEquals("/project_conf?project=R5", take()?.path)

        config = """{"voucher":{"host":"${server.url("/voucher")}"}}"""
        val data = ReportData("Game_Crash", "crash").apply { need_log = true }
        assertEquals(false, resultOf { ReportLogManager.instance.sendReportLogs(data, it) })
        assertEquals("/project_conf?project=R5", take()?.path)
        assertEquals("true", take()?.getHeader("X-Need-Log-Marker"))
        assertEquals(null, take())
        assertEquals(setOf(data.event_id), AppPrefs.prefs.getReports().keys)
        server.shutdown()
    }
}
