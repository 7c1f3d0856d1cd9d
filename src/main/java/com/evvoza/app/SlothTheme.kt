/*
 * The app's look: a dark Material theme from Palette, the green gradient behind the whole window,
 * and the card that the screens group their parts in.
 */
package com.evvoza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

private val SlothColors = darkColorScheme(
    primary = Palette.Green,
    onPrimary = Palette.GreenDeep,
    primaryContainer = Palette.GreenDeep,
    onPrimaryContainer = Palette.Text,
    secondary = Palette.GreenSoft,
    onSecondary = Palette.Text,
    background = Palette.BgMid,
    onBackground = Palette.Text,
    surface = Palette.BgMid,
    onSurface = Palette.Text,
    surfaceVariant = Palette.GreenDeep,
    onSurfaceVariant = Palette.TextDim,
    outline = Palette.GreenSoft,
    error = Palette.Problem,
)

@Composable
fun SlothTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = SlothColors) {
        CompositionLocalProvider(LocalContentColor provides Palette.Text, content = content)
    }
}

/** The gradient behind the whole window; the content keeps clear of the system bars. */
@Composable
fun SlothBackground(content: @Composable () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Palette.BgTop, Palette.BgMid, Palette.BgBottom)))
            .windowInsetsPadding(WindowInsets.systemBars),
    ) {
        content()
    }
}

/** A screen's scrolling column. */
@Composable
internal fun SlothScreen(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), content = content)
}

@Composable
internal fun SlothCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .background(Brush.verticalGradient(listOf(Palette.CardTop, Palette.CardBottom)), RoundedCornerShape(16.dp))
            .padding(16.dp),
        content = content,
    )
}

/** A line in the Problem colour, or nothing when there is no text. */
@Composable
internal fun ProblemText(text: String?) {
    if (text != null) Text(text, color = Palette.Problem)
}
