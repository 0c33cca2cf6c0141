/*
 * Callbacks a lock list raises for a row tap, unlock or settings.
 */
package com.brimemex.lock.interfaces

import com.brimemex.lock.ble.device.Lock

interface ILockList {

    fun onLockClicked(lock: Lock)

    fun onUnlockClicked(lock: Lock)

    fun onSettingsClicked(lock: Lock)
}
