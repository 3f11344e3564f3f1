/*
 * True only when the game section's use_backup_domain reads exactly "true".
 */
package common

import android.app.content.utils.ext.readConfigValue

object DomainConfig {
    /** The gate config's switch to the backup domain of the game. */
    fun useBackupDomain(): Boolean = readConfigValue("use_backup_domain") == "true"
}
