/*
 * Immutable snapshot of the profile screen: user and membership data, the nickname edit draft with
 * editing and saving flags, and error and info messages.
 */
package com.welderio.meetingrecorder.feature.profile

import com.welderio.meetingrecorder.core.models.MeData
import com.welderio.meetingrecorder.core.models.MembershipData

data class ProfileUiState(
    val me: MeData? = null,
    val membership: MembershipData? = null,
    val editing: Boolean = false,
    val draftNickname: String = "",
    val saving: Boolean = false,
    val errorText: String? = null,
    val infoText: String? = null,
)
