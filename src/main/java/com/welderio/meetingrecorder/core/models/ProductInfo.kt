/*
 * Serializable product record pairing a price with points.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

/**
 * Only duration is nullable; absent fields take defaults.
 */
@Serializable
data class ProductInfo(
    val productId: String = "",
    val level: String = "",
    val priceCny: Int = 0,
    val points: Int = 0,
    val name: String = "",
    val duration: String? = null
)
