/*
 * Holds serializable app-wide pricing, upload, SMS and polling limits with default values, plus a
 * derived byte limit for audio uploads.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class AppConfigData(
    val pointsPer1000Chars: Int = 10,
    val registerGiftPoints: Int = 1000,
    val minChargePoints: Int = 1,
    val asrCharsPerSecond: Int = 4,
    val maxAudioSizeMb: Int = 200,
    val maxAudioDurationMinutes: Int = 480,
    val allowedAudioFormats: List<String> = listOf("m4a", "mp3", "wav", "aac", "caf", "amr", "mp4"),
    val smsCodeTtlSeconds: Int = 300,
    val smsCodeResendIntervalSeconds: Int = 60,
    val pollIntervalSeconds: Int = 5
) {
    /**
     * Converts binary megabytes to bytes, so the default 200 gives 209,715,200. It calls toLong
     * before multiplying so large values don't overflow Int, and it is not serialized because it
     * has no backing field.
     */
    val maxAudioSizeBytes: Long
        get() = maxAudioSizeMb.toLong() * 1024 * 1024
}
