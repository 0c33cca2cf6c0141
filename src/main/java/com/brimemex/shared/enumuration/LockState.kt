/*
 * Lock status whose raw text prompts the opposite action, e.g. Locked reads "Tap to unlock";
 * fromBoolean never yields Unknown.
 */
package com.brimemex.shared.enumuration

enum class LockState (val raw: String) {
    Locked("Tap to unlock"),
    Unlocked("Tap to lock"),
    Unknown("Unknown");

    companion object {
        fun fromBoolean(isLocked: Boolean): LockState {
            return if (isLocked) {
                Locked
            } else {
                Unlocked
            }
        }
    }
}
