/*
 * Builds multipart parts for recording uploads: an audio part that streams from a caller-supplied
 * opener instead of loading the file into memory, and plain-text field parts.
 */
package com.welderio.meetingrecorder.core.network

import java.io.InputStream

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import okio.BufferedSink
import okio.source

/** 录音上传 multipart：m4a 流式 part + 文本字段 */
object MultipartUpload {
    const val CONFIRM_MODE_TWO_PHASE = "two_phase"

    private val AUDIO_MIME = "audio/mp4".toMediaType()

    fun audioPart(fileName: String, sizeBytes: Long, open: () -> InputStream): MultipartBody.Part =
        MultipartBody.Part.createFormData(
            "audio",
            fileName,
            object : RequestBody() {
                override fun contentType(): MediaType = AUDIO_MIME
                override fun contentLength(): Long = sizeBytes
                // open() runs on every write, so a retried request reopens the stream; each opened
                // stream is closed after copying.
                override fun writeTo(sink: BufferedSink) {
                    open().use { sink.writeAll(it.source()) }
                }
            },
        )

    fun textPart(value: String): RequestBody = value.toRequestBody("text/plain".toMediaType())
}
