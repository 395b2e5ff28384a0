/*
 * Builds a light Material 3 theme around an account accent colour and draws a round badge with an
 * account's initials. composeColor turns an account's stored colour number into a Compose Color,
 * and the badge fills its circle with that colour.
 */
package com.telvovel.ezmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.ezmail.core.AccountConfig

/**
 * The default account colour. Per-account colour flows through [EzTheme] as its accent.
 */
val EzBlue = Color(0xFF1E3A8A)

/** Compose colour for an account (its stored ARGB colour). */
fun AccountConfig.composeColor(): Color = Color(color.toInt())

/**
 * Wraps content in a MaterialTheme whose primary and secondary roles both take the accent, which
 * defaults to EzBlue.
 */
@Composable
fun EzTheme(
    accent: Color = EzBlue,
    content: @Composable () -> Unit,
) {
    // Only the primary, secondary and primaryContainer roles follow the accent, the container at
    // 14% opacity; onPrimary stays white and the surfaces stay fixed whatever the accent.
    val colors = lightColorScheme(
        primary = accent,
        onPrimary = Color.White,
        primaryContainer = accent.copy(alpha = 0.14f),
        onPrimaryContainer = Color(0xFF111827),
        secondary = accent,
        background = Color.White,
        surface = Color.White,
        surfaceVariant = Color(0xFFF3F4F6),
    )
    MaterialTheme(colorScheme = colors, content = content)
}

/** A small colored bubble with the account initials (the identity marker). */
@Composable
fun AccountDot(config: AccountConfig, size: Dp = 28.dp) {
    Box(
        modifier = Modifier
            .size(size)
            .background(config.composeColor(), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Font size scales with the badge, so the default 28.dp gives 28 × 0.4 = 11.2.sp.
        Text(
            text = config.initials,
            color = Color.White,
            fontSize = (size.value * 0.4f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
