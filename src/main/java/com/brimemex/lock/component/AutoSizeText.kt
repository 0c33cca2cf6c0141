package com.brimemex.lock.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Text

/**
 * One line of text that shrinks its font size until it fits the width it is given, instead of
 * wrapping.
 */
@Composable
fun AutoSizeText(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    // Reset to the style's size whenever the text or style changes, so a shorter text can grow
    // back.
    var fontSize by remember(text, style) { mutableStateOf(style.fontSize) }
    // Each overflowing layout shrinks the size by 10% and lays the text out again, stopping once
    // it is at or below 6 sp. Example: 20 sp goes to 18, then 16.2, then 14.58.
    Text(
        text = text,
        modifier = modifier,
        style = style.copy(fontSize = fontSize),
        textAlign = TextAlign.Center,
        maxLines = 1,
        softWrap = false,
        onTextLayout = { if (it.didOverflowWidth && fontSize > 6.sp) fontSize *= 0.9f }
    )
}
