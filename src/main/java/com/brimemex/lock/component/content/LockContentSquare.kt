/*
 * Draws a lock screen for a watch. The lock's name and connection status sit at the top, and below
 * them is a round, tappable button that shows a tinted icon and the lock-state text.
 * LockContentSquare reads only name, connectionState.raw and lockState.raw from the lock. The
 * caller supplies the colours, the icon resource, the animation flag and the click callback.
 * BoxedIcon keeps the icon square inside the button, and the preview renders a default lock with
 * fixed values.
 */
package com.brimemex.lock.component.content

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import com.brimemex.lock.R
import com.brimemex.lock.component.AutoSizeText
import com.brimemex.lock.component.CircleContainer
import com.brimemex.lock.theme.BauerGreen
import com.brimemex.shared.model.SerializableLock

/**
 * Keeps no state of its own, so a tap only calls onClick. The display changes only when the caller
 * recomposes it with new arguments.
 */
@Composable
fun LockContentSquare(
    selectedLock: SerializableLock,
    animatableLockState: Boolean,
    lockStateColor: Color,
    connectionColor: Color,
    @DrawableRes lockIcon: Int,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Takes a tenth of the available height as a top gap, so on a 200dp-tall screen this is
        // 20dp.
        Spacer(modifier = Modifier.fillMaxHeight(0.1f))
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The name is held to 60% of the width, for example 120dp on a 200dp screen.
            // AutoSizeText then fits the text within that width.
            AutoSizeText(
                text = selectedLock.name,
                style = MaterialTheme.typography.title1,
                modifier = Modifier.fillMaxWidth(0.6f),
            )
            Text(
                text = selectedLock.connectionState.raw,
                color = connectionColor,
                style = MaterialTheme.typography.body1
            )
        }

        Spacer(modifier = Modifier.fillMaxHeight(0.1f))

        // Fills the remaining space and centres the button horizontally. Top alignment keeps the
        // button directly under the spacer.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // The remembered interaction source survives recomposition, so press state is not
            // lost. The unbounded ripple spreads past the 100dp square instead of being clipped to
            // it.
            CircleContainer(
                Modifier.width(100.dp).height(100.dp).clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = @Suppress("DEPRECATION_ERROR") rememberRipple(bounded = false),
                    onClick = onClick,
                ),
                animatableLockState, 12f
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // Sized to 35% of the 100dp button, giving a 35dp icon above the state text.
                    BoxedIcon(
                        modifier = Modifier.fillMaxSize(0.35f),
                        tint = lockStateColor,
                        painter = painterResource(lockIcon)
                    )
                    Text(
                        text = selectedLock.lockState.raw,
                        style = MaterialTheme.typography.body1
                    )
                }
            }
        }
    }
}

@Composable
fun BoxedIcon(modifier: Modifier = Modifier, tint: Color, painter: Painter) {
    // aspectRatio(1f) is chained after the caller's modifier, so the box stays square even when
    // the caller sets only one dimension.
    Box(
        modifier = modifier.aspectRatio(1f),
        contentAlignment = Alignment.TopStart
    ) {
        // Fills the square box. The fixed contentDescription is what accessibility services read
        // for this icon.
        Icon(
            painter = painter,
            contentDescription = "Box Icon",
            modifier = Modifier.fillMaxSize(),
            tint = tint
        )
    }
}

@Preview(
    showBackground = true, showSystemUi = true
)
@Composable
fun PreviewLockContentSquare() {
    // Uses a default-constructed lock with the same green for both state and connection, which
    // makes the layout visible without real device data.
    LockContentSquare(
        selectedLock = SerializableLock(),
        animatableLockState = true,
        lockStateColor = BauerGreen,
        connectionColor = BauerGreen,
        lockIcon = R.drawable.ic_locked,
        onClick = { }
    )
}
