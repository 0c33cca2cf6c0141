/*
 * Draws a square icon that can be tapped, shows an unbounded ripple when pressed and calls onClick
 * on each click.
 */
package com.brimemex.lock.component.button

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.wear.compose.material.Icon

/**
 * The caller's modifier comes first in the chain, so its size limits set the side length before
 * aspectRatio(1f) makes the height equal the width.
 */
@Composable
fun BoxButton(modifier: Modifier, tint: Color, painter: Painter, onClick: () -> Unit) {
    // remember keeps one interaction source across recompositions, so press state reaches the same
    // ripple each time.
    val interactionSource = remember { MutableInteractionSource() }
    // An unbounded ripple is drawn as a circle that can spread past the box edges.
    @Suppress("DEPRECATION_ERROR")
    val indication = rememberRipple(
        bounded = false
    )

    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clickable(interactionSource = interactionSource, indication = indication) { onClick() },
        contentAlignment = Alignment.TopStart
    ) {
        // The icon fills the whole square and is recolored with tint, and every instance gets the
        // same content description.
        Icon(
            painter = painter,
            contentDescription = "Box Button",
            modifier = Modifier.fillMaxSize(),
            tint = tint
        )
    }
}
