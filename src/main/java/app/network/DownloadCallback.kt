/*
 * Receives a download's progress, then either the saved path or a failure code.
 */
package app.network

interface DownloadCallback {
    /** bytes read of this response, the total size, the percent done, and whether the stream ended. */
    fun onProgress(progress: Long, total: Long, percent: Long, finished: Boolean)

    fun onSucceed(path: String)

    fun onFailed(code: Int)
}
