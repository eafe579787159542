/*
 * Turns a microphone level into 32 bar heights in dp, each from 8 to 40, by scaling a fixed
 * per-index shape with the clamped level.
 */
package com.welderio.meetingrecorder.core.design

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * Maps the incoming microphone level onto a 32-bar spectrum profile.
 */
object WaveformGeometry {
    const val BAR_COUNT: Int = 32
    const val MIN_BAR_HEIGHT_DP: Float = 8f
    const val MAX_BAR_HEIGHT_DP: Float = 40f

    fun barHeights(level: Float, isActive: Boolean): List<Float> =
        List(BAR_COUNT) { barHeight(it, level, isActive) }

    fun barHeight(index: Int, level: Float, isActive: Boolean): Float {
        if (!isActive) return MIN_BAR_HEIGHT_DP
        val clampedLevel = level.coerceIn(0f, 1f)
        // Gives each bar a fixed factor in 0.45..1.0, so index 0 at level 1 is 8 + 0.45 × 32 =
        // 22.4 dp.
        val spectrum = 0.45 + (abs(sin(index * 0.62) * cos(index * 0.21)) * 0.55)
        // The 0.6 power lifts quiet input, so level 0.5 gives about 0.66.
        val growth = clampedLevel.toDouble().pow(0.6)
        return (MIN_BAR_HEIGHT_DP + (growth * spectrum * (MAX_BAR_HEIGHT_DP - MIN_BAR_HEIGHT_DP)).toFloat())
            .coerceAtMost(MAX_BAR_HEIGHT_DP)
    }
}
