/*
 * Wraps content in Wear MaterialTheme so everything inside uses the shared colour palette and
 * typography.
 */
package com.brimemex.lock.theme

import androidx.compose.runtime.Composable
import androidx.wear.compose.material.MaterialTheme

@Composable
fun BauerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
            colors = wearColorPalette,
            typography = Typography,
            content = content
    )
}
