/*
 * Lock snapshot that can be rebuilt from JSON bytes with Gson and can report its opposite lock
 * state.
 */
package com.brimemex.shared.model

import com.brimemex.shared.enumuration.ConnectionState
import com.brimemex.shared.enumuration.LockState
import com.google.gson.Gson

data class SerializableLock(
    var name: String = "Unknown Lock",
    var id: String? = null,
    var lockState: LockState = LockState.Unknown,
    var connectionState: ConnectionState = ConnectionState.Unknown
) {

    /**
     * Decodes the bytes as UTF-8, parses them into a temporary instance, then copies its four
     * fields over the defaults.
     */
    constructor(bytes: ByteArray) : this() {
        val lock = Gson().fromJson(
            String(bytes), SerializableLock::class.java
        )

        name = lock.name
        id = lock.id
        lockState = lock.lockState
        connectionState = lock.connectionState
    }

    /**
     * Anything other than Locked, including Unknown, toggles to Locked.
     */
    val toggledLockState: LockState
        get() = if (lockState == LockState.Locked) {
            LockState.Unlocked
        } else {
            LockState.Locked
        }

}
