package com.brimemex.lock

import com.brimemex.lock.ble.device.BauerDeviceManager

/**
 * Global holder for the device manager; it stays null until something assigns it, so every reader
 * must handle the unset case.
 */
var bauerDeviceManager: BauerDeviceManager? = null
