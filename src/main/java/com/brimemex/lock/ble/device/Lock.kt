package com.brimemex.lock.ble.device

/**
 * Top-level flag fixed at true; nothing shown ever changes it.
 */
val otaEnabled: Boolean = true
