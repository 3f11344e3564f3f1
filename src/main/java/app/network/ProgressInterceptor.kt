/*
 * Wraps each response body so that reading it reports download progress to a DownloadCallback.
 * intercept replaces the body with ProgressResponseBody, whose source() wraps the real source in a
 * ProgressSource. Every read counts bytes, works out a percent of the total size, and calls
 * onProgress when the percent changes or the stream ends. For resumed downloads, state saved in
 * AppPrefs under the url supplies the total size and the length already written. When the stream
 * ends, FileDownloader.onCallDone marks the url done.
 */
package app.network

import android.app.content.utils.ext.AppPrefs
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import logging.Logger
import java.io.File
import java.io.IOException

class ProgressInterceptor(private val url: String, private val listener: DownloadCallback?) :
    Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Only the body is wrapped here; nothing is read until the caller consumes it.
        val response = chain.proceed(chain.request())
        return response.newBuilder()
            .body(ProgressResponseBody(url, response.body, listener))
            .build()
    }

    class ProgressResponseBody(
        url: String,
        private val responseBody: ResponseBody?,
        private val listener: DownloadCallback?
    ) :
        ResponseBody() {

        /**
         * Prefix of the AppPrefs keys that ProgressSource reads.
         */
        private val downloadKey: String = url
        private fun wrapSource(source: Source): Source {
            return ProgressSource(source, this)
        }

        inner class ProgressSource internal constructor(
            source: Source,
            private val responseBody: ProgressResponseBody
        ) : ForwardingSource(source) {
            /**
             * Size used for percentages: the saved full size on resume, otherwise this response's
             * length.
             */
            private var totalBytes: Long = 0
            /**
             * Last percent reported; a read that leaves it unchanged sends no callback unless it
             * is the final one.
             */
            private var lastPercent: Long = 0
            /**
             * A value of 0 means not yet loaded, so a missing or zero saved status is looked up
             * again on every read.
             */
            private var downloadStatus: Int = 0
            /**
             * The partial file's length is read once, before this response writes anything, so
             * bytes written during the response are not counted twice.
             */
            private var localFileSize: Long = 0
            /**
             * Counts bytes of this response only; earlier parts are added through localFileSize.
             */
            private var bytesRead: Long = 0

            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = super.read(sink, byteCount)
                // A result of -1 marks the end of the stream and adds nothing to the count.
                this.bytesRead += if (read == -1L) 0L else read
                if (this.downloadStatus == 0) {
                    this.downloadStatus =
                        AppPrefs.prefs.getInt(this.responseBody.downloadKey + "_status", 0)
                }
                // A resumed download takes its total size and already written part from the saved state
                if (this.downloadStatus == 1000 || this.downloadStatus == 2000) {
                    this.totalBytes =
                        AppPrefs.prefs.getLong("${this.responseBody.downloadKey}_fileSize")
                    if (this.localFileSize == 0L) {
                        this.localFileSize =
                            File(AppPrefs.prefs.getString("${this.responseBody.downloadKey}_filePath")).length()
                    }
                }
                // Without a saved size, the size of this response is used.
                if (this.totalBytes == 0L) this.totalBytes = this.responseBody.contentLength()
                val done = read == -1L
                // Progress includes bytes already on disk. For example, 300 read plus 700 on disk
                // out of 2000 gives 50. With no known size (-1 or 0) it is 0 until the end, then 100.
                val newProgress = if (this.totalBytes > 0) ((this.bytesRead + this.localFileSize) * 100 / this.totalBytes)
                    else if (done) 100L else 0L
                if (newProgress != this.lastPercent || done) {
                    this.lastPercent = newProgress
                    Logger.d("OkHttpUtil", "read: newProgress=$newProgress,done=$done")
                    responseBody.listener?.onProgress(
                        this.bytesRead,
                        this.totalBytes,
                        this.lastPercent,
                        done
                    )
                }

                // The end of the stream ends tracking for the call: status 200, and the callMap
                // entry is removed.
                if (done) {
                    FileDownloader.instance.onCallDone(this.responseBody.downloadKey)
                }
                return read
            }
        }

        override fun contentLength(): Long {
            // A missing body counts as 0, which keeps progress at 0 until the end.
            return this.responseBody?.contentLength() ?: 0
        }

        override fun contentType(): MediaType? {
            return this.responseBody?.contentType()
        }

        override fun source(): BufferedSource {
            // Each call makes a new ProgressSource, so a second call would start its counters from
            // 0.
            return wrapSource(this.responseBody!!.source()).buffer()
        }
    }
}
