/*
 * Defines fixed colours and builds a Wear Material palette from the purple, teal and red ones for
 * the app theme.
 */
package com.brimemex.lock.theme

import androidx.compose.ui.graphics.Color
import androidx.wear.compose.material.Colors

val Purple200 = Color(0xFFbb86fc)
val Purple500 = Color(0xFF6200ee)
val Purple700 = Color(0xFF3700b3)
val Teal200 = Color(0xFF03dac5)
val Red400 = Color(0xFFcf6679)

/**
 * Channels are given as 0–255 integers, and alpha defaults to fully opaque.
 */
val BauerGreen = Color(0, 217, 108)
val BauerRed = Color(243, 68, 60)

val wearColorPalette: Colors = Colors(
    primary = Purple200,
    primaryVariant = Purple700,
    secondary = Teal200,
    secondaryVariant = Teal200,
    error = Red400,
    onPrimary = Color.Black,
    onSecondary = Color.Black,
    onError = Color.Black
)
