/*
 * Connects the app to the OneSignal push SDK. It picks an app id, initializes the SDK, registers
 * click, display, user and permission listeners, logs the user in with the tracking user id, and
 * sets level and recharge tags. The click listener pushes each notification click into
 * clickEvents. A collector started in the init block debounces those clicks and holds them until
 * promptState is true. It then sends an analytics event and forwards the JSON to the web page
 * through jsBridge. State is kept in the object's fields, so setupOneSignalUser and showPrompt do
 * nothing until init has run.
 */
package android.app.content.helper

import analytics.Analytics
import android.app.content.utils.ext.AppPrefs
import android.app.content.utils.ext.RemoteConfig
import android.app.content.utils.ext.StrUtils
import android.content.Context
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import app.bridge.WebHost
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.INotificationWillDisplayEvent
import com.onesignal.notifications.IPermissionObserver
import com.onesignal.notifications.internal.common.NotificationHelper
import com.onesignal.user.state.IUserStateObserver
import com.onesignal.user.state.UserChangedState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import app.gamelauncher.GameLauncher
import logging.Logger
import org.json.JSONObject
import network.utils.TrackingConfig

object OneSignalManager {
    private val TAG: String = OneSignalManager::class.java.simpleName
    /**
     * Makes initNotificationListeners register only once. It is set only after all four
     * registrations succeed, so if one throws, the flag stays false and a later call tries again.
     */
    private var notificationListenerAdded = false

    /**
     * Written into each delivered click payload as click_type. When it is 1, a click also calls
     * GameLauncher.setLoadState(1).
     */
    var clickType = 1

    /**
     * Receives the script built by sendTrackData. While this is null, the script is dropped
     * without error.
     */
    var jsBridge: WebHost? = null

    /**
     * The id last passed to initWithContext. It is empty until the first init that gets that far.
     * init compares against it so it can skip re-initializing with the same id.
     */
    private var currentAppId: String = ""

    /**
     * The extra buffer of 100 lets emit return without suspending while events wait for the
     * collector. There is no replay, so an event emitted while nothing is collecting is dropped.
     */
    val clickEvents = MutableSharedFlow<JSONObject>(extraBufferCapacity = 100)

    /**
     * Gate for click delivery. The init collector passes clicks only while this is true, and
     * openPush sets it to true after requesting permission.
     */
    val promptState = MutableStateFlow(false)

    /**
     * Any exception from reading the SDK flag counts as not initialized.
     */
    private val isOneSignalInitialized: Boolean
        get() {
            try {
                return OneSignal.isInitialized
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

    fun initNotificationListeners() {
        Logger.d(TAG, "[OneSignal] initNotificationListener: ${notificationListenerAdded}")

        if (notificationListenerAdded) return
        try {
            // 设置点击监听器
            OneSignal.Notifications.addClickListener(object : INotificationClickListener {
                override fun onClick(event: INotificationClickEvent) {
                    val notificationId = event.notification.notificationId
                    val additionalData = event.notification.additionalData
                    Logger.i(
                        TAG,
                        "[OneSignal] Notification onClick: notificationId=$notificationId, data=$additionalData"
                    )
                    // Runs before the coroutine below is launched, so the load state changes even
                    // if the click is later debounced away.
                    if (clickType == 1) {
                        GameLauncher.setLoadState(1)
                    }
                    // emit suspends, so it runs in a coroutine. Android's JSONObject.put with a
                    // null value removes the key, so a notification without additional data gives
                    // a payload with no click_data.
                    AppPrefs.mainScope().launch {
                        val dataJson = JSONObject()
                        dataJson.put("click_data", additionalData)
                        clickEvents.emit(dataJson)
                    }
                }
            })

            // 设置前台生命周期监听器
            OneSignal.Notifications.addForegroundLifecycleListener(object :
                INotificationLifecycleListener {
                override fun onWillDisplay(event: INotificationWillDisplayEvent) {
                    val notificationId = event.notification.notificationId
                    val additionalData = event.notification.additionalData
                    Logger.i(
                        TAG,
                        "[OneSignal] Notification onWillDisplay: notificationId=$notificationId, data=$additionalData"
                    )
                }
            })

            // 设置用户状态观察者
            OneSignal.User.addObserver(object : IUserStateObserver {
                override fun onUserStateChange(state: UserChangedState) {
                    Logger.i(
                        TAG,
                        "[OneSignal] onUserStateChange: ${state.toJSONObject()}"
                    )
                }
            })

            // 设置权限观察者
            OneSignal.Notifications.addPermissionObserver(object : IPermissionObserver {
                override fun onNotificationPermissionChange(permission: Boolean) {
                    Logger.i(
                        TAG,
                        "[OneSignal] onNotificationPermissionChange: $permission"
                    )
                }
            })
            // Set only after every listener has been added, so a later re-init with a different
            // app id does not add the listeners again.
            notificationListenerAdded = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    init {
        AppPrefs.mainScope().launch {
            // combine fires when either flow changes, paired with the latest value of the other.
            // Example: clicks at 0, 300 and 600 ms reach combine only once, as the 600 ms click at
            // about 1600 ms. If promptState is false then, the pair is filtered out. When openPush
            // later sets it to true, combine re-emits that held click with true, and it is
            // delivered.
            clickEvents
                .debounce(1000)
                .combine(promptState) { json, state -> json to state }
                .filter { it.second }
                .map { it.first }
                .collect { json ->
                    json.put("click_type", clickType)
                    Logger.i(TAG, "[OneSignal] Notification Debounced: $json")
                    Analytics.track("push_message_click", json)
                    sendTrackData(json.toString())
                }
        }
    }

    /**
     * Initializes early only when system notifications are already enabled, using resolveAppId.
     * Otherwise initialization waits for openPush.
     */
    fun preInit(context: Context) {
        Logger.i(TAG, "[OneSignal] preInit ")
        val areNotificationsEnabled =
            NotificationHelper.areNotificationsEnabled(context)
        if (areNotificationsEnabled) {
            Logger.i(TAG, "[OneSignal] preInit start~")
            init(context)
        }
    }

    /**
     * Order of choice: the id saved by openPush wins. Otherwise the remote config value is used,
     * appid_test in debug mode or appid_release otherwise. If that value is empty, the built-in
     * string is used.
     */
    private val resolveAppId: String
        get() {
            // 1) 用户手动设置
            val savedAppId = AppPrefs.prefs.getString("COCOS_ONESINGAL_APPID")
            if (savedAppId.isNotEmpty()) {
                return savedAppId;
            }
            // 2) 远程配置；DEBUG 优先 appid_test，否则 appid_release；空则使用内置缺省值
            if (GameLauncher.isDebugMode()) {
                val remoteTest = RemoteConfig.getValue(
                    "onesignal",
                    "appid_test"
                )
                return remoteTest.ifEmpty {
                    "YOUR_ONESIGNAL_APP_ID_TEST"
                }
            } else {
                val remoteRelease = RemoteConfig.getValue(
                    "onesignal",
                    "appid_release"
                )
                return remoteRelease.ifEmpty {
                    "YOUR_ONESIGNAL_APP_ID_RELEASE"
                }
            }
        }

    fun openPush(activity: FragmentActivity, appid: String) {
        Logger.d(
            TAG,
            "[OneSignal] openOneSignalPush: appid=${appid},currentAppId=${currentAppId}"
        )
        // 如果未初始化
        val shouldReset = !isOneSignalInitialized
        // init runs only when the SDK is not initialized. An appid passed later is only saved
        // here, and it is used the next time init runs without an id and resolveAppId returns it.
        if (shouldReset) {
            init(activity, appid)
        }
        if (appid.isNotEmpty()) {
            AppPrefs.prefs.putString("COCOS_ONESINGAL_APPID", appid)

        }
        // promptState is set regardless of whether showPrompt returned early or permission was
        // granted.
        showPrompt()
        promptState.value = true
    }


    fun init(context: Context, appid: String = "") {

        val hasInited = isOneSignalInitialized
        // 1) 用户手动设置
        var appId = appid

        // An explicit appid skips resolveAppId entirely.
        if (appId.isEmpty()) {
            appId = resolveAppId
        }
        Logger.i(TAG, "[OneSignal] init with appId: $appId,isInited=${hasInited}")
        if (appId.isEmpty()) {
            return;
        }
        // The same id on an already-initialized SDK is a no-op. A different id runs
        // initWithContext again and then logs the user in again.
        if (hasInited && appId == currentAppId) {
            return
        }
        currentAppId = appId
        OneSignal.Debug.logLevel = LogLevel.VERBOSE
        OneSignal.initWithContext(context, appId)
        // Listeners are registered before the user is logged in. setupOneSignalUser needs
        // isInitialized to be true, which initWithContext is expected to have set.
        initNotificationListeners()
        setupOneSignalUser()
    }

    // 登录onesignal用户
    fun setupOneSignalUser() {
        val hasInited = isOneSignalInitialized
        Logger.i(TAG, "[OneSignal] setup: isInited=${hasInited}")
        if (!hasInited) return
        val userId = TrackingConfig.getUserId()
        Logger.v(TAG, "[OneSignal] userId: ${OneSignal.User.pushSubscription.id}")

        Logger.i(TAG, "[OneSignal] Set external user id: $userId, Current externalId=${OneSignal.User.externalId}")
        // Handles switching users. Example: externalId "A" and userId "B" clear the tags and log
        // out, then log in as "B" and send new tags. externalId "B" with userId "B" just logs in
        // again and refreshes the tags.
        if (OneSignal.User.externalId != null && OneSignal.User.externalId != userId) {
            // 如果 ID 不一致，先清除旧标签并登出
            Logger.d(TAG, "setup:  clearTags()& OneSignal.logout()")
            clearTags()
            OneSignal.logout()
        }
        if (!TextUtils.isEmpty(userId)) {
            OneSignal.login(userId)
            sendTags()
        } else {
            // With no user id, the device is logged out with its tags removed.
            clearTags()
            OneSignal.logout()
        }
    }

    fun buildBaseTags(): Map<String, String> {
        // A LinkedHashMap keeps the tags in the order they were put in. All three are put only
        // after every read succeeds, so an exception returns an empty map.
        val tags: MutableMap<String, String> = LinkedHashMap()
        try {

            // 获取会话ID
            val sessionId = TrackingConfig.getSessionId()

            // 读取SharedPreferences值
            val curMonthLevel = StrUtils.toInt(
                AppPrefs.prefs.getString(
                    "_int_" + sessionId + "_cur_month_lv",
                    ""
                )
            )
            val lastMonthLevel = StrUtils.toInt(
                AppPrefs.prefs.getString(
                    "_int_" + sessionId + "_last_month_lv",
                    ""
                )
            )
            // Integer division drops the remainder. Example: a stored 12345 becomes 12.
            val latestRecharge = (StrUtils.toLong(
                AppPrefs.prefs.getString(
                    "_int_" + sessionId + "_latest_recharge",
                    ""
                )
            ) / 1000)

            // 设置标签值
            tags["cur_level"] = curMonthLevel.toString()
            tags["last_level"] = lastMonthLevel.toString()
            tags["recharge"] = latestRecharge.toString()
        } catch (e: Exception) {
            Logger.e(TAG, "[OneSignal] buildBaseTags: ", e)
        }
        return tags
    }

    // 发送用户标签
    fun sendTags() {
        val tagsMap: Map<String, String> = buildBaseTags()

        Logger.i(TAG, "[OneSignal] send tags json: $tagsMap")
        // Unlike setupOneSignalUser, this does not check whether the SDK is initialized.
        OneSignal.User.addTags(tagsMap)
    }

    fun sendTrackData(trackData: String) {
        Logger.d(TAG, "[OneSignal] sendMsg")
        if (!isOneSignalInitialized || TextUtils.isEmpty(trackData)) {
            Logger.d(
                TAG,
                "[OneSignal] sendMsg: OneSignal not initialized or trackData is empty"
            )
            return
        }

        AppPrefs.mainScope().launch {
            // Waits one second before building the script, and jsBridge is read only after that
            // wait.
            delay(1000);
            // 转义反斜杠和单引号，使数据在 JS 单引号字符串中保持原样
            val escaped = trackData.replace("\\", "\\\\").replace("'", "\\'")
            val js = String.format("Listener.send('NOTIFICATION_CLICK_MSG', '%s');", escaped)
            jsBridge?.evaluateJs(js)
        }
    }

    fun clearTags() {
        // Removes the same three keys that buildBaseTags sets, so logging out leaves none of them
        // on the old user.
        val tags: Collection<String> =
            listOf("recharge", "cur_level", "last_level")
        OneSignal.User.removeTags(tags)
    }


    fun showPrompt() {
        val hasInited = isOneSignalInitialized
        if (!hasInited) {
            Logger.i(TAG, "[OneSignal] not init, could not showPrompt")
            return
        }
        Logger.i(
            TAG,
            "[OneSignal] showPrompt isInited=${hasInited},permission=${OneSignal.Notifications.permission}"
        )
        // requestPermission is a suspending call, so it is launched on the main scope. Its result
        // is not used.
        AppPrefs.mainScope().launch {
            OneSignal.Notifications.requestPermission(true)
        }
    }


}
