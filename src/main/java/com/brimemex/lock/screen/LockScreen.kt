/*
 * Renders the selected lock by copying each value emitted by the view model's selectedLock
 * LiveData into local Compose state, which then feeds a round or a square content layout. A single
 * observer derives the lock and connection colors, the icon and the animation flag from each
 * emitted lock, so these values always change together. Taps in either layout only call
 * toggleLockState, and the screen changes only when the view model emits a new lock. The context
 * must be a LifecycleOwner, or the cast below throws.
 */
package com.brimemex.lock.screen

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.brimemex.lock.R
import com.brimemex.lock.component.content.LockContentCircle
import com.brimemex.lock.component.content.LockContentSquare
import com.brimemex.lock.theme.BauerGreen
import com.brimemex.lock.theme.BauerRed
import com.brimemex.lock.viewmodel.LockViewModel
import com.brimemex.shared.enumuration.ConnectionState
import com.brimemex.shared.enumuration.LockState
import com.brimemex.shared.model.SerializableLock

@Composable
fun LockScreen(
    lockViewModel: LockViewModel,
    isScreenRound: Boolean
) {
    val context: Context = LocalContext.current
    // Until the first emission, the screen shows a default SerializableLock with red indicators
    // and the unlocked icon.
    val selectedLock: MutableState<SerializableLock> = remember { mutableStateOf(
        SerializableLock()
    ) }
    val lockState: MutableState<LockState> = remember { mutableStateOf(LockState.Unknown) }
    val connectionState: MutableState<ConnectionState> = remember { mutableStateOf(ConnectionState.Unknown) }
    // Both colors start red, matching the Unknown states above.
    val lockStateColor: MutableState<Color> = remember { mutableStateOf(BauerRed) }
    val connectionColor: MutableState<Color> = remember { mutableStateOf(BauerRed) }
    val currentLockIcon: MutableState<Int> = remember { mutableStateOf(R.drawable.ic_unlocked) }
    val animatableLockState: MutableState<Boolean> = remember { mutableStateOf(false) }

    // The hosting activity is used as lifecycle owner for the selected-lock updates
    (context as LifecycleOwner).apply {
        // One observer while the screen is shown: recompositions keep it, and it is removed when
        // the screen leaves the composition.
        DisposableEffect(lockViewModel, this) {
            val observer = Observer { lock: SerializableLock ->
                selectedLock.value = lock
                // For example, a lock that is Locked and Connected gives green for both colors,
                // the locked icon and an animation flag of true; any other state, including
                // Unknown, falls back to red and the unlocked icon.
                lockState.value = selectedLock.value.lockState
                connectionState.value = selectedLock.value.connectionState
                lockStateColor.value = if (lockState.value == LockState.Locked) BauerGreen else BauerRed
                connectionColor.value = if (connectionState.value == ConnectionState.Connected) BauerGreen else BauerRed
                currentLockIcon.value = if (lockState.value == LockState.Locked) R.drawable.ic_locked else R.drawable.ic_unlocked
                animatableLockState.value = (lockState.value == LockState.Locked)
            }
            // LiveData hands its current value to a newly active observer, so a lock that is
            // already selected appears as soon as the observer is attached.
            lockViewModel.selectedLock.observe(this@apply, observer)
            onDispose { lockViewModel.selectedLock.removeObserver(observer) }
        }
    }

    // The round and square layouts receive identical arguments and differ only in their shape.
    if (isScreenRound) {
        LockContentCircle(
            selectedLock = selectedLock.value,
            animatableLockState = animatableLockState.value,
            lockStateColor = lockStateColor.value,
            connectionColor = connectionColor.value,
            lockIcon = currentLockIcon.value,
            onClick = {
                lockViewModel.toggleLockState()
            }
        )
    } else {
        LockContentSquare(
            selectedLock = selectedLock.value,
            animatableLockState = animatableLockState.value,
            lockStateColor = lockStateColor.value,
            connectionColor = connectionColor.value,
            lockIcon = currentLockIcon.value,
            onClick = {
                lockViewModel.toggleLockState()
            }
        )
    }
}
