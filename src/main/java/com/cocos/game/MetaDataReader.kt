/*
 * Reads one value from the app's manifest meta-data through App.instance's package manager and
 * returns it as a string.
 */
package com.cocos.game

import android.content.pm.PackageManager

object MetaDataReader {

    fun getMetaData(key: String): String {
        val pm = App.instance.packageManager
        val packageName = App.instance.packageName
        return try {
            val info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            // Non-string values are turned into text with toString, and a missing bundle or key
            // gives an empty string.
            info.metaData?.get(key)?.toString() ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }
}
