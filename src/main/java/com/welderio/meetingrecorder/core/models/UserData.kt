/*
 * Serializable user record: id, phone and nickname must always be supplied, while the other fields
 * fall back to their defaults when absent from decoded input.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class UserData(
    val id: Long,
    val phone: String,
    val nickname: String,
    val avatarUrl: String? = null,
    val status: String = "active",
    val pointsBalance: Int = 0,
    val pointsDebt: Int = 0,
    val taskCount: Int = 0,
    val createdAt: String? = null
)
