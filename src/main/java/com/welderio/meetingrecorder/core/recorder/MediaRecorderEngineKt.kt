@file:JvmName("MediaRecorderEngineKt")

package com.welderio.meetingrecorder.core.recorder

/**
 * Clamps to 0..32767, so 16384 gives about 0.5 and negative input gives 0.
 */
fun normalizeAmplitude(raw: Int): Float = (raw.coerceIn(0, 32767)) / 32767f
