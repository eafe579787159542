/*
 * Opens the system share sheet for a file Uri and reports whether the chooser started, returning
 * false at once for a null or empty Uri.
 */
package com.welderio.meetingrecorder.core.export

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri

object FileShareHelper {
    fun share(context: Context, uri: Uri?, fileName: String, mimeType: String): Boolean {
        if (uri == null || uri == Uri.EMPTY) return false
        return try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mimeType.ifBlank { "application/octet-stream" }
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TITLE, fileName)
                clipData = ClipData.newRawUri(fileName, uri)
                // Read access is granted on both the send intent and the chooser, and the Uri is
                // also set as ClipData so the receiving app can open it.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // NEW_TASK lets a non-Activity context start the chooser, and any exception makes
            // share return false.
            Intent.createChooser(intent, "分享会议记录")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .also(context::startActivity)
            true
        } catch (e: Exception) {
            false
        }
    }

    const val EMPTY_URI_NOTIFICATION: String = "已保存到系统「下载」"
}
