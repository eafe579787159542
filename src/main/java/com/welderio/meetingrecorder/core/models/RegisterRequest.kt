/*
 * Registration payload for kotlinx serialization; only nickname is optional and defaults to null.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val phone: String,
    val code: String,
    val password: String,
    val nickname: String? = null
)
