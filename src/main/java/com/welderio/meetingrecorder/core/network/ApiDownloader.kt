package com.welderio.meetingrecorder.core.network

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Saves backend files to the public Downloads collection.
 * [Saved] carries the public Downloads item when Android exposes one; older
 * DownloadManager fallback can legitimately accept the request without an item.
 */
object ApiDownloader {
    sealed interface DownloadResult {
        data class Saved(val uri: Uri, val fileName: String) : DownloadResult
        data class Failed(val displayText: String) : DownloadResult
    }

    /**
     * When [bytePayload] is given it is saved as is instead of fetching [url] again.
     */
    suspend fun downloadToDownloads(
        context: Context,
        client: OkHttpClient,
        url: String,
        fileName: String,
        mimeType: String,
        bytePayload: ByteArray? = null,
    ): DownloadResult = try {
        withContext(Dispatchers.IO) {
            // MediaStore.Downloads and RELATIVE_PATH exist only from API 29 (Q), so older releases
            // hand the request to DownloadManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val bytes = bytePayload ?: fetchBytes(client, url)
                    ?: return@withContext DownloadResult.Failed("下载失败：服务端无响应内容")
                saveToMediaStore(context, fileName, mimeType, bytes)
            } else {
                // This path always downloads from url itself and never uses bytePayload.
                enqueueSystemDownload(context, url, fileName, mimeType)
            }
        }
    } catch (error: CancellationException) {
        // A cancelled caller stays cancelled rather than receiving a Failed result.
        throw error
    } catch (error: HttpDownloadException) {
        DownloadResult.Failed("下载失败：服务端返回 HTTP ${error.status}")
    } catch (error: Exception) {
        DownloadResult.Failed("下载失败：${error.message ?: error.javaClass.simpleName}")
    }

    private class HttpDownloadException(val status: Int) : Exception("HTTP $status")

    /**
     * Fetches the complete backend representation before requesting a public Downloads
     * item. Returns null when the response has no body.
     */
    internal fun fetchBytes(client: OkHttpClient, url: String): ByteArray? {
        val request = Request.Builder().url(url).build()
        /**
         * use closes the response on every path. A non-2xx code throws before any body is read.
         */
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw HttpDownloadException(response.code)
            return response.body?.byteStream()?.use { input ->
                // Initial buffer size hint, capped at 32 MiB; unknown lengths use the default.
                val expectedSize = (response.body?.contentLength()?.takeIf { it >= 0L } ?: 65536L)
                    .coerceAtMost(32L * 1024 * 1024).toInt()
                ByteArrayOutputStream(expectedSize).also { output ->
                    output.write(input.readBytes())
                }.toByteArray()
            }
        }
    }

    internal fun saveToMediaStore(
        context: Context,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
    ): DownloadResult {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, mimeType)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        // A null insert means no Downloads item could be created, so nothing is written.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return DownloadResult.Failed("无法创建下载条目")
        // The bytes are already fully fetched before the item is created; only the write happens here.
        // A failed write deletes the item again, so no empty or partial file stays in Downloads.
        try {
            resolver.openOutputStream(uri)?.use { output ->
                output.write(bytes)
            } ?: return DownloadResult.Failed("无法写入下载内容").also { resolver.delete(uri, null, null) }
        } catch (error: Exception) {
            runCatching { resolver.delete(uri, null, null) }
            throw error
        }
        return DownloadResult.Saved(uri, fileName)
    }

    internal fun enqueueSystemDownload(
        context: Context,
        url: String,
        fileName: String,
        mimeType: String,
    ): DownloadResult {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(
            DownloadManager.Request(Uri.parse(url))
                .setTitle(fileName)
                .setMimeType(mimeType)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED),
        )
        // DownloadManager only queues the request, so Saved here means accepted, not written. The
        // file may not exist yet, and Uri.EMPTY stands in for an item that has no MediaStore
        // entry.
        return DownloadResult.Saved(Uri.EMPTY, fileName)
    }
}
