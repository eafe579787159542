package com.welderio.meetingrecorder.core.archive

/**
 * 公共存储纯件——无 Android 依赖，可在 JVM 下测。
 */
object PublicStorageLogic {

    /**
     * 在 [existing] 已有名集合上为 [requested] 消歧文件名，返回最终名。
     *
     * 规则：若 requested 无冲突则原样返回；否则在最后一个 '.' 前插
     *   `-N`（N 自 1 递增）直到无冲突。'.' 在首位或无扩展名自然降级：
     *   - "meeting.m4a" 冲突 → "meeting-1.m4a"
     *   - "note" 冲突 → "note-1"
     */
    fun uniqueNameIn(existing: Set<String>, requested: String): String {
        if (requested !in existing) return requested
        val dot = requested.lastIndexOf('.')
        // dot > 0 treats a leading dot as having no extension, so ".env" becomes ".env-1".
        val base = if (dot > 0) requested.substring(0, dot) else requested
        val ext = if (dot > 0) requested.substring(dot) else ""
        var n = 1
        // This always ends, because a finite set can block at most existing.size candidates.
        while (true) {
            val candidate = "$base-$n$ext"
            if (candidate !in existing) return candidate
            n++
        }
    }
}
