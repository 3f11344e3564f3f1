/*
 * Launches a stored Intent for a result from a fragment and hands the returned data to a callback.
 * The caller must call init before the fragment is attached, because onAttach starts the activity
 * once and onActivityResult matches the result by the request code that init picked.
 */
package android.app.content.utils.ext.file

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

import kotlin.random.Random

class QFGhostFragment : Fragment() {
    private var requestCode = 4132

    private var intent: Intent? = null
    private var callback: ((Intent?) -> Unit)? = null
    private var activityStarted = false

    fun init(intent: Intent, callback: (Intent?) -> Unit) {
        // Each init call picks a fresh code from 1 to 999.
        requestCode = Random.nextInt(1, 1000)
        this.intent = intent
        this.callback = callback
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Either onAttach overload may run, and the flag lets the activity start at most once.
        if (!activityStarted) {
            activityStarted = true
            intent?.let { startActivityForResult(it, requestCode) }
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (!activityStarted) {
            activityStarted = true
            intent?.let { startActivityForResult(it, requestCode) }
        }
    }

    override fun onDetach() {
        super.onDetach()
        intent = null
        callback = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results, or results with another request code, invoke nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            callback?.invoke(data)
        }
    }
}
