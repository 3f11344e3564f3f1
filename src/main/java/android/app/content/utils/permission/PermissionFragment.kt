/*
 * Requests runtime permissions or the permission to install unknown apps from a fragment, and
 * reports the result for each permission to a callback as a map. init must run before attach. It
 * uses AppInstaller to decide whether the install-permission path applies and, if not, which of
 * the given permissions are still ungranted. On attach, request opens either the settings screen
 * for installing unknown apps or the runtime permission dialog, using the stored request code.
 * Only the result handler for the chosen path builds the map, because the requestInstallPermission
 * flag makes the other handler ignore its results.
 */
package android.app.content.utils.permission

import installer.AppInstaller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.fragment.app.Fragment

import java.util.Arrays

import logging.Logger

class PermissionFragment : Fragment() {
    private val TAG = "PermissionFragment"

    private var requestCode = 4132
    private var permissions: Array<String>? = null
    private var needPermissions: Array<String>? = null
    private var callback: ((Map<String, Boolean>) -> Unit)? = null
    private var activityStarted = false
    private var requestInstallPermission = false

    fun init(permissions: Array<String>, callback: (Map<String, Boolean>) -> Unit) {
        // Keeps the current requestCode, which is 4132 unless an earlier init changed it.
        init(requestCode, permissions, callback)
    }

    fun init(requestCode: Int, permissions: Array<String>, callback: (Map<String, Boolean>) -> Unit) {
        this.requestCode = requestCode
        this.permissions = permissions
        this.callback = callback

        Logger.d(TAG, "init: permissions=${Arrays.toString(permissions)}")
        // When the list holds the install permission, the whole request goes through the settings
        // screen and needPermissions stays unset.
        if (AppInstaller.containsInstallPermission(permissions)) {
            this.requestInstallPermission = true
        } else {
            // Example: for [A, B] where A is already granted, needPermissions becomes [B].
            this.needPermissions = permissions.filterNot {
                AppInstaller.isGranted(it)
            }.toTypedArray()
        }

        Logger.d(TAG, "init: requestInstallPermission=$requestInstallPermission,needPermissions=${Arrays.toString(needPermissions)}")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (!activityStarted) {
            activityStarted = true
            request()
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (!activityStarted) {
            activityStarted = true
            request()
        }
    }

    override fun onDetach() {
        super.onDetach()
        permissions = null
        callback = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == this.requestCode && !requestInstallPermission) {
            val map = mutableMapOf<String, Boolean>()
            Logger.d(TAG, "onRequestPermissionsResult: permissions=${Arrays.toString(permissions)}")
            Logger.d(TAG, "onRequestPermissionsResult: grantResults=${Arrays.toString(grantResults)}")
            // grantResults lines up with permissions by index, and any result other than
            // PERMISSION_GRANTED maps to false.
            permissions.forEachIndexed { index, s ->
                map[s] = grantResults[index] == PackageManager.PERMISSION_GRANTED
            }
            // 未请求的权限视为已授权
            this.permissions?.forEach {
                // Continuing the example, a denied B gives {B=false, A=true}.
                if (it !in map.keys) {
                    map[it] = true
                }
            }
            Logger.d(TAG, "onRequestPermissionsResult: map=$map")
            callback?.invoke(map)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode && requestInstallPermission) {
            val map = mutableMapOf<String, Boolean>()
            // 安装权限直接根据当前是否真正具有安装权限赋值
            val context = requireContext()
            // The result code is not read, and the map holds only the settings action key, set
            // from whether the app can install now.
            val canInstallApk = AppInstaller.canInstallApk(context)
            Logger.d(TAG, "onActivityResult: canInstallApk=$canInstallApk")
            map[Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES] = canInstallApk
            callback?.invoke(map)
        }
    }

    fun request() {
        if (requestInstallPermission) {
            startActivityForResult(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context?.packageName}")
                },
                requestCode
            )
        } else {
            needPermissions?.let {
                requestPermissions(it, requestCode)
            }
        }
    }
}
