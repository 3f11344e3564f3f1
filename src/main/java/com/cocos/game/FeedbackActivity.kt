/*
 * Collects an id, email and message from the feedback form and, after checks, sends them as one
 * ReportData through ReportLogManager. The checks run in a fixed order: email format, then a
 * non-empty message, then network connectivity, and the first failure shows a toast and ends the
 * click. While the send is in progress a loading dialog is shown. Its completion callback hides
 * the dialog and shows a non-cancelable alert whose only button finishes the activity and ends the
 * whole process.
 */
package com.cocos.game

import android.app.AlertDialog
import android.app.content.data.ReportData
import android.app.content.net.log.ReportLogManager
import android.app.content.utils.ext.ValidationExt
import android.app.content.utils.ext.AppPrefs
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cocos.game.databinding.ActivityFeedbackBinding
import app.gamelauncher.GameLauncher
import kotlinx.coroutines.launch
import network.utils.LoadingDialogs
import network.utils.NetworkUtils
import utils.WindowUtils
import kotlin.system.exitProcess

class FeedbackActivity : AppCompatActivity() {

    private val TAG = StringCipher.decrypt("", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        WindowUtils.setupWindow(this)
        super.onCreate(savedInstanceState)
        val binding = ActivityFeedbackBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val activity = this
        // The id field is passed through unchecked, so an empty id still reaches the report.
        binding.btnFeedback.setOnClickListener {
            val id = binding.etId.text.toString()
            val email = binding.etEmail.text.toString()
            val message = binding.etMessage.text.toString()

            // The email is checked before the message, so a bad email and an empty message
            // together only produce the email toast.
            if (!ValidationExt.isValidEmail(email)) {
                val msg = StringCipher.decrypt("", "")
                val context = GameLauncher.getContext()
                AppPrefs.mainScope().launch {
                    try {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                return@setOnClickListener
            }

            // isEmpty lets a message made only of spaces pass this check.
            if (message.isEmpty()) {
                val msg = StringCipher.decrypt("", "")
                val context = GameLauncher.getContext()
                AppPrefs.mainScope().launch {
                    try {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                return@setOnClickListener
            }

            // Only this branch starts a send, and it sets no guard of its own, so pressing the
            // button again before the alert appears starts another send.
            if (NetworkUtils.isNetConnected()) {
                LoadingDialogs.setLoading(activity, true)
                ReportLogManager.instance
                    .sendActiveFeedback(ReportData(id, email, message)) {
                        // Hides the dialog and shows the alert inside AppPrefs.mainScope() instead
                        // of directly in the callback.
                        AppPrefs.mainScope().launch {
                            LoadingDialogs.setLoading(activity, false)
                            activity.showAlert()
                        }
                    }
            } else {
                val msg = StringCipher.decrypt("", "")
                val context = GameLauncher.getContext()
                AppPrefs.mainScope().launch {
                    try {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    fun showAlert() {
        val builder = AlertDialog.Builder(this);
        // Back presses and outside taps cannot close the alert, so the positive button is the only
        // way out.
        builder.setCancelable(false)
        builder.setTitle(StringCipher.decrypt("", ""))
        builder.setMessage(StringCipher.decrypt("", ""))
        val activity = this
        builder.setPositiveButton(
            StringCipher.decrypt("", ""),
        ) { _, _ ->
            activity.finish()
            // After finish(), this terminates the entire process with status -1 rather than
            // returning to an earlier screen.
            exitProcess(-1)
        }
        builder.show()
    }
}
