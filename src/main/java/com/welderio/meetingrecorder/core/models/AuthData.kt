/*
 * Serializable token and user pair; the lifetime defaults to seven days, counted in seconds.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthData(
    val token: String,
    val expiresInSeconds: Long = 7 * 24 * 3600,
    val user: UserData,
)
