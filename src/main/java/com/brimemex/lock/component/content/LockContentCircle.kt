/*
 * Draws the watch screen for one selected lock inside a CircleContainer. The top shows the lock's
 * name and connection state, and the lower part shows a tappable icon button with the lock-state
 * label under it. The caller supplies every color, the icon and the arc state, so the only thing
 * kept across recompositions is the remembered click wrapper. The preview renders a default lock.
 */
package com.brimemex.lock.component.content

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import com.brimemex.lock.R
import com.brimemex.lock.component.AutoSizeText
import com.brimemex.lock.component.CircleContainer
import com.brimemex.lock.component.button.BoxButton
import com.brimemex.lock.theme.BauerGreen
import com.brimemex.shared.model.SerializableLock

/**
 * Decides nothing from the lock's fields itself: colors, icon and animation flag must already
 * match selectedLock, or the screen shows mixed states.
 */
@Composable
fun LockContentCircle(
    selectedLock: SerializableLock,
    animatableLockState: Boolean,
    lockStateColor: Color,
    connectionColor: Color,
    @DrawableRes lockIcon: Int,
    onClick: () -> Unit,
) {
    // The green arc fills the circle while animatableLockState is true.
    CircleContainer(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background),
        lockState = animatableLockState
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Fractional spacer pushes the header down from the top edge and scales with screen
            // size.
            Spacer(modifier = Modifier.fillMaxHeight(.1f))
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Width is capped at 60% so the name has a narrower box than the full circle.
                AutoSizeText(
                    text = selectedLock.name,
                    style = MaterialTheme.typography.title1,
                    modifier = Modifier.fillMaxWidth(.6f)
                )
                // Shows the raw connection string tinted by connectionColor.
                Text(
                    text = selectedLock.connectionState.raw,
                    modifier = Modifier,
                    color = connectionColor,
                    style = MaterialTheme.typography.body1
                )
            }
            // Separates the header from the button group by a quarter of the height available to
            // it.
            Spacer(modifier = Modifier.fillMaxHeight(.25f))
            // Takes the remaining space; the 12.dp gap sits between the button and its label.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Keyed on onClick, so the wrapper keeps the same instance until the caller passes
                // a different onClick.
                val onBoxClick = remember(onClick) { { onClick() } }
                BoxButton(
                    modifier = Modifier.fillMaxSize(.35f),
                    tint = lockStateColor,
                    painter = painterResource(lockIcon),
                    onClick = onBoxClick
                )
                // Uses the theme's default text color, unlike the tinted icon above it.
                Text(
                    text = selectedLock.lockState.raw,
                    style = MaterialTheme.typography.body1
                )
            }
        }
    }
}

/**
 * Uses a default-constructed lock with the arc off and both colors green.
 */
@Composable
fun PreviewLockContentCircle() {
    LockContentCircle(
        selectedLock = SerializableLock(),
        animatableLockState = false,
        lockStateColor = BauerGreen,
        connectionColor = BauerGreen,
        lockIcon = R.drawable.ic_locked,
        onClick = { }
    )
}
