/*
 * Serializable pairing of the user's data with their points information.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class MeData(
    val user: UserData,
    val points: PointsInfo,
)
