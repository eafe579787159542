/*
 * Serializable membership record whose defaults fill absent keys on decoding, leaving status
 * active unless given.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class VipInfo(
    val level: String = "",
    val status: String = "active",
    val expiresAt: String? = null,
    val source: String? = null
)
