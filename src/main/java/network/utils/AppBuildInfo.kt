package network.utils

import android.app.Application
import android.content.Context
import android.os.Build
import app.gamelauncher.GameLauncher
import com.cocos.game.MetaDataReader
import com.cocos.game.R
import java.io.File

/** The build: version, package names, the process, and the build settings of the manifest. */
object AppBuildInfo {
    private fun packageInfo() = GameLauncher.getContext().let { it.packageManager.getPackageInfo(it.packageName, 0) }

    @Suppress("DEPRECATION")
    fun versionCode(): Int = packageInfo().versionCode

    fun buildVersion(): String = packageInfo().versionName.orEmpty()

    /** The id the app is installed under. */
    fun appPackageName(): String = GameLauncher.getContext().packageName

    /** The package of the app's code and resources. */
    fun packageName(): String = R::class.java.`package`?.name.orEmpty()

    fun getProcessName(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()
        return try {
            File("/proc/self/cmdline").readText().trim('\u0000', ' ', '\n')
        } catch (e: Exception) {
            context.packageName
        }
    }

    fun isMainProcess(context: Context): Boolean = getProcessName(context) == context.packageName

    /** A build setting (APP_BRAND, APP_CHANNEL, APP_ORIENTATION, ...), as the manifest gives it. */
    fun getConfig(key: String): String = MetaDataReader.getMetaData(key)
}
