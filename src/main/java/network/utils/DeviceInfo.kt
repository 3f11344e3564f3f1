package network.utils

import android.annotation.SuppressLint
import android.app.content.utils.ext.AppPrefs
import android.net.Uri
import android.provider.Settings
import analytics.AnalyticsTracker
import app.gamelauncher.GameLauncher
import java.security.MessageDigest
import java.util.UUID

/** The device's ids, and the settings the page gives for it. */
object DeviceInfo {
    @SuppressLint("HardwareIds")
    fun getAndroidId(): String =
        Settings.Secure.getString(GameLauncher.getContext().contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    /** A random id made on the first call and kept. */
    fun getUuid(): String {
        val saved = AppPrefs.prefs.getString("SP_UUID")
        if (saved.isNotEmpty()) return saved
        return UUID.randomUUID().toString().also { AppPrefs.prefs.putString("SP_UUID", it) }
    }

    fun getDeviceId(): String = getAndroidId().ifEmpty { getUuid() }

    /** The device id tied to this app, so it differs between apps on one device. */
    fun getUniqueId(): String = MessageDigest.getInstance("MD5")
        .digest("${getDeviceId()}:${GameLauncher.getContext().packageName}".toByteArray())
        .joinToString("") { "%02x".format(it) }

    /** The Google services framework id, "" where the framework is not there. */
    fun getGsfId(): String = try {
        GameLauncher.getContext().contentResolver
            .query(Uri.parse("content://com.google.android.gsf.gservices"), null, null, arrayOf("android_id"), null)
            ?.use { if (it.moveToFirst() && it.columnCount >= 2) java.lang.Long.toHexString(it.getString(1).toLong()) else "" }
            .orEmpty()
    } catch (e: Exception) {
        ""
    }

    /** The advertising id the device's supplier gives. */
    fun getSupplierId(): String = AnalyticsTracker.getGoogleAdId()

    fun setDelay(delay: Long) = AppPrefs.prefs.putLong("SP_DELAY", delay)

    fun setPushSetting(setting: String) = AppPrefs.prefs.putString("SP_PUSH_SETTING", setting)
}
