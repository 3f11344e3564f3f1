/*
 * Exposes native Android features to JavaScript running in a WebView: each method marked
 * @JavascriptInterface can be called by the page, and results come back either as a return value
 * or as a later `Listener.send(...)` script run through `webHost`. The host screen must call
 * `setActivity` (and `setAdPage` when it has one) after building the bridge. Until then, methods
 * that use `activity?.` do nothing and `getContext` falls back to the `GameLauncher` context.
 * Settings and state the page wants kept are written to `AppPrefs`. Slow work (downloads, image
 * building, photo picking) runs in coroutines that always send exactly one success or failure
 * event back to the page.
 */
package app.bridge

import android.app.content.ad.AdPageController
import android.app.content.ad.ShowAdPage
import android.app.content.ad.ThirdWebPage
import android.app.content.data.ReportData
import android.app.content.helper.OneSignalManager
import android.app.content.net.log.ReportLogManager
import android.app.content.utils.ext.AppPrefs
import android.app.content.utils.ext.JsonUtils
import android.app.content.utils.ext.ShareUtils
import android.app.content.utils.ext.dp
import android.app.content.utils.ext.isUrl
import android.app.content.utils.ext.urlEquals
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.webkit.JavascriptInterface
import androidx.fragment.app.FragmentActivity
import app.gamelauncher.GameLauncher
import app.network.DownloadCallback
import app.network.FileDownloader
import com.onesignal.notifications.internal.common.NotificationHelper
import files.DirUtils
import files.getFilePaths
import installer.AppInstaller
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.launch
import logging.Logger
import network.utils.AppBuildInfo
import network.utils.BitmapUtil
import network.utils.DeviceInfo
import network.utils.EmulatorCheck
import network.utils.NetworkUtils
import network.utils.SystemUtils
import network.utils.TrackingConfig
import org.json.JSONObject
import pay.PaySdk
import tracking.AdjustTracker
import analytics.AnalyticsTracker
import walle.WalleHelper

/**
 * `webHost` is nullable, so every call back into the page uses `?.`. With no host the page simply
 * never hears results or events.
 */
class GameBridge(private val webHost: WebHost?) {

    /**
     * Stays null until `setActivity` runs. Page requests that need a screen (closing, orientation,
     * installing, opening pages, push setup) are silently skipped while it is null.
     */
    private var activity: FragmentActivity? = null
    /**
     * Only `refreshWebView` reads this. While it is null, a refresh request does nothing.
     */
    private var adPage: AdPageController? = null

    init {
        // Runs once per bridge and overwrites the shared host on `OneSignalManager`, so the most
        // recently built bridge's host is the one it talks to.
        OneSignalManager.jsBridge = webHost
    }

    @JavascriptInterface
    fun loadUrl(url: String) {
        Logger.d("IntGameCore", "loadUrl: $url")
        // Android calls JavascriptInterface methods on a background bridge thread, not the UI
        // thread. Work on the WebView is therefore passed through `runOnWebView` instead of being
        // done here.
        webHost?.runOnWebView { webView -> webView.loadUrl(url) }
    }

    @JavascriptInterface
    fun refreshWebView() {
        Logger.d("IntGameCore", "refresh: ")
        webHost?.runOnWebView { adPage?.refresh() }
    }

    @JavascriptInterface
    fun goBack() {
        Logger.d("IntGameCore", "goBack: ")
        // Walks back through the WebView history first. The screen is closed only when there is
        // nothing left to go back to, and with no activity set, that last step does nothing.
        webHost?.runOnWebView { webView ->
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                activity?.finish()
            }
        }
    }

    @JavascriptInterface
    fun closeWindow() {
        Logger.d("IntGameCore", "close: ")
        activity?.finish()
    }

    @JavascriptInterface
    fun exitApp() {
        // `finish` only asks the screen to close, while `exitProcess` stops the process at once.
        // Cleanup that would normally follow the finish, such as later lifecycle callbacks, may
        // not get to run.
        activity?.finish()
        exitProcess(-1)
    }

    @JavascriptInterface
    fun clearCache() {
        Logger.d("IntGameCore", "clearCache: ")
        SystemUtils.clearCache()
    }

    @JavascriptInterface
    fun saveGameUrl(url: String) {
        Logger.d("IntGameCore", "saveGameUrl: $url")
        // Written under its own fixed key. `switchGameUrl` writes the address under the different
        // key "SP_GAME_URL".
        AppPrefs.prefs.putString("_int_sp_game_url", url)
    }

    @JavascriptInterface
    fun getStoredUrl(): String = AppPrefs.prefs.getStoredUrl()

    @JavascriptInterface
    fun logEvent(eventType: String, content: String) {
        try {
            // `content` must be a JSON object. Missing string fields become empty strings and
            // missing booleans become false. For example, {"message":"m","need_log":true} gives an
            // empty user id and need_network=false.
            val json = JsonUtils.parse(content)
            val reportData = ReportData(eventType, json.optString("message"))
            reportData.user_id = json.optString("user_id")
            reportData.need_log = json.optBoolean("need_log")
            reportData.need_network = json.optBoolean("need_network")
            // `optString` also returns the text of a nested object, so "extra" can be sent either
            // as an embedded JSON string or as an inline object.
            reportData.extra = JsonUtils.parse(json.optString("extra"))
            ReportLogManager.instance.sendReportLogs(reportData)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun sendReport(id: String, emails: String, message: String) {
        // Uses the three-argument `ReportData` constructor, unlike `logEvent`, which uses two
        // arguments.
        GameLauncher.sendFeedback(ReportData(id, emails, message))
    }

    fun onResume() {
    }

    fun onPause() {
    }

    fun setActivity(activity: FragmentActivity) {
        this.activity = activity
    }

    fun setAdPage(adPage: AdPageController?) {
        this.adPage = adPage
    }

    /**
     * Prefers the current screen, so screen-bound operations get an activity context when one
     * exists. Otherwise it uses the launcher's context.
     */
    private fun getContext(): Context = activity ?: GameLauncher.getContext()

    @JavascriptInterface
    fun getSdkVersion(): Int = Build.VERSION.SDK_INT

    @JavascriptInterface
    fun getClientVersionCode(): Int {
        val versionCode = AppBuildInfo.versionCode()
        Logger.d("IntGameCore", "getClientVersionCode: $versionCode")
        return versionCode
    }

    @JavascriptInterface
    fun getBuildVersion(): String {
        Logger.d("IntGameCore", "getBuildVersion: ${AppBuildInfo.buildVersion()}")
        return AppBuildInfo.buildVersion()
    }

    @JavascriptInterface
    fun setDelay(delay: Long) {
        DeviceInfo.setDelay(delay)
    }

    @JavascriptInterface
    fun isDebugMode(): Boolean {
        return false
    }

    @JavascriptInterface
    fun isEmulator(): Boolean {
        // The result is also logged at warning level every time the page asks.
        val isEmu = EmulatorCheck.isEmulator()
        Logger.w("IntGameCore", "isEmulator: $isEmu")
        return isEmu
    }

    @JavascriptInterface
    fun isTestMode(): Boolean = false

    @JavascriptInterface
    fun getDeviceId(): String {
        val id = DeviceInfo.getDeviceId()
        Logger.d("IntGameCore", "getDeviceID: $id")
        return id
    }

    @JavascriptInterface
    fun getSupplierId(): String = DeviceInfo.getSupplierId()

    @JavascriptInterface
    fun getChannel(): String {
        Logger.d("IntGameCore", "getChannel: ${GameLauncher.getChannel()}")
        return GameLauncher.getChannel()
    }

    @JavascriptInterface
    fun getNetworkState(): String = NetworkUtils.getNetworkState()

    @JavascriptInterface
    fun getTdTargetCountry(): String {
        Logger.d("IntGameCore", "getTDTargetCountry: ")
        return TrackingConfig.getCountry()
    }

    @JavascriptInterface
    fun setAgentId(uid: String?) {
        AnalyticsTracker.setAgentId(uid)
    }

    @JavascriptInterface
    fun getAgentId(): String {
        val agentId = WalleHelper.getAgentId(getContext())
        Logger.d("IntGameCore", "getAgentID: $agentId")
        return agentId
    }

    @JavascriptInterface
    fun getIdfa(): String {
        Logger.d("IntGameCore", "getIDFA: ")
        return ""
    }

    @JavascriptInterface
    fun setScreenOrientation(orientation: Int, keep: String) {
        Logger.d("IntGameCore", "setScreenOrientation: $orientation")
        // With no activity set, the whole request is ignored, including the persistence step.
        activity?.let {
            // The number is passed on as text for `SystemUtils` to read.
            SystemUtils.setOrientation(it, orientation.toString())
            if (keep == "1") {
                // The request is saved only when `keep` is exactly "1". A value of 0 is saved as
                // "landscape" and any other number as "portrait"; for example, (1, "1") saves
                // "portrait".
                SystemUtils.saveOrientation(if (orientation == 0) "landscape" else "portrait")
            }
            // Only a `ShowAdPage` screen also has its web menu reset after the orientation change.
            if (it is ShowAdPage) {
                Logger.d("IntGameCore", "setScreenOrientation: resetWebMenu")
                it.webHelper.resetWebMenu()
            }
        }
    }

    @JavascriptInterface
    fun isAdShowable(): Boolean {
        return PaySdk.instance.isAdShowable(getContext())
    }

    @JavascriptInterface
    fun isPushEnabled(): Boolean = false

    @JavascriptInterface
    fun launchEpSdkPay(json: String) {
        Logger.d("IntGameCore", "launchEpSdkPay: $json")
        // When payment is not available, nothing is launched and no `Listener.send` event is ever
        // sent, so the page gets no answer at all.
        if (isPaymentAvailable()) {
            PaySdk.instance.launch(getContext(), json) { result ->
                Logger.d("IntGameCore", "launchEpSdkPay: result=$result")
                val status = if (result) "LAUNCH_EPSDKPAY_SUCCESS" else "LAUNCH_EPSDKPAY_FAIL"
                // The original request JSON is sent back as a quoted JS string next to the status,
                // so the page can match the result to its request and must parse it again.
                val js = String.format("Listener.send('%s',%s);", status, JSONObject.quote(json))
                webHost?.evaluateJs(js)
            }
        }
    }

    @JavascriptInterface
    fun isPaymentAvailable(): Boolean {
        return PaySdk.instance.isPaymentAvailable()
    }

    @JavascriptInterface
    fun setAdjustDeviceId(id: String?) {
        AnalyticsTracker.setAdjustDeviceId(id)
    }

    @JavascriptInterface
    fun getAdjustDeviceId(): String {
        Logger.d("IntGameCore", "getAdjustDeviceID: ")
        return AnalyticsTracker.getAdjustDeviceId()
    }

    @JavascriptInterface
    fun setAdjustEnvironment(environment: String?) {
        AnalyticsTracker.setAdjustEnvironment(environment)
    }

    @JavascriptInterface
    fun setPushId(id: String?) {
        AnalyticsTracker.setPushId(id)
    }

    @JavascriptInterface
    fun getAccountInfo(): String {
        // Returned exactly as `saveAccountInfo` stored it, or an empty string if nothing was
        // saved. The log deliberately leaves out the value.
        val info = AppPrefs.prefs.getString("_int_sp_account_info", "")
        Logger.d("IntGameCore", "getAccountInfo: ")
        return info
    }

    @JavascriptInterface
    fun saveAccountInfo(plainText: String) {
        Logger.d("IntGameCore", "saveAccountInfo: ")
        AppPrefs.prefs.putString("_int_sp_account_info", plainText)
    }

    @JavascriptInterface
    fun getCopiedText(): String {
        // Reads the system clipboard. The log line also records whether the screen had window
        // focus at the time of the read.
        val text = SystemUtils.getText(getContext()).toString()
        Logger.d("IntGameCore", "getCopiedText: hasWindowFocus=${activity?.hasWindowFocus()},clipboardStr = $text")
        return text
    }

    @JavascriptInterface
    fun switchGameUrl(): Boolean {
        // The domain list is one comma-separated preference. The loop looks for the entry that
        // matches the cached game URL by `urlEquals`, and `index` stays -1 when none matches.
        val domains = AppPrefs.prefs.getString("SP_GAME_DOMAINS").split(",")
        val currentUrl = GameLauncher.getCachedUrl()
        var index = -1
        for ((i, url) in domains.withIndex()) {
            if (url.urlEquals(currentUrl)) {
                index = i
                break
            }
        }
        Logger.d("IntGameCore", "switchGameUrl: index=$index")
        // take the domain after the current one, wrapping around to the first
        index++
        val nextUrl = domains[index % domains.size]
        Logger.d("IntGameCore", "switchGameUrl: $nextUrl")
        // The chosen entry is stored only if it looks like a URL. The return value tells the page
        // whether a switch happened; otherwise the stored URL is left unchanged.
        if (nextUrl.isUrl) {
            Logger.d("IntGameCore", "switchGameUrl: firstUrl=$nextUrl")
            AppPrefs.prefs.putString("SP_GAME_URL", nextUrl)
        }
        return nextUrl.isUrl
    }

    @JavascriptInterface
    fun downloadFile(url: String) {
        // Each download gets its own listener holding its `url`, so progress events from parallel
        // downloads can be told apart by the page.
        FileDownloader.instance.download(url, DownloadListener(url, this))
    }

    @JavascriptInterface
    fun setSpValue(key: String, value: String) {
        // An empty key is ignored and nothing is written.
        if (key.isEmpty()) {
            return
        }
        // The value is always stored first, and only then are the side effects for special keys
        // triggered.
        AppPrefs.prefs.putString(key, value)
        // At most one branch runs, checked in this order. For example, "vip_cur_month_lv" only
        // refreshes the OneSignal user, while the user or session id key also starts Adjust
        // tracking; keys that match nothing are just stored.
        when {
            key == TrackingConfig.userIdKey || key == TrackingConfig.sessionIdKey -> {
                AdjustTracker.trackAdjustKey()
                OneSignalManager.setupOneSignalUser()
            }
            key.contains("_cur_month_lv") || key.contains("_last_month_lv") || key.contains("_latest_recharge") -> {
                OneSignalManager.setupOneSignalUser()
            }
            key == TrackingConfig.payKey -> {
                AnalyticsTracker.trackPay()
            }
        }
    }

    @JavascriptInterface
    fun getSpValue(key: String): String {
        // Returns an empty string for an empty key, and also for any key that was never set.
        if (key.isEmpty()) {
            return ""
        }
        return AppPrefs.prefs.getString(key, "")
    }

    @JavascriptInterface
    fun openUrlByBrowser(url: String) {
        Logger.d("IntGameCore", "openUrlByBrowser: $url")
        ShareUtils.openInBrowser(getContext(), url)
    }

    @JavascriptInterface
    fun openUrlInWebView(url: String) {
        Logger.d("IntGameCore", "openUrlByWebView: $url")

        ShareUtils.openUrl(
            getContext(),
            url,
        )
    }

    @JavascriptInterface
    fun openApp(scheme: String, fallbackUrl: String) {
        Logger.d("IntGameCore", "openApp: scheme=$scheme,fallbackUrl=$fallbackUrl")
        ShareUtils.openApp(getContext(), scheme, fallbackUrl)
    }

    @JavascriptInterface
    fun openThirdGame(data: String) {
        Logger.d("IntGameCore", "onWebViewLoadChanged: $data")
        try {
            // Opens the given address in a separate `ThirdWebPage` screen, marked as a third-party
            // game.
            val intent = Intent(activity, ThirdWebPage::class.java)
            intent.putExtra("url", data)
            intent.putExtra("isThirdGame", true)
            activity?.startActivity(intent)
        } catch (e: Exception) {
            Logger.e("IntGameCore", "onWebViewLoadChanged: ", e)
            val intent = AppPrefs.createGameIntent()
            intent.putExtra("url", data)
            intent.putExtra("isThirdGame", true)
            activity?.startActivity(intent)
        }
    }

    @JavascriptInterface
    fun shareUrl(url: String) {
        Logger.d("IntGameCore", "shareUrl: $url")
        ShareUtils.shareUrl(getContext(), url)
    }

    @JavascriptInterface
    fun shareToWhatsApp(text: String) {
        Logger.d("IntGameCore", "shareToWhatsApp: $text")
        // Shares the picture that `preloadPromotionImage` saved under this same name and
        // directory. That call must have succeeded first, or no image is available to share. The
        // type is fixed at 2.
        val file = File(DirUtils.getPath(getContext(), Environment.DIRECTORY_PICTURES), "promotion_share_img.jpg")
        ShareUtils.shareImage(getContext(), 2, text, file, "com.whatsapp")
    }

    @JavascriptInterface
    fun shareToLine(type: Int, packageName: String, text: String) {
        Logger.d("IntGameCore", "shareToLine: packageName=$packageName,$text")
        // An empty package name falls back to the LINE app's package. The caller chooses the share
        // type.
        val targetPackage = packageName.ifEmpty { "jp.naver.line.android" }
        val file = File(DirUtils.getPath(getContext(), Environment.DIRECTORY_PICTURES), "promotion_share_img.jpg")
        ShareUtils.shareImage(getContext(), type, text, file, targetPackage)
    }

    @JavascriptInterface
    fun installApk(apk: String) {
        activity?.let {
            // Installing needs a screen, so the request is dropped when no activity is set.
            AppInstaller.install(it, apk)
        }
    }

    @JavascriptInterface
    fun copyText(text: String) {
        Logger.d("IntGameCore", "copyText: $text")
        SystemUtils.copy(getContext(), text)
    }

    @JavascriptInterface
    fun openOneSignalPush(appid: String) {
        Logger.d("IntGameCore", "[OneSignal] openOneSignalPush: $appid")
        activity?.let {
            // Push is only opened when a screen is available.
            OneSignalManager.openPush(it, appid)
        }
    }

    @JavascriptInterface
    fun areNotificationsEnabled(): Boolean {
        val enabled = NotificationHelper.areNotificationsEnabled(getContext())
        Logger.d("IntGameCore", "[OneSignal] areNotificationsEnabled: $enabled")
        return enabled
    }

    @JavascriptInterface
    fun setPushSetting(ps: String) {
        DeviceInfo.setPushSetting(ps)
    }

    @JavascriptInterface
    fun saveToken(token: String, json: String) {
        AnalyticsTracker.saveToken(token, json)
    }

    @JavascriptInterface
    fun trackAdjust(adjustID: String) {
        AnalyticsTracker.trackAdjust(getContext(), adjustID)
    }

    @JavascriptInterface
    fun savePromotionMaterial(materialUrl: String) {
        Logger.d("IntGameCore", "savePromotionMaterial: $materialUrl")
        // Runs off the calling thread. Every exit path, including exceptions, sends exactly one
        // SAVE_PROMOTION_MATERIAL_* event.
        AppPrefs.ioScope().launch {
            try {
                // Copied into a local so the null check still holds if the field changes while the
                // coroutine runs.
                val activity = activity
                if (activity == null) {
                    webHost?.evaluateJs("Listener.send('SAVE_PROMOTION_MATERIAL_FAILED');")
                    return@launch
                }
                val granted = AppInstaller.requestInstallPermission(activity)
                if (!granted) {
                    webHost?.evaluateJs("Listener.send('SAVE_PROMOTION_MATERIAL_FAILED');")
                    return@launch
                }
                // Writes "promotion_material.jpg", which is the base image that
                // `synthesizePromotionImage` later reads, so this call must finish successfully
                // first.
                val materialFile = File(DirUtils.getPath(getContext(), Environment.DIRECTORY_PICTURES), "promotion_material.jpg")
                val tempFile = DirUtils.downloadToFile(materialUrl)
                // The downloaded temp file is copied into place, and the copy's result decides
                // whether success or failure is sent.
                val isSave = DirUtils.copyFile(tempFile, materialFile)
                if (isSave) {
                    webHost?.evaluateJs("Listener.send('SAVE_PROMOTION_MATERIAL_SUCCEED');")
                } else {
                    webHost?.evaluateJs("Listener.send('SAVE_PROMOTION_MATERIAL_FAILED');")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                webHost?.evaluateJs("Listener.send('SAVE_PROMOTION_MATERIAL_FAILED');")
            }
        }
    }

    @JavascriptInterface
    fun synthesizePromotionImage(qrCodeUrl: String, width: Float, x: Float, y: Float) {
        Logger.d("IntGameCore", "synthesizePromotionImage: qrCodeUrl=$qrCodeUrl,size=$width,x=$x,y=$y")
        AppPrefs.ioScope().launch {
            try {
                val activity = activity
                if (activity == null) {
                    webHost?.evaluateJs("Listener.send('SYNTHESIZE_PROMOTION_IMAGE_FAILED');")
                    return@launch
                }
                val granted = AppInstaller.requestInstallPermission(activity)
                if (!granted) {
                    webHost?.evaluateJs("Listener.send('SYNTHESIZE_PROMOTION_IMAGE_FAILED');")
                    return@launch
                }
                // The QR code is square, `width` converted to pixels on each side. It is drawn
                // onto the saved material at (`x`, `y`).
                val codeBm = BitmapUtil.encodeQr(qrCodeUrl, width.dp(), width.dp())
                val materialFile = File(DirUtils.getPath(getContext(), Environment.DIRECTORY_PICTURES), "promotion_material.jpg")
                // `BitmapFactory.decodeFile` returns null when the material file is missing or
                // unreadable.
                val materialBm = BitmapFactory.decodeFile(materialFile.absolutePath)
                val comBm = BitmapUtil.compose(materialBm, codeBm, x, y)
                // A null file means saving the composed image failed, and the failure event is
                // sent.
                val shareFile = BitmapUtil.saveToFile(comBm)
                if (shareFile != null) {
                    val isSave = DirUtils.saveToGallery(shareFile)
                    if (isSave) {
                        webHost?.evaluateJs("Listener.send('SYNTHESIZE_PROMOTION_IMAGE_SUCCEED');")
                    } else {
                        webHost?.evaluateJs("Listener.send('SYNTHESIZE_PROMOTION_IMAGE_FAILED');")
                    }
                    // The temporary composed file is deleted after the gallery save, whatever the
                    // result.
                    shareFile.delete()
                } else {
                    webHost?.evaluateJs("Listener.send('SYNTHESIZE_PROMOTION_IMAGE_FAILED');")
                }
                // Frees the composed bitmap's pixel memory once it has been written.
                comBm?.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
                webHost?.evaluateJs("Listener.send('SYNTHESIZE_PROMOTION_IMAGE_FAILED');")
            }
        }
    }

    @JavascriptInterface
    fun preloadPromotionImage(imageUrl: String) {
        Logger.d("IntGameCore", "preloadPromotionImage: $imageUrl")
        AppPrefs.ioScope().launch {
            try {
                val activity = activity
                if (activity == null) {
                    webHost?.evaluateJs("Listener.send('PRELOAD_PROMOTION_IMAGE_FAILED');")
                    return@launch
                }
                val granted = AppInstaller.requestInstallPermission(activity)
                if (!granted) {
                    webHost?.evaluateJs("Listener.send('PRELOAD_PROMOTION_IMAGE_FAILED');")
                    return@launch
                }
                // Fills "promotion_share_img.jpg", the file that `shareToWhatsApp` and
                // `shareToLine` attach.
                val shareImageFile = File(DirUtils.getPath(getContext(), Environment.DIRECTORY_PICTURES), "promotion_share_img.jpg")
                val tempFile = DirUtils.downloadToFile(imageUrl)
                val isSave = DirUtils.copyFile(tempFile, shareImageFile)
                if (isSave) {
                    webHost?.evaluateJs("Listener.send('PRELOAD_PROMOTION_IMAGE_SUCCEED');")
                } else {
                    webHost?.evaluateJs("Listener.send('PRELOAD_PROMOTION_IMAGE_FAILED');")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                webHost?.evaluateJs("Listener.send('PRELOAD_PROMOTION_IMAGE_FAILED');")
            }
        }
    }

    @JavascriptInterface
    fun getBridgeVersion(): Int {
        Logger.d("IntGameCore", "getBridgeVersion: 10")
        // A fixed number, and it must match the value shown in the log line above.
        return 10
    }

    @JavascriptInterface
    fun getUuid(): String {
        return DeviceInfo.getUuid()
    }

    @JavascriptInterface
    fun getAppPackageName(): String {
        val appPackageName = AppBuildInfo.appPackageName()
        Logger.d("IntGameCore", "getPackageName: $appPackageName")
        return appPackageName
    }

    @JavascriptInterface
    fun getPackageName(): String {
        val packageName = AppBuildInfo.packageName()
        Logger.d("IntGameCore", "getPackageName: $packageName")
        return packageName
    }

    @JavascriptInterface
    fun getWalleData(key: String): String {
        val walleData = WalleHelper.getWalleData(getContext(), key)
        Logger.d("IntGameCore", "getWalleData: $key=$walleData")
        return walleData
    }

    @JavascriptInterface
    fun getGoogleAdId(): String {
        Logger.d("IntGameCore", "getGoogleADID: ")
        return AnalyticsTracker.getGoogleAdId()
    }

    @JavascriptInterface
    fun getCommonData(): String {
        val result = JSONObject()
        try {
            // If either lookup throws, the fields added so far are still returned. A failure on
            // the first lookup returns "{}", so the result is always a JSON object string.
            result.put("gsf_id", DeviceInfo.getGsfId())
            result.put("android_id", DeviceInfo.getAndroidId())
            Logger.d("IntGameCore", "commonData: $result")
        } catch (e: Exception) {
            Logger.e("IntGameCore", "commonData: ", e)
        }
        return result.toString()
    }

    @JavascriptInterface
    fun getReferId(): String {
        val referId = WalleHelper.getReferId(getContext())
        Logger.d("IntGameCore", "getReferID: $referId")
        return referId
    }

    @JavascriptInterface
    fun getBrand(): String {
        Logger.d("IntGameCore", "getBrand: ${GameLauncher.getBrand()}")
        return GameLauncher.getBrand()
    }

    @JavascriptInterface
    fun choosePhoto(types: String) {
        // Runs on the main scope rather than the IO scope used elsewhere. With no activity the
        // result is an empty list.
        AppPrefs.mainScope().launch {
            val fileResults = activity?.getFilePaths(types) ?: emptyList()
            // The Kotlin list text is quoted as a string, not built as a JSON array. For example,
            // a list with /x.jpg and /y.jpg reaches the page as "[/x.jpg, /y.jpg]" and no activity
            // gives "[]".
            val js = String.format("Listener.send('CHOOSE_PHOTO_RESULT',%s);", JSONObject.quote(fileResults.toString()))
            webHost?.evaluateJs(js)
        }
    }

    @JavascriptInterface
    fun saveImage(url: String) {
        Logger.d("IntGameCore", "saveImage: $url")
        AppPrefs.ioScope().launch {
            try {
                val activity = activity
                if (activity == null) {
                    webHost?.evaluateJs("Listener.send('SAVE_IMAGE_FAILED');")
                    return@launch
                }
                val granted = AppInstaller.requestInstallPermission(activity)
                if (!granted) {
                    webHost?.evaluateJs("Listener.send('SAVE_IMAGE_FAILED');")
                    return@launch
                }
                // Downloads the file and saves it straight to the gallery, without the fixed
                // Pictures file the promotion calls use.
                val tempFile = DirUtils.downloadToFile(url)
                val isSave = DirUtils.saveToGallery(tempFile)
                if (isSave) {
                    webHost?.evaluateJs("Listener.send('SAVE_IMAGE_SUCCEED');")
                } else {
                    webHost?.evaluateJs("Listener.send('SAVE_IMAGE_FAILED');")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                webHost?.evaluateJs("Listener.send('SAVE_IMAGE_FAILED');")
            }
        }
    }

    /**
     * Turns download callbacks into EVENT_DOWNLOAD_FILE events for the page. Each event carries
     * the original URL and a status of onProgress, onFailure or onSucceed.
     */
    private class DownloadListener(private val url: String, private val bridge: GameBridge) : DownloadCallback {
        override fun onProgress(progress: Long, total: Long, percent: Long, finished: Boolean) {
            val result = JSONObject().apply {
                put("url", url)
                put("status", "onProgress")
                // Only the percentage is sent; the raw `progress` and `total` byte counts are not
                // passed on.
                put("progress", percent)
            }
            // The whole JSON object is quoted as one JS string, so the page receives text that it
            // must parse itself.
            val js = String.format("Listener.send('EVENT_DOWNLOAD_FILE',%s);", JSONObject.quote(result.toString()))
            // A private nested class may read the outer bridge's private `webHost`, so all events
            // go to the same page as the calls.
            bridge.webHost?.evaluateJs(js)
        }

        override fun onFailed(code: Int) {
            val result = JSONObject().apply {
                put("url", url)
                put("status", "onFailure")
                put("code", code)
            }
            val js = String.format("Listener.send('EVENT_DOWNLOAD_FILE',%s);", JSONObject.quote(result.toString()))
            bridge.webHost?.evaluateJs(js)
        }

        override fun onSucceed(path: String) {
            val result = JSONObject().apply {
                put("url", url)
                put("status", "onSucceed")
                put("path", path)
            }
            val js = String.format("Listener.send('EVENT_DOWNLOAD_FILE',%s);", JSONObject.quote(result.toString()))
            bridge.webHost?.evaluateJs(js)
        }
    }
}
