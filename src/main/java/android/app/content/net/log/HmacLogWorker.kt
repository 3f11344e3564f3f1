/*
 * Resends every stored report once per run, deserializing each through JsonUtils and sending it
 * with ReportLogManager. Removing reports is not done here.
 */
package android.app.content.net.log

import android.app.content.data.ReportData
import android.app.content.utils.ext.AppPrefs
import android.app.content.utils.ext.JsonUtils
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import logging.Logger

/**
 * Sends the reports that were stored and not removed (their send failed), and asks WorkManager
 * to retry while any of them still fails.
 */
class HmacLogWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val reports = AppPrefs.prefs.getReports()
        Logger.i("HmacLogWorker", "doWork: ${reports.size} stored reports")
        var failed = 0
        for (json in reports.values) {
            val data = JsonUtils.fromJson(json, ReportData::class.java)
            if (!ReportLogManager.instance.sendReportLogsSuspend(data)) failed++
        }
        // One failure among, say, three reports gives retry, and WorkManager runs doWork again
        // later over everything still stored; an empty store succeeds at once.
        return if (failed > 0) Result.retry() else Result.success()
    }
}
