/*
 * Serializable pair of phone and scene strings; neither has a default, so decoding fails when
 * either is missing.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class SmsSendRequest(
    val phone: String,
    val scene: String
)
