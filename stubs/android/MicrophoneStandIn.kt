/*
 * Stand-in for the microphone, NOT a real one: a Robolectric shadow of android.media.MediaRecorder
 * (Robolectric's own records settings only). From start() until stop() it writes audio bytes to the
 * output file as the clock (SystemClock.elapsedRealtime, as MediaRecorderEngine reads it) runs, at
 * the encoding bit rate the caller set, after an MP4 "ftyp" header; it writes nothing while paused,
 * and getMaxAmplitude reports a changing level. Used by the tests and AppLauncher (tools/run-app.sh)
 * through @Config(shadows = [MicrophoneStandIn::class]); nothing in src/main knows it.
 */
package com.welderio.meetingrecorder.stubs

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MicrophoneStandIn : ShadowMediaRecorder() {
    private var runningSince: Long? = null
    private var recordedMs = 0L

    @Implementation override fun start() {
        super.start()
        File(outputPath).writeBytes(HEADER)
        runningSince = SystemClock.elapsedRealtime()
    }

    @Implementation fun pause() {
        catchUp()
        runningSince = null
    }

    @Implementation fun resume() {
        runningSince = SystemClock.elapsedRealtime()
    }

    @Implementation override fun stop() {
        catchUp()
        runningSince = null
        super.stop()
    }

    @Implementation fun getMaxAmplitude(): Int {
        catchUp()
        return if (runningSince == null) 0 else (12_000 + 8_000 * sin(recordedMs / 700.0)).toInt()
    }

    /** Appends the bytes the recorded time calls for since the last call. */
    private fun catchUp() {
        val since = runningSince ?: return
        val now = SystemClock.elapsedRealtime()
        recordedMs += now - since
        runningSince = now
        val file = File(outputPath)
        val missing = HEADER.size + recordedMs * audioEncodingBitRate / 8_000 - file.length()
        if (missing > 0) FileOutputStream(file, true).use { out -> out.write(ByteArray(missing.toInt()) { (it * 31).toByte() }) }
    }

    private companion object {
        /** An MP4 file-type box (brand M4A), as an AAC/MPEG-4 recording starts. */
        val HEADER = byteArrayOf(0, 0, 0, 24) + "ftypM4A ".toByteArray() + byteArrayOf(0, 0, 0, 0) + "M4A isom".toByteArray()
    }
}
