/*
 * Sends a report to a remote endpoint and, when the report asks for logs, uploads the local log
 * file to a presigned URL taken from the response. sendReportLogs first saves the report in prefs
 * under its event_id, then sendReportWithLogs runs ensureVoucherHost before calling
 * ShareUtils.sendReport. The shared reportConfig is fetched at most until it holds a voucher host,
 * and each send reuses it. dealErrorReports only schedules an HmacLogWorker through WorkManager
 * from the main process.
 */
package android.app.content.net.log

import callbacks.RefreshCallback
import android.app.content.data.ReportConfig
import android.app.content.data.ReportData
import android.app.content.utils.ext.AppPrefs
import android.app.content.utils.ext.JsonUtils
import androidx.work.BackoffPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.gamelauncher.GameLauncher
import apputils.LogFileManager
import network.utils.AppBuildInfo
import org.json.JSONObject
import share.ShareUtils
import logging.Logger
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

class ReportLogManager private constructor() {

    /**
     * Starts as a default config and is replaced only when ensureVoucherHost gets a non-null
     * fetched config.
     */
    private var reportConfig = ReportConfig()

    companion object {
        val instance: ReportLogManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ReportLogManager()
        }
    }

    fun sendReportLogs(reportData: ReportData, callback: ((Boolean) -> Unit)? = null) {
        AppPrefs.mainScope().launch {
            // Saved before sending so the report stays stored under its event_id. Only the success
            // paths below remove it, so any failure leaves it in prefs.
            AppPrefs.prefs.saveReport(reportData.event_id, JsonUtils.toJson(reportData))
            sendReportWithLogs(reportData) { success, response ->
                Logger.i("HmacManager", "sendReportLogs: $success,$response")
                // Without logs, the report call's result alone decides the outcome, and the entry
                // is removed before the callback runs.
                if (!reportData.need_log) {
                    if (success)
                        AppPrefs.prefs.removeReport(reportData.event_id)
                    callback?.invoke(success)
                    return@sendReportWithLogs
                }
                // A missing presigned_upload object gives an empty url, which sends the flow to
                // the failure branch below.
                val presignedUpload = response.optJSONObject("presigned_upload") ?: JSONObject()
                val presignedUrl = presignedUpload.optString("url")
                val presignedKey = presignedUpload.optString("key")
                if (!success || presignedUrl.isEmpty()) {
                    Logger.i("HmacManager", "sendReportLogs: sendReport with log failed~")
                    callback?.invoke(false)
                } else {
                    Logger.i("HmacManager", "sendReportLogs: presignedKey=$presignedKey")
                    val uploadFile = File(LogFileManager.logFilePath())
                    // The prefs copy was serialized before this assignment, so it does not hold
                    // the key.
                    reportData.url = presignedKey
                    S3PresignedUploader.uploadFile(presignedUrl, uploadFile, object : S3PresignedUploader.UploadCallback {
                        override fun onFailure(e: IOException) {
                            Logger.e("HmacManager", "sendReportLogs uploadLogs onFailure: ", e)
                            callback?.invoke(false)
                        }

                        override fun onSuccess() {
                            Logger.i("HmacManager", "sendReportLogs uploadLogs onSuccess: ")
                            // Here the callback runs before removal, the reverse of the no-log
                            // branch; an upload failure keeps the report saved.
                            callback?.invoke(true)
                            AppPrefs.prefs.removeReport(reportData.event_id)

                        }
                    })
                }
            }
        }
    }

    fun dealErrorReports() {
        if (AppBuildInfo.isMainProcess(GameLauncher.getContext())) {
            // Runs after 5 seconds, with exponential backoff starting at 10000 ms when the worker
            // asks for a retry.
            val workRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(HmacLogWorker::class.java)
                .addTag("HmacLogWorker")
                .setInitialDelay(5L, TimeUnit.SECONDS)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL, 10000,
                    TimeUnit.MILLISECONDS
                )
                .build()
            try {
                WorkManager.getInstance(GameLauncher.getContext()).enqueue(workRequest)
            } catch (e: IllegalStateException) {
                Logger.e("HmacManager", "dealErrorReports: ", e)
            }
        } else {
            Logger.d("HmacManager", "dealErrorReports: 非主进程不执行此方法～")
        }

    }
    /**
     * True only when the voucher host is neither null nor empty.
     */
    val isVoucherHostSet: Boolean get() = !reportConfig.voucher.host.isNullOrEmpty()

    /**
     * An empty game type fails at once without fetching. A cached host answers true with no
     * network call, and a fetched config without a host still reports false.
     */
    fun ensureVoucherHost(callback: ((Boolean) -> Unit)?) {
        val gameType = GameLauncher.getGameTypeName()
        if (gameType.isEmpty()) {
            callback?.invoke(false)
            return
        }
        if (!isVoucherHostSet){
            ShareUtils.instance.fetchConfig { config ->
                if (config == null) {
                    callback?.invoke(false)
                    return@fetchConfig
                }
                reportConfig = config
                callback?.invoke(isVoucherHostSet)
            }
        }else{
            callback?.invoke(true)
        }

    }

    /**
     * A null response becomes false with an empty JSONObject, so callers can read optional fields
     * without null checks.
     */
    private fun sendReportWithLogs(reportData: ReportData, callback: ((Boolean, JSONObject) -> Unit)?) {
        ensureVoucherHost { configSuccess ->
            if (configSuccess) {
                ShareUtils.instance.sendReport(reportConfig, reportData) { response ->
                    if (response == null)
                        callback?.invoke(false, JSONObject())
                    else {
                        callback?.invoke(true, response)
                    }
                }
            } else {
                callback?.invoke(false, JSONObject())
            }
        }
    }

    /**
     * need_log is forced on, so this takes the log-upload path. The completion ignores success:
     * sendFeedback and onComplete run either way.
     */
    fun sendActiveFeedback(reportData: ReportData, onComplete: RefreshCallback?) {
        reportData.need_log = true
        reportData.need_network = true
        reportData.event_type = "Shell_Active_Feedback"
        sendReportLogs(reportData){
            GameLauncher.sendFeedback(reportData)
            onComplete?.invoke()
        }
    }

    /**
     * Cancelling the coroutine does not stop the send, and a result that arrives after
     * cancellation is dropped.
     */
    suspend fun sendReportLogsSuspend(data: ReportData): Boolean = suspendCancellableCoroutine { cont ->
        sendReportLogs(data) { success ->
            cont.resume(success)
        }
    }

}
