/*
 * Callback fired when a lock found during discovery is tapped.
 */
package com.brimemex.lock.interfaces

import com.brimemex.lock.ble.device.Lock

interface IAddLockList {

    fun onDiscoveredLockClicked(lock: Lock)

}
