package com.welderio.meetingrecorder.core.design

import androidx.compose.ui.graphics.Color

/** 应用颜色令牌（浅色 / 深色）。 */
object AppTokens {
    val primaryLight = Color(0xFFB86E00)
    val tealLight = Color(0xFF00796B)
    val bgLight = Color(0xFFFAF7F2)
    val errorLight = Color(0xFFC62828)
    val borderControlLight = Color(0xFF8D8478)
    val primaryDark = Color(0xFFFFB951)
    val tealDark = Color(0xFF4DB6AC)
    val bgDark = Color(0xFF1B1A17)
    val errorDark = Color(0xFFFF8A80)
    val borderControlDark = Color(0xFF9C9489)
    val success = Color(0xFF2E7D32)
    val warningLight = Color(0xFFB26A00)
    val warningDark = Color(0xFFFFCC80)
}
