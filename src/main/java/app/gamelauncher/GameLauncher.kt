/*
 * Keeps the launcher's process-wide state in one singleton and starts the game web view. init must
 * run first, because mContext is lateinit and getContext, startUrl and enterGame read it.
 * setBrandChannel and setThirdConfig then supply brand, channel and third-party data; the
 * third-party data starts the trackers once an ad id has been fetched. The brand picks a GameType,
 * and the GameType picks the default URL that getCachedUrl stores under SP_GAME_URL.
 * checkGameReachable tests that URL, and checkAndRun or enterGame then open the game activity. The
 * Sentry helpers attach brand, channel and device identifiers to users, events and feedback.
 */
package app.gamelauncher

import android.app.Activity
import android.app.content.data.ReportData
import android.app.content.helper.OneSignalManager
import android.app.content.utils.AppLifecycleObserver
import android.app.content.utils.ext.AppPrefs
import android.app.content.utils.ext.ShareUtils
import android.app.content.utils.ext.addQueryParam
import android.app.content.utils.ext.readConfigValue
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import android.webkit.WebView

import analytics.AnalyticsTracker
import analytics.EventTracker
import callbacks.RefreshCallback
import pay.LogListener
import pay.PaySdk

import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Feedback
import io.sentry.protocol.Message
import io.sentry.protocol.User

import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import network.utils.AppBuildInfo
import network.utils.DeviceInfo
import common.DomainConfig
import network.utils.NetworkUtils
import network.utils.TrackingConfig

import logging.Logger
import network.UrlChecker

object GameLauncher {

    private var channel = ""
    private var brand = ""
    private var thirdConfig = ""
    private var debugMode = false
    private var logEnabled = false // 是否有日志输出
    /**
     * Stays empty until getGameType has run, because it is set only as a side effect of each
     * getGameType call.
     */
    private var gameCode: String = "" // PK,PKM,GR

    /**
     * Only getContext checks this through checkInitialized. Other members read it directly, so
     * using them before init throws Kotlin's UninitializedPropertyAccessException.
     */
    lateinit var mContext: Context
    var gameClass: Class<*>? = null
        private set
    private var fileProviderName = "fileProvider"

    /**
     * Read from APP_ORIENTATION once, on first access, and falls back to "landscape" when empty.
     * Later config changes are not seen.
     */
    val orientation: String by lazy { getAppOrientation() }

    private var webType: String = "h5"
    /**
     * Stored and returned unchanged; this object gives the value no meaning of its own.
     */
    private var loadState: Int = 0

    // region Setup Methods
    @JvmStatic
    fun init( context: Context, isDebug: Boolean) {
        mContext = context
        debugMode = isDebug
        logEnabled = isDebug
        Logger.init(mContext, debugMode)

        Logger.setLogLevel(Log.INFO)
        // 在加载WebView之前按进程区分数据目录

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = AppBuildInfo.getProcessName(context)
            Logger.d("GameInit", "getCurrentProcessName: $processName")
            WebView.setDataDirectorySuffix(processName.toString())
        }


        // Only the main process pre-initialises push handling; every other step of init runs in
        // every process.
        if (AppBuildInfo.isMainProcess(mContext)) {
            OneSignalManager.preInit(mContext)
        }
        // Sends the payment SDK's log and error output into Logger through LogAdapter.
        registerLogger(context);

        AppLifecycleObserver.getInstance().init()
        NetworkUtils.registerNetworkCallback()

        Logger.d("GameInit", "init: isDebug=$isDebug, " + Logger.status())
    }

    fun setLoadState(state: Int) {
        this.loadState = state
    }

    fun getLoadState(): Int {
        return loadState
    }

    fun getThirdConfig(): String {
        return thirdConfig;
    }

    @JvmStatic
    fun setThirdConfig(thData: String) {
        thirdConfig = thData
        Logger.d("GameInit", "setThirdConfig: mThData=${thData}");
        // The Sentry user update and the tracker starts run only in the callback of fetchAdId, so
        // they begin after that call reports back.
        AnalyticsTracker.fetchAdId {
            updateSentryUser()
            AnalyticsTracker.start()
            EventTracker.start()
        };
    }

    fun getContext(): Context {
        checkInitialized()
        return mContext
    }

    fun isLogEnabled(): Boolean {
        return logEnabled
    }

    fun checkInitialized() {
        // Callers that reach this before init get IllegalArgumentException.
        if (!::mContext.isInitialized) {
            throw IllegalArgumentException("You must init first!");
        }
    }

    fun isDebugMode(): Boolean {
        return debugMode
    }

    fun registerLogger(context: Context) {
        PaySdk
            .instance
            .init(context, LogAdapter())
    }
    /**
     * Maps the payment SDK's onLog to Logger.d and onError, with its throwable, to Logger.e.
     */
    private class LogAdapter : LogListener {
        override fun onLog(tag: String, msg: String) {
            Logger.d(tag, msg);
        }
        override fun onError(
            tag: String,
            msg: String,
            e: Throwable?
        ) {
            Logger.e(tag, msg, e);
        }
    }

    @JvmStatic
    fun getGameType(): GameType {
        // The "apk" removal is case-sensitive, but the contains checks ignore case and the first
        // match wins. "pkm" and "r5m" are tested before "pk" and "r5" because they contain those
        // shorter strings. Example: "BoomApk" keeps its "Apk", matches "boom" and gives R5M with
        // code "PKM". Any brand that matches nothing ends as R5 with code "PK", so Unknown is
        // never returned.
        var brd = getBrand()
        brd = brd.replace("apk","")
        if (brd.contains("pkm",true) ||
            brd.contains("r5m",true) ||
            brd.contains("boom",true)) {
            gameCode = "PKM"
            return GameType.R5M
        }
        if (brd.contains("gr", true) ||
            brd.contains("miga", true)) {
            gameCode = "GR"
            return GameType.GR
        }
        if (brd.contains("pk", true) ||
            brd.contains("r5", true)) {
            gameCode = "PK"
            return GameType.R5
        }
        gameCode = "PK"
        return GameType.R5
    }

    @JvmStatic
    fun setBrandChannel(brand: String, channel: String) {
        // Only the brand is persisted, to sp_brand, so getBrand can recover it in a later process.
        // The channel lives in memory only.
        this.channel = channel
        this.brand = brand
        AppPrefs.prefs.putString("sp_brand", this.brand);

        Logger.d("GameInit", "setBrdChannel: brand=${brand},channel=${channel}");
    }

    @JvmStatic
    fun getBrand(): String {
        // Falls back from the in-memory brand to the stored sp_brand and then to the APP_BRAND
        // build config. The result is never written back to the field.
        var brd = brand;
        if (brd.isEmpty()){
            brd = AppPrefs.prefs.getString("sp_brand")
        }
        if (brd.isEmpty()) {
            brd = AppBuildInfo.getConfig("APP_BRAND")
        }
        Logger.d("GameInit", "getBrand: $brd")
        return brd
    }

    private fun getAppOrientation(): String {
        val orientation = AppBuildInfo.getConfig("APP_ORIENTATION")
        return orientation.ifEmpty { "landscape" }
    }

    @JvmStatic
    fun getDefaultUrl(): String {
        val gameType = getGameType()
        var url = ""
        // In debug mode the base URL stays empty. The else branch covers Unknown, which
        // getGameType never returns.
        if (!debugMode) {
            url = when (gameType) {
                GameType.R5 -> {
                    if (DomainConfig.useBackupDomain()) {
                        "https://site-d.example"
                    } else {
                        "https://game.site-a.example/?skin=skin-r5-2"
                    }
                }
                GameType.R5M -> {
                    "https://game.site-b.example"
                }
                GameType.GR -> {
                    "https://game.site-c.example"
                }
                else -> {
                    ""
                }
            }
        }
        val skin = readConfigValue("skin")
        Logger.d("GameInit", "getDefaultIntUrl: url=$url,isDebug=$debugMode,skin=$skin")
        // The skin is appended only when the config value starts with "skin-". In debug mode it is
        // appended to an empty URL.
        if (skin.startsWith("skin-")) {
            url = url.addQueryParam("skin" to skin)
        }
        Logger.d("GameInit", "getDefaultIntUrl:$gameType=$url")
        return url
    }

    @JvmStatic
    fun getCachedUrl(): String {
        // The first call stores the default URL. After that the stored URL wins, even if the brand
        // or debug mode changes. An empty default is stored as empty and is recomputed on the next
        // call.
        var url = AppPrefs.prefs.getString("SP_GAME_URL")
        if (url.isEmpty()) {
            url = getDefaultUrl()
            AppPrefs.prefs.putString("SP_GAME_URL", url);
        }
        Logger.d("GameInit", "getCacheIntUrl: $url");
        return url;
    }

    @JvmStatic
    suspend fun checkGameReachable(): Boolean = suspendCancellableCoroutine { continuation ->
        AppPrefs.ioScope().launch {
                val url = getCachedUrl()
                val checker = UrlChecker.getInstance()
                val validRes = checker.checkUrl(url)
                if (validRes) {
                    continuation.resume(true)
                    UrlChecker.getInstance().stop()
                    return@launch
                }

                UrlChecker.getInstance().setOnResult {
                    continuation.resume(it)
                }
        }
    }
    // endregion

    // region Process Methods

    // 设置 Sentry 用户及设备信息
    @JvmStatic
    fun updateSentryUser() {
        val user = User().apply {
            id = DeviceInfo.getUniqueId()
        }

        // Brand and channel come from the build config, not from the values passed to
        // setBrandChannel.
        val brand = AppBuildInfo.getConfig("APP_BRAND")
        val channel = AppBuildInfo.getConfig("APP_CHANNEL")

        user.data = mapOf(
            "brand" to brand,
            "channel" to channel,
            "device_id" to DeviceInfo.getDeviceId(),
            "user_id" to TrackingConfig.getUserId(),
            "google_adid" to AnalyticsTracker.getGoogleAdId()
        )

        Sentry.setUser(user)
    }
    // endregion

    // region Sentry Utils Functions
    @JvmStatic
    fun captureSentryEvent(tag: String, msg: String, level: SentryLevel = SentryLevel.ERROR) {
        // The tag becomes the message text, while msg and the device and tracking identifiers go
        // into the message params. The default level is ERROR.
        val event = SentryEvent()
        val message = Message()
        message.message = tag
        message.params = mutableListOf(
            "msg: $msg",
            "brand: ${AppBuildInfo.getConfig("APP_BRAND")}",
            "channel: ${AppBuildInfo.getConfig("APP_CHANNEL")}",
            "device_id: ${DeviceInfo.getDeviceId()}",
            "user_id: ${TrackingConfig.getUserId()}",
            "google_adid: ${AnalyticsTracker.getGoogleAdId()}"
        )
        event.message = message
        event.level = level

        Sentry.captureEvent(event)
    }
    // endregion

    // region Other Helper Function
    fun getWebType(): String {
        return webType;
    }

    fun getGameCode(): String {
        return gameCode
    }

    @JvmStatic
    fun checkAndRun(onSuccess: RefreshCallback?, onFailure: RefreshCallback?) {
        // Runs on the main scope, so both callbacks run there. On success, the game-ready event is
        // tracked before onSuccess is called.
        AppPrefs.mainScope().launch {
            if (checkGameReachable()) {
                notifyGameReady()
                onSuccess?.invoke()
                return@launch
            }
            onFailure?.invoke()
        }
    }

    fun getFileProviderName(): String {
        return fileProviderName;
    }

    @JvmStatic
    fun getChannel(): String {
        return channel;
    }

    @JvmStatic
    fun getGameTypeName(): String {
        // Because getGameType never yields Unknown, this returns "R5", "R5M" or "GR".
        return getGameType().takeIf { it != GameType.Unknown }?.name ?: ""
    }

    @JvmStatic
    fun applyThirdConfig(thData: String) {
        // An empty value is ignored, so it never clears thirdConfig or restarts the trackers.
        if (thData.isNotEmpty()) {
            setThirdConfig(thData);
        }
    }

    @JvmStatic
    fun startUrl(url: String, isIntGame: Boolean) {
        // Entry tracking for an int game runs synchronously, before the coroutine that opens the
        // activity.
        webType = "h5";
        Logger.d("GameInit", "startUrl: url=$url,isIntGame=${isIntGame}");

        if(isIntGame) {
           prepareIntGame();
        }

        AppPrefs.mainScope().launch {
            val intent = AppPrefs.createGameIntent()
            intent.putExtra("url", url)
            intent.putExtra("isIntGame", isIntGame)
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity.
            if(mContext !is Activity) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            };
            mContext.startActivity(intent);
        }
    }

    private fun finishIfNeeded(finish: Boolean, act: Activity) {
        if (finish) {
            act.finish();
        }
    }

    @JvmStatic
    fun enterGame(act: Activity, url: String = "", finish: Boolean = true) {
        // An empty url falls back to the stored SP_GAME_URL, not to getCachedUrl, so no default is
        // computed here.
        var loadUrl = url;
        if(loadUrl.isEmpty()) {
            loadUrl = AppPrefs.prefs.getString("SP_GAME_URL");
        }
        val uri = Uri.parse(loadUrl);
        Logger.d("GameInit", "enterIntGame: $loadUrl");
        // Uri's getBooleanQueryParameter treats "false" and "0" as false and any other present
        // value as true. For example, "?openBrowser=1" opens the system browser instead of the
        // game. In both paths the activity is finished 200 ms later when finish is true. Handler()
        // binds to the calling thread's Looper, so that thread needs one.
        val isOpenBrowser = uri.getBooleanQueryParameter("openBrowser", false);
        if(isOpenBrowser) {
            AppPrefs.mainScope().launch {
                ShareUtils.openInBrowser(act, loadUrl)
                Handler().postDelayed({
                    finishIfNeeded(finish, act)
                }, 200);
            }
            return;
        }

       startUrl(loadUrl, true);
       Handler().postDelayed({
           finishIfNeeded(finish, act)
       }, 200);
    }

    // endregion

    // region Other Enter Functions
    @JvmStatic
    fun sendFeedback(reportData: ReportData) {
        Logger.d("GameInit", "sentryFeedback: $reportData")

        val feedback = Feedback(reportData.message).apply {
            contactEmail = reportData.email
            // Uses the first non-empty value among the report's user_id, the tracking user id and
            // the device id.
            name = reportData.user_id.takeIf { it.isNotEmpty() }
                ?: TrackingConfig.getUserId().takeIf { it.isNotEmpty() }
                ?: DeviceInfo.getDeviceId()
            url = reportData.url

            unknown = mapOf(
                "brand" to AppBuildInfo.getConfig("APP_BRAND"),
                "channel" to AppBuildInfo.getConfig("APP_CHANNEL"),
                "device_id" to DeviceInfo.getDeviceId(),
                "user_id" to TrackingConfig.getUserId(),
                "google_adid" to AnalyticsTracker.getGoogleAdId()
            )
        }

        Sentry.captureFeedback(feedback)
    }

    fun prepareIntGame() {
        AnalyticsTracker.trackEnterGame()
        EventTracker.trackEnterGame()
    }

    fun notifyGameReady() {
        AnalyticsTracker.trackGameReady()
    }

    /**
     * getGameType never produces Unknown; only getGameTypeName checks for it.
     */
    enum class GameType {
        R5,
        R5M,
        GR,
        Unknown
    }
    //endregion

}
