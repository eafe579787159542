/*
 * Serializable record describing one file; only kind and fileName must be given.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

/**
 * When decoding, fields missing from the input take their defaults: null, or zero for sizeBytes.
 */
@Serializable
data class FileMeta(
    val kind: String,
    val fileName: String,
    val mimeType: String? = null,
    val sizeBytes: Long = 0L,
    val sha256: String? = null,
    val previewUrl: String? = null,
    val downloadUrl: String? = null
)
