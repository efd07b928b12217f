package com.zenritro.rofrost.utils

import android.os.AsyncTask
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches url in the background into tmp, and only once the whole body has arrived replaces file
 * with it, so a reader never sees a partial file. On any failure the old file stays and tmp goes.
 */
class DownloadFileFromURL(val url: URL, val file: File, val tmp: File) : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg params: Void?): Boolean {
        try {
            val connection = url.openConnection() as HttpURLConnection
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP " + connection.responseCode)
                }
                val length = connection.contentLengthLong
                val copied = connection.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                if (length >= 0 && copied != length) {
                    throw IOException("Incomplete download, $copied of $length bytes")
                }
            } finally {
                connection.disconnect()
            }
            if (!tmp.renameTo(file)) {
                throw IOException("Cannot replace $file")
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Download of $url failed", e)
            tmp.delete()
            return false
        }
    }

    companion object {
        private val TAG = DownloadFileFromURL::class.java.simpleName
    }
}
