package network.utils

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar
import java.util.WeakHashMap

/** One modal progress dialog an activity, shown while a job runs. */
object LoadingDialogs {
    private val dialogs = WeakHashMap<Activity, Dialog>()

    fun setLoading(activity: Activity, loading: Boolean) {
        if (loading) {
            if (activity.isFinishing || dialogs[activity]?.isShowing == true) return
            val dialog = Dialog(activity).apply {
                setContentView(ProgressBar(activity))
                setCancelable(false)
            }
            dialogs[activity] = dialog
            dialog.show()
        } else {
            dialogs.remove(activity)?.dismiss()
        }
    }
}
