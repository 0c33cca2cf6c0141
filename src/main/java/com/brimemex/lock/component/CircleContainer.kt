/*
 * Draws a progress ring behind arbitrary composable content: a full red ring, with a green arc on
 * top that sweeps clockwise from the top to a full circle when lockState becomes true. It shrinks
 * back when lockState is false. The sweep animates over one second, and both rings use the same
 * stroke thickness.
 */
package com.brimemex.lock.component

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import com.brimemex.lock.theme.BauerGreen
import com.brimemex.lock.theme.BauerRed

@Composable
fun CircleContainer(
    modifier: Modifier = Modifier,
    lockState: Boolean = false,
    thickness: Float = 22f,
    content: @Composable () -> Unit
) {

    // Sweep angle in degrees, 360 when locked and 0 otherwise; flipping lockState mid-animation
    // retargets from the current angle.
    val animLockState by animateFloatAsState(
        targetValue = if (lockState) 360f else 0f,
        animationSpec = tween(
            durationMillis = 1000,
            delayMillis = 0,
            easing = LinearOutSlowInEasing
        )
    )

    // The drawBehind blocks paint in chain order, so green lands over red; padding comes after
    // them, so the rings span the unpadded bounds while content is inset 12 dp.
    Box(
        modifier = modifier
            .drawBehind {
                // The stroke is centred on the arc's path, so half the thickness (11 px by
                // default) extends past the box edge.
                drawArc(
                    color = BauerRed,
                    startAngle = 0f,
                    sweepAngle = -360f,
                    useCenter = false,
                    topLeft = Offset(0f, 0f),
                    size = size,
                    style = Stroke(thickness, cap = StrokeCap.Round)
                )
            }
            .drawBehind {
                val canvasCenter = center
                val canvasSize = size
                // Rotate so the progress arc starts at the top of the circle
                withTransform({
                    // Angle 0 is three o'clock; rotating -90 degrees about the centre moves the
                    // start to twelve o'clock, so a 90-degree sweep fills the top-right quarter.
                    rotate(
                        degrees = -90f,
                        pivot = canvasCenter
                    )
                }) {
                    drawArc(
                        color = BauerGreen,
                        topLeft = Offset(0f, 0f),
                        startAngle = 0f,
                        sweepAngle = animLockState,
                        useCenter = false,
                        style = Stroke(thickness, cap = StrokeCap.Round),
                        size = canvasSize
                    )
                }

            }
            .padding(12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}
