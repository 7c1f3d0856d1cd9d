/*
 * Holds fixed ARGB colours for a green Compose theme: accent shades, background and card tones
 * from top to bottom, and text tones, including a reddish one for problems.
 */
package com.evvoza.app

import androidx.compose.ui.graphics.Color

/** Зелёная палитра. */
object Palette {
    val Green = Color(0xFF4CE85A)
    val GreenSoft = Color(0xFF2FA83B)
    val GreenDeep = Color(0xFF14361A)

    val BgTop = Color(0xFF152818)        // тёмный зелёный фон
    val BgMid = Color(0xFF0C160E)
    val BgBottom = Color(0xFF070C08)
    val CardTop = Color(0xF2192319)      // карточки, чуть просвечивают
    val CardBottom = Color(0xF20E150F)

    val Text = Color(0xFFEAF4EA)
    val TextDim = Color(0xFFA9BBAA)
    val Problem = Color(0xFFFF8A80)
}
