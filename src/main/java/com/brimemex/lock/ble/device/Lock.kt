package com.brimemex.lock.ble.device

/**
 * Top-level flag fixed at true; nothing shown ever changes it.
 */
val otaEnabled: Boolean = true

/**
 * Base address of the firmware server: fw.json and the images are under
 * <firmwareBaseUrl>/bauer_<model>_<hardware revision>/.
 */
var firmwareBaseUrl: String = "https://firmware.example/fw"
