/*
 * Serializable id and name pair; both have defaults, so decoding succeeds when either field is
 * missing.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionGroupInfo(
    val id: Long = 0,
    val name: String = "",
)
