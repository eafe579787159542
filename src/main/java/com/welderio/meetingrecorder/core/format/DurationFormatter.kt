package com.welderio.meetingrecorder.core.format

import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/** 时间与时长的展示文案。 */
object DurationFormatter {
    private val localPattern = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** ISO-8601 时间转为本地 `yyyy-MM-dd HH:mm`；空值为「—」，无法解析时原样返回。 */
    fun localDateTime(iso: String?): String {
        if (iso.isNullOrBlank()) return "—"
        return runCatching {
            OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(localPattern)
        }.getOrDefault(iso)
    }

    /** 口语化时长，如「1小时2分3秒」「2分5秒」「45秒」。 */
    fun spoken(ms: Long): String {
        val total = ms.coerceAtLeast(0) / 1000
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return when {
            h > 0 -> "${h}小时${m}分${s}秒"
            m > 0 -> "${m}分${s}秒"
            else -> "${s}秒"
        }
    }

    /** 新录音的默认标题，如「会议录音 2024-05-01 14:30」。 */
    fun defaultRecordingTitle(epochMs: Long): String =
        "会议录音 " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(epochMs))

    /** 已录时长与单次上限，如「12:05 / 最长 120 分钟」。 */
    fun limitSubtitle(elapsedMs: Long, maxMinutes: Int): String = "${clock(elapsedMs)} / 最长 $maxMinutes 分钟"

    private fun clock(ms: Long): String {
        val total = ms.coerceAtLeast(0) / 1000
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }
}
