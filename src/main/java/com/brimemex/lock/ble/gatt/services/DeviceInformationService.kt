/*
 * Groups four text characteristics under one service. The getters each suspend on a single read of
 * their characteristic and turn the returned bytes into a string, one char per byte, with no
 * charset decoding.
 */
package com.brimemex.lock.ble.gatt.services

import com.brimemex.lock.ble.gatt.characteristics.FirmwareRevisionCharacteristic
import com.brimemex.lock.ble.gatt.characteristics.HardwareRevisionCharacteristic
import com.brimemex.lock.ble.gatt.characteristics.ManufacturerNameCharacteristic
import com.brimemex.lock.ble.gatt.characteristics.ModelNumberCharacteristic
import com.aldatia.onceble.core.gatt.OBService
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Default arguments let callers build the service with no parameters or pass their own
 * characteristic instances, which are then the ones registered and read.
 */
class DeviceInformationService(
    private val modelNumberCharacteristic: ModelNumberCharacteristic = ModelNumberCharacteristic(),
    private val manufacturerNameCharacteristic: ManufacturerNameCharacteristic = ManufacturerNameCharacteristic(),
    private val firmwareRevisionCharacteristic: FirmwareRevisionCharacteristic = FirmwareRevisionCharacteristic(),
    private val hardwareRevisionCharacteristic: HardwareRevisionCharacteristic = HardwareRevisionCharacteristic(),
) : OBService(
    uuid = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB"),
    characteristics = arrayOf(
        modelNumberCharacteristic,
        manufacturerNameCharacteristic,
        firmwareRevisionCharacteristic,
        hardwareRevisionCharacteristic,
    ),
) {
    private val scope = CoroutineScope(Dispatchers.IO)

    val modelNumberFlow = MutableSharedFlow<String>()
    val manufacturerNameFlow = MutableSharedFlow<String>()
    val firmwareRevisionFlow = MutableSharedFlow<String>()
    val hardwareRevisionFlow = MutableSharedFlow<String>()

    init {
        observeCharacteristics()
    }

    /**
     * Suspends until syncRead returns; e.g. bytes 0x31 0x2E 0x32 fold to "1.2", and an empty read
     * gives an empty string.
     */
    suspend fun getFirmwareRevision(): String {
        val bytes = firmwareRevisionCharacteristic.syncRead()

        // Each step appends one char, so the string has exactly as many chars as bytes were read.
        return bytes.fold("") { acc, byte -> acc + byte.toChar() }
    }

    /**
     * Same read-then-fold as getFirmwareRevision, on the hardware revision characteristic.
     */
    suspend fun getHardwareRevision(): String {
        val bytes = hardwareRevisionCharacteristic.syncRead()

        return bytes.fold("") { acc, byte -> acc + byte.toChar() }
    }

    /**
     * Same read-then-fold as getFirmwareRevision, on the model number characteristic.
     */
    suspend fun getModel(): String {
        val bytes = modelNumberCharacteristic.syncRead()

        return bytes.fold("") { acc, byte -> acc + byte.toChar() }
    }

    private fun observeCharacteristics() {
    }

    fun enableNotifications() {
    }

    fun disableNotifications() {
    }
}
