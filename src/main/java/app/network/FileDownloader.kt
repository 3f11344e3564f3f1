/*
 * Downloads a URL into a file under the app directory and resumes from a partial file when a saved
 * size and path exist. download first rejects a url that already has a call, returns early when
 * the file is complete, and otherwise adds a Range header. It then enqueues an OkHttp call whose
 * client carries a ProgressInterceptor, and the response is written by writeResponseToFile.
 * Per-url state lives in AppPrefs under keys built from the url: _fileSize, _filePath and _status,
 * and onCallDone sets the last one to 200. callMap holds active calls so the same url is not
 * started twice, and pauseMap holds a per-url flag that is read while writing.
 */
package app.network

import android.app.content.utils.ext.AppPrefs
import android.app.content.utils.ext.StrUtils
import app.gamelauncher.GameLauncher
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import files.DirUtils
import logging.Logger
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.TimeUnit

class FileDownloader private constructor() {
    /**
     * Active calls keyed by url; an entry blocks a second download of that url until onCallDone or
     * removeCall removes it. The map is synchronized because the callbacks run on OkHttp threads.
     */
    private val callMap: MutableMap<String, Call> = Collections.synchronizedMap(HashMap())
    /**
     * Per-url flag; while it is true, writeResponseToFile still reads chunks but does not write
     * them.
     */
    private val pauseMap: MutableMap<String, Boolean> = Collections.synchronizedMap(HashMap())

    @Throws(IOException::class)
    private fun writeResponseToFile(response: Response, url: String): String {
        val fileName = StrUtils.toFileName(url)
        val inputStream = response.body!!.byteStream()
        val file = File(DirUtils.getDir(GameLauncher.getContext(), null), fileName)
        val randomFile = RandomAccessFile(file, "rw")
        // A ranged (206) response appends to the partial file; a whole one replaces it.
        if (response.code == 206) randomFile.seek(file.length()) else randomFile.setLength(0)
        // Saving the path lets a later download find this partial file and resume from its length.
        AppPrefs.prefs.putString("${url}_filePath", file.absolutePath)
        val bytes = ByteArray(1024)
        var len: Int
        try {
            // Copies the body in 1 KB chunks until read returns -1. Reading this stream drives
            // ProgressSource, which reports progress and calls onCallDone at the end.
            while (inputStream.read(bytes).also { len = it } != -1) {
                if (pauseMap[url] != true) {
                    randomFile.write(bytes, 0, len)
                }
            }
        } finally {
            // Both are closed even when a read or write throws, and the exception then reaches the
            // catch in onResponse.
            randomFile.close()
            inputStream.close()
        }
        return file.absolutePath
    }

    /**
     * The status saved for the url is passed to onFailed only when the message contains CANCEL;
     * otherwise the code is -1, and getInt also falls back to -1.
     */
    private fun dealDownloadError(url: String, e: Exception, listener: DownloadCallback?) {
        Logger.e("OkHttpUtil", "dealDownloadError: ", e)
        if (e.message.toString().contains("CANCEL")) {
            listener?.onFailed(AppPrefs.prefs.getInt("${url}_status", -1))
        } else {
            listener?.onFailed(-1)
        }
    }

    /**
     * Called by ProgressSource when the body stream ends, so the url is marked 200 and its callMap
     * slot is freed.
     */
    fun onCallDone(url: String) {
        Logger.i("OkHttpUtil", "doneCall: $url")
        AppPrefs.prefs.putInt("${url}_status", 200)
        callMap.remove(url)
    }

    @Throws(JSONException::class)
    fun download(url: String, listener: DownloadCallback?) {
        // The client is built once and shared; each call adds the ProgressInterceptor of its own
        // url and listener.
        if (httpClient == null) {
            httpClient = OkHttpClient.Builder()
                .writeTimeout(30000L, TimeUnit.MILLISECONDS)
                .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                .readTimeout(30000L, TimeUnit.MILLISECONDS)
                .build()
        }
        // A call already stored for this url is reported with code 4000, and nothing new starts.
        if (callMap[url] != null) {
            listener?.onFailed(4000)
            return
        }

        val requestBuilder = Request.Builder().url(url)
        // Resume state: the size saved by an earlier successful response and the path written by
        // writeResponseToFile.
        val fileSize = AppPrefs.prefs.getLong("${url}_fileSize")
        val file = File(AppPrefs.prefs.getString("${url}_filePath"))
        if (file.exists() && fileSize > 0) {
            Logger.i("OkHttpUtil", "downloadFile: ${file.absolutePath}=${file.length()},fileSize=$fileSize")
            // A file at least as long as the saved size counts as finished, so it is returned
            // without a request.
            if (file.length() >= fileSize) {
                listener?.onSucceed(file.absolutePath)
                return
            }
            // For example, 700 bytes on disk of 2000 gives bytes=700-2000.
            val range = "bytes=${file.length()}-$fileSize"
            requestBuilder.addHeader("RANGE", range)
        }

        val request = requestBuilder.build()
        // newBuilder shares the base client's settings and pool but gives this call its own
        // interceptor list.
        val call = httpClient?.newBuilder()?.addInterceptor(ProgressInterceptor(url, listener))?.build()?.newCall(request)
        // Stored before the call starts, so a callback that comes at once removes it.
        if (call != null) {
            callMap[url] = call
            pauseMap[url] = false
        }
        call?.enqueue(object : Callback {
            // On a network failure the error is reported and the url is freed, so it can be tried
            // again.
            override fun onFailure(call: Call, e: IOException) {
                Logger.i("OkHttpUtil", "onFailure: ${e.message}")
                dealDownloadError(url, e, listener)
                removeCall(url)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // With no body the length is 0; OkHttp gives -1 when the server sends no
                    // length.
                    val contentLength = response.body?.contentLength() ?: 0
                    Logger.i("OkHttpUtil", "onResponse: ${response.isSuccessful}=${response.code},total=$contentLength")
                    // The size is saved only once, from a successful response. A later ranged
                    // response reports just the remaining length and must not overwrite it.
                    if (response.isSuccessful && AppPrefs.prefs.getLong("${url}_fileSize") == 0L) {
                        AppPrefs.prefs.putLong("${url}_fileSize", contentLength)
                    }
                    if (response.isSuccessful) {
                        // onSucceed runs only after the whole body has been written to the file.
                        val savePath = writeResponseToFile(response, url)
                        Logger.i("OkHttpUtil", "onResponse: onSucceed savePath=$savePath")
                        listener?.onSucceed(savePath)
                    } else {
                        listener?.onFailed(response.code)
                    }
                } catch (e: Exception) {
                    // Errors while writing, including a cancelled call, go through
                    // dealDownloadError.
                    dealDownloadError(url, e, listener)
                } finally {
                    response.close()
                }
                // Runs after success or failure; onCallDone may already have removed the entry,
                // and removing it again changes nothing.
                removeCall(url)
            }
        })
    }

    /**
     * Forgets the call so the url can be downloaded again; the call itself is not cancelled here.
     */
    fun removeCall(url: String) {
        Logger.i("OkHttpUtil", "removeCall: $url")
        callMap.remove(url)
    }

    companion object {
        /**
         * Shared by all downloads and built on the first download call.
         */
        private var httpClient: OkHttpClient? = null
        /**
         * Single instance, created on first access under a lock.
         */
        private val instanceHolder = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FileDownloader() }
        val instance get() = instanceHolder.value
    }
}
