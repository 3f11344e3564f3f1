package android.app.content.net.log

import android.app.content.utils.ext.HttpClient
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import logging.Logger

/**
 * A utility for uploading files to a pre-signed S3 URL.
 */
object S3PresignedUploader {

    /**
     * Defines the callback interface for the file upload results.
     */
    interface UploadCallback {
        /**
         * Called when the file upload is successful.
         */
        fun onSuccess()

        /**
         * Called when the file upload fails.
         * @param e The exception that caused the failure.
         */
        fun onFailure(e: IOException)
    }

    /**
     * Common extensions are mapped directly and others go to the platform table. For example,
     * "LOG.TXT" becomes "txt", giving "text/plain". An unknown extension gives null.
     */
    private fun getMimeType(file: File): String? {
        return when (val extension = file.extension.lowercase(Locale.ROOT)) {
            "txt" -> "text/plain"
            "jpg" -> "image/jpeg"
            "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "zip" -> "application/zip"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
    }

    /**
     * Uploads a file to a pre-signed S3 URL.
     * @param fileToUpload The file to be uploaded.
     * @param callback The callback to be invoked on success or failure.
     */
    fun uploadFile(presignedUrl: String, fileToUpload: File, callback: UploadCallback) {
        Logger.i("S3PresignedUploader", "uploadFile: fileToUpload=${fileToUpload.absolutePath}")
        // A missing file fails at once on the calling thread, before any request is made.
        if (!fileToUpload.exists()) {
            callback.onFailure(IOException("File not found: ${fileToUpload.absolutePath}"))
            return
        }

        // Falls back to a generic binary type when no MIME type is known.
        val mimeType = getMimeType(fileToUpload) ?: "application/octet-stream"

        val requestBody = fileToUpload.asRequestBody(mimeType.toMediaTypeOrNull())

        val request = Request.Builder()
            .url(presignedUrl)
            .put(requestBody)
            .build()

        // The request is asynchronous, so the callback runs later on an OkHttp thread, not the
        // caller's.
        HttpClient.client().newCall(request).enqueue(UploadHttpCallback(callback))
    }

    private class UploadHttpCallback(private val callback: UploadCallback) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            Logger.e("S3PresignedUploader", "Upload failed", e)
            callback.onFailure(e)
        }

        override fun onResponse(call: Call, response: Response) {
            // use closes the response on both paths, so the connection is released.
            response.use {
                if (response.isSuccessful) {
                    Logger.i("S3PresignedUploader", "Upload successful. Response code: ${response.code}")
                    callback.onSuccess()
                } else {
                    // A non-2xx status becomes an IOException, so callers handle every failure
                    // through onFailure.
                    val errorBody = response.body?.string() ?: "Unknown error"
                    Logger.w("S3PresignedUploader", "Upload failed. Response code: ${response.code}, Body: $errorBody")
                    callback.onFailure(IOException("Upload failed with code ${response.code}: $errorBody"))
                }
            }
        }
    }
}
