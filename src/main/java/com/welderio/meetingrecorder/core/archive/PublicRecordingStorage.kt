/*
 * Defines the two operations of a public recording store: putting a stream and listing the stored
 * entries. of chooses MediaStoreRecordingStorage on API 29 and above and the legacy class on older
 * devices. The constants supply the MIME type and the folder names that make up the relative path.
 */
package com.welderio.meetingrecorder.core.archive

import android.content.Context
import android.os.Build
import java.io.InputStream

/**
 * 公共存储接口——只负责"把给定流入库到公用目录"。
 */
interface PublicRecordingStorage {

    /**
     * 将 [openSource] 产出的流写入公共存储，返回成功或失败结果。
     *
     * 实现负责关闭 [openSource] 产出的 [InputStream]。
     */
    fun put(fileName: String, openSource: () -> InputStream): PutResult

    /**
     * 列出公共存储中已归档的录音。
     *
     * 失败时返回空列表。
     */
    fun listAll(): List<PublicRecording>

    companion object {
        // Every entry MediaStoreRecordingStorage inserts gets this MIME type, whatever extension
        // fileName has.
        const val AUDIO_MIME = "audio/mp4"
        const val PUBLIC_DIR_NAME = "MeetingRecorder"
        const val PUBLIC_RECORDINGS_ROOT = "Recordings"

        /**
         * 依 SDK_INT 选实现。
         * API 29+→MediaStoreRecordingStorage；更低版本→LegacyPublicRecordingStorage。
         */
        fun of(context: Context): PublicRecordingStorage =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStoreRecordingStorage(context)
            else LegacyPublicRecordingStorage(context)
    }
}
