/*
 * Kinds of Bauer device, each with a raw string label; LOCK is the only kind.
 */
package com.brimemex.lock.ble.device

enum class BauerDeviceType(val raw: String) {
    LOCK("Bauer")
}
