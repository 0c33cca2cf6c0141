/*
 * Common contract for Bauer peripherals: a serial number and a device type.
 */
package com.brimemex.lock.ble.device

interface BauerDevice {
    fun serialNumber(): String
    fun type(): BauerDeviceType
}
