package installer

import android.Manifest
import android.app.content.utils.ext.AppPrefs
import android.app.content.utils.permission.PermissionFragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import app.gamelauncher.GameLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import logging.Logger
import java.io.File
import kotlin.coroutines.resume

/** Installs APKs, and asks for the permission to do so. */
object AppInstaller {
    fun containsInstallPermission(permissions: Array<String>): Boolean =
        Manifest.permission.REQUEST_INSTALL_PACKAGES in permissions

    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(GameLauncher.getContext(), permission) == PackageManager.PERMISSION_GRANTED

    fun canInstallApk(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /**
     * True when the app may install APKs; else the settings screen is opened through
     * PermissionFragment and the answer is what the user chose there.
     */
    suspend fun requestInstallPermission(activity: FragmentActivity): Boolean = withContext(Dispatchers.Main) {
        if (canInstallApk(activity)) return@withContext true
        suspendCancellableCoroutine { cont ->
            val fragment = PermissionFragment()
            fragment.init(arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES)) { result ->
                activity.supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
                if (cont.isActive) cont.resume(result.values.all { it })
            }
            activity.supportFragmentManager.beginTransaction().add(fragment, "PermissionFragment").commitAllowingStateLoss()
        }
    }

    /** Opens the system installer for the APK file, after the permission step. */
    fun install(activity: FragmentActivity, apk: String) {
        AppPrefs.mainScope().launch {
            val file = File(apk)
            if (!file.exists() || !requestInstallPermission(activity)) {
                Logger.w("AppInstaller", "install: not installed $apk")
                return@launch
            }
            val uri = FileProvider.getUriForFile(activity, GameLauncher.getFileProviderName(), file)
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }
}
