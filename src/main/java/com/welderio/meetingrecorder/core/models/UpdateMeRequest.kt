/*
 * Serializable request body holding one optional nickname, which is null unless set.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMeRequest(
    val nickname: String? = null
)
