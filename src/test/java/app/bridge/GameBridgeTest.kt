package app.bridge

import android.app.Activity.*
import android.app.content.ad.*
import android.app.content.utils.ext.AppPrefs
import android.content.Intent
import android.content.pm.*
import android.graphics.*
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.*
import java.util.concurrent.Executors
import network.utils.TrackingConfig
import analytics.AnalyticsTracker
import okhttp3.mockwebserver.*
import okio.Buffer
import org.json.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import pay.PaySdk
import tracking.AdjustTracker

/** Each job group called as the page's JavaScript calls it: the bridge its WebView holds, on a JavaBridge thread. */
@RunWith(RobolectricTestRunner::class)
class GameBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val files = mutableMapOf<String, ByteArray>()
    private var cut = false
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val data = files[request.path] ?: return MockResponse().setResponseCode(404).setBody("missing")
                if (request.path!!.endsWith(".txt")) return MockResponse().setChunkedBody(Buffer().write(data), 700)
                val from = request.getHeader("RANGE")?.substringAfter('=')?.substringBefore('-')?.toInt() ?: 0
                return MockResponse().setResponseCode(if (from > 0) 206 else 200)
                    .setBody(Buffer().write(data, from, data.size - from)).apply { if (cut) setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY).also { cut = false } }
            }
        }
    }
    private val page = Robolectric.buildActivity(ShowAdPage::class.java, AppPrefs.createGameIntent().putExtra("url", url("/"))).setup().get()
    private val web = shadowOf(page.webHelper.webView)
    private val bridge = web.getJavascriptInterface("GameBridge") as GameBridge
    private val jsThread = Executors.newSingleThreadExecutor { Thread(it, "JavaBridge") }

    init {
        // FileProvider keeps its first roots for the JVM; each test has its own app dirs
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        canInstall(false)
    }

    @After
    fun stop() = server.shutdown()

    private fun url(path: String) = server.url(path).toString()

    private fun <T> js(job: GameBridge.() -> T): T = jsThread.submit<T> { bridge.job() }.get()

    /** The JavaScript the bridge sends back, until [done] holds (10 s at most). */
    private fun sent(done: (List<String>) -> Boolean = { it.isNotEmpty() }): List<String> {
        val got = mutableListOf<String>()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            web.lastEvaluatedJavascript?.takeIf { it.isNotEmpty() }?.let { got += it; page.webHelper.webView.evaluateJavascript("", null) }
            if (done(got) || System.currentTimeMillis() > end) return got
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
    }

    /** The quoted argument of a Listener.send message; EVENT_DOWNLOAD_FILE's is JSON. */
    private fun arg(js: String) = JSONTokener(js.substringAfter(',').substringBeforeLast(')')).nextValue() as String

    private fun until(word: String) = sent { it.any { word in it } }.map { JSONObject(arg(it)) }

    private fun started() = shadowOf(app).nextStartedActivity

    private fun canInstall(yes: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(yes)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun msg(name: String) = listOf("Listener.send('$name');")

    private fun jpeg() = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    @Test
    fun infoJobs() {
        val build = js { listOf(getSdkVersion(), getClientVersionCode(), getBuildVersion(), getBridgeVersion(), getBrand(), getChannel(), getAppPackageName(), getPackageName()) }
        assertEquals(listOf(35, 1, "1.0.0", 10, "r5", "official", "com.cocos.game", "com.cocos.game"), build)
        assertEquals(js { getUuid() }, js { getDeviceId() })
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("a1b2", js { getDeviceId() })
        assertEquals("""{"gsf_id":"","android_id":"a1b2"}""", js { getCommonData() })
        assertFalse(js { isEmulator() })
        ShadowBuild.setFingerprint("generic/x")
        assertTrue(js { isEmulator() })
    }

    @Test
    fun storageJobs() {
        fun setups() = ShadowLog.getLogs().count { it.msg.startsWith("[OneSignal] setup:") }
        js { setSpValue("", "x") }
        assertEquals("", AppPrefs.prefs.getString(""))
        val before = setups()
        js { setSpValue(TrackingConfig.userIdKey, "u42") }
        assertEquals(listOf("u42"), AdjustTracker.trackedUserIds)
        assertEquals(before + 1, setups())
        js { setSpValue(TrackingConfig.payKey, "{}") }
        assertEquals(1, AnalyticsTracker.events.count { it == "pay" })
    }

    @Test
    fun switchGameUrlWrapsAndSavesOnlyUrls() {
        AppPrefs.prefs.putString("SP_GAME_DOMAINS", "https://a.example,not a url,https://c.example")
        AppPrefs.prefs.putString("SP_GAME_URL", "https://c.example/?skin=1")
        assertTrue(js { switchGameUrl() })
        assertEquals("https://a.example", AppPrefs.prefs.getString("SP_GAME_URL"))
        assertFalse(js { switchGameUrl() })
        assertEquals("https://a.example", AppPrefs.prefs.getString("SP_GAME_URL"))
    }

    @Test
    fun openAndShareJobs() {
        js { openUrlByBrowser("https://x.example/") }
        assertEquals("https://x.example/", started().dataString)
        js { openUrlInWebView("https://y.example/") }
        assertEquals(ThirdWebPage::class.java.name, started().component!!.className)
        js { openThirdGame("https://t.example/") }
        assertTrue(started().getBooleanExtra("isThirdGame", false))
        js { openApp("line://msg", "https://f.example/") }
        assertEquals("line://msg", started().dataString)
        val browser = Intent(Intent.ACTION_VIEW, Uri.parse("https://f.example/")).addCategory(Intent.CATEGORY_BROWSABLE)
        shadowOf(app.packageManager).addResolveInfoForIntent(browser, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "b"; name = "b.B" } })
        shadowOf(app).checkActivities(true)
        js { openApp("nothing://msg", "https://f.example/") }
        assertEquals("https://f.example/", started().dataString)
        shadowOf(app).checkActivities(false)
        js { shareUrl("https://s.example/") }
        assertEquals("https://s.example/", started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        js { shareToWhatsApp("hi") }
        assertEquals("com.whatsapp" to "text/plain", started().let { it.`package` to it.type })
        canInstall(true)
        files["/p.jpg"] = jpeg()
        js { preloadPromotionImage(url("/p.jpg")) }
        assertEquals(msg("PRELOAD_PROMOTION_IMAGE_SUCCEED"), sent())
        js { shareToLine(2, "", "hi") }
        val line = started()
        assertEquals("jp.naver.line.android" to "image/*", line.`package` to line.type)
        assertArrayEquals(files["/p.jpg"], app.contentResolver.openInputStream(line.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.readBytes())
    }

    @Test
    fun downloadFileJobs() {
        files["/a.bin"] = ByteArray(100_000) { it.toByte() }
        files["/b.bin"] = ByteArray(50_000)
        js { downloadFile(url("/a.bin")); downloadFile(url("/a.bin")) }
        val a = until("onSucceed")
        assertEquals(4000, a.first().getInt("code"))
        val percents = a.filter { it["status"] == "onProgress" }.map { it.getInt("progress") }
        assertTrue(percents.size > 2 && percents == percents.sorted() && percents.last() == 100)
        assertArrayEquals(files["/a.bin"], File(a.last().getString("path")).readBytes())
        js { downloadFile(url("/b.bin")) }
        assertEquals(setOf(url("/b.bin")), until("onSucceed").map { it["url"] }.toSet())
        js { downloadFile(url("/none.bin")) }
        assertEquals(404, until("onFailure").last()["code"])
        repeat(20) { js { downloadFile("http://127.0.0.1:1/") }; assertEquals(-1, until("onFailure").single()["code"]); Thread.sleep(20) }
        files["/d.txt"] = ByteArray(3000) { 7 }
        repeat(2) {
            js { downloadFile(url("/d.txt")) }
            val d = until("onSucceed")
            assertEquals(100, d[d.size - 2]["progress"])
            assertArrayEquals(files["/d.txt"], File(d.last().getString("path")).readBytes())
        }
    }

    @Test
    fun downloadFileResumesAPartOrAnswersAWholeFileAtOnce() {
        val c = url("/c.bin")
        js { downloadFile(c) }
        assertEquals(404, until("onFailure").last()["code"])
        files["/c.bin"] = ByteArray(2000) { it.toByte() }
        cut = true
        js { downloadFile(c) }
        assertEquals(-1, until("onFailure").last()["code"])
        val partial = File(AppPrefs.prefs.getString("${c}_filePath"))
        val range = "bytes=${partial.length()}-2000"
        js { downloadFile(c) }
        val path = until("onSucceed").last().getString("path")
        assertArrayEquals(files["/c.bin"], File(path).readBytes())
        assertEquals(listOf(null, null, range), List(3) { server.takeRequest().getHeader("RANGE") })
        js { downloadFile(c) }
        assertEquals(path, until("onSucceed").single()["path"])
        assertEquals(3, server.requestCount)
    }

    @Test
    fun imageJobs() {
        val gallery = (1..2).map { ByteArrayOutputStream().also { o -> shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://media/external/images/media/$it"), o) } }
        canInstall(true)
        files["/m.jpg"] = jpeg()
        js { savePromotionMaterial(url("/m.jpg")) }
        assertEquals(msg("SAVE_PROMOTION_MATERIAL_SUCCEED"), sent())
        assertArrayEquals(files["/m.jpg"], File(app.getExternalFilesDir("Pictures"), "promotion_material.jpg").readBytes())
        js { synthesizePromotionImage("https://i.example/42", 20f, 5f, 5f) }
        assertEquals(msg("SYNTHESIZE_PROMOTION_IMAGE_SUCCEED"), sent())
        val composed = gallery[0].toByteArray()
        assertEquals(40 to 30, BitmapFactory.decodeByteArray(composed, 0, composed.size).let { it.width to it.height })
        js { saveImage(url("/m.jpg")) }
        assertEquals(msg("SAVE_IMAGE_SUCCEED"), sent())
        assertArrayEquals(files["/m.jpg"], gallery[1].toByteArray())
        js { saveImage(url("/none.jpg")) }
        assertEquals(msg("SAVE_IMAGE_FAILED"), sent())
    }

    @Test
    fun installApkAndChoosePhoto() {
        canInstall(true)
        val apk = File(app.filesDir, "g.apk").apply { writeText("apk") }
        js { installApk(apk.path) }
        idle()
        val install = started()
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("apk", app.contentResolver.openInputStream(install.data!!)!!.reader().readText())
        js { choosePhoto("image/png") }
        idle()
        val pick = shadowOf(page).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/png", pick.action to pick.type)
        shadowOf(page).receiveResult(pick, RESULT_OK, Intent().setData(Uri.fromFile(apk)))
        assertEquals("[${apk.path}]", arg(sent().single()))
    }

    @Test
    fun permissionStepRefusedFails() {
        files["/m.jpg"] = jpeg()
        fun settings() = sent { shadowOf(page).peekNextStartedActivityForResult() != null }.let { shadowOf(page).nextStartedActivityForResult.intent }
        js { saveImage(url("/m.jpg")) }
        val settings = settings()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        shadowOf(page).receiveResult(settings, RESULT_CANCELED, null)
        assertEquals(msg("SAVE_IMAGE_FAILED"), sent())
        js { preloadPromotionImage(url("/m.jpg")) }
        val again = settings()
        canInstall(true)
        shadowOf(page).receiveResult(again, RESULT_OK, null)
        assertEquals(msg("PRELOAD_PROMOTION_IMAGE_SUCCEED"), sent())
    }

    @Test
    fun clipboardOrientationAndPageJobs() {
        js { copyText("code 123") }
        assertEquals("code 123", js { getCopiedText() })
        js { setScreenOrientation(1, "1"); setScreenOrientation(0, "0") }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.requestedOrientation)
        val next = Robolectric.buildActivity(ShowAdPage::class.java, AppPrefs.createGameIntent()).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, next.requestedOrientation)
        val junk = File(app.cacheDir, "j").apply { writeText("x") }
        js { clearCache() }
        assertFalse(junk.exists())
        web.setCanGoBack(true)
        js { loadUrl(url("/next")); refreshWebView(); goBack() }
        idle()
        assertEquals(listOf(url("/next"), 1, 1, false), listOf(web.lastLoadedUrl, web.reloadInvocations, web.goBackInvocations, page.isFinishing))
        web.setCanGoBack(false)
        js { goBack() }
        idle()
        assertTrue(page.isFinishing)
        jsThread.submit { (shadowOf(next.webHelper.webView).getJavascriptInterface("GameBridge") as GameBridge).closeWindow() }.get()
        assertTrue(next.isFinishing)
    }

    @Test
    fun payJobs() {
        assertEquals(listOf(false, false), listOf(js { isPaymentAvailable() }, js { isAdShowable() }))
        js { launchEpSdkPay("""{"sku":"gold"}""") }
        idle()
        assertNull(web.lastEvaluatedJavascript)
        PaySdk.instance.paymentAvailable = true
        js { launchEpSdkPay("""{"sku":"gold"}""") }
        assertEquals(listOf("""Listener.send('LAUNCH_EPSDKPAY_FAIL',"{\"sku\":\"gold\"}");"""), sent())
    }
}
