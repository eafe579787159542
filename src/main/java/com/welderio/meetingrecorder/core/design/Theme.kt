/*
 * Supplies the app's Material 3 theme and a lookup from status strings to colors.
 * MeetingRecorderTheme picks the dark or light scheme from the system dark-mode setting and pairs
 * it with a shared typography. statusColor checks the same setting, and for failed or cancelled
 * statuses it reads the error color from the scheme the theme installed, so it should be called
 * inside MeetingRecorderTheme.
 */
package com.welderio.meetingrecorder.core.design

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles not listed here keep the lightColorScheme defaults, and surface is a literal white rather
 * than a token.
 */
private val LightScheme = lightColorScheme(
    primary = AppTokens.primaryLight,
    onPrimary = Color.White,
    secondary = AppTokens.tealLight,
    background = AppTokens.bgLight,
    surface = Color(0xFFFFFFFF),
    error = AppTokens.errorLight,
    outline = AppTokens.borderControlLight,
)

/**
 * Here onPrimary and surface are literal colors, while the other roles come from AppTokens.
 */
private val DarkScheme = darkColorScheme(
    primary = AppTokens.primaryDark,
    onPrimary = Color(0xFF3A2600),
    secondary = AppTokens.tealDark,
    background = AppTokens.bgDark,
    surface = Color(0xFF26241F),
    error = AppTokens.errorDark,
    outline = AppTokens.borderControlDark,
)

/**
 * Only these five styles are set; every other Typography slot keeps the Material default.
 */
private val AppTypography = Typography(
    titleLarge = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
    ),
    titleMedium = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    ),
    bodyLarge = TextStyle(fontSize = 16.sp),
    bodyMedium = TextStyle(fontSize = 14.sp),
    labelSmall = TextStyle(fontSize = 12.sp),
)

@Composable
fun MeetingRecorderTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkScheme else LightScheme,
        typography = AppTypography,
        content = content,
    )
}

/**
 * Matches exact strings only, so any other or differently cased status gets the same warning color
 * as awaiting_confirm.
 */
@Composable
fun statusColor(status: String): Color = when (status) {
    "submitted", "succeeded" -> if (isSystemInDarkTheme()) AppTokens.tealDark else AppTokens.success
    "failed", "cancelled" -> MaterialTheme.colorScheme.error
    "awaiting_confirm" -> if (isSystemInDarkTheme()) AppTokens.warningDark else AppTokens.warningLight
    else -> if (isSystemInDarkTheme()) AppTokens.warningDark else AppTokens.warningLight
}
