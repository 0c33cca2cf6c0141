/*
 * Exposes a BLE GATT lock-control service built from four characteristics under one fixed service
 * UUID. On construction, two IO-dispatcher coroutines start forwarding non-null values from the
 * state and proximity-mode characteristics into public shared flows, which callers collect. Lock,
 * unlock and proximity commands are fire-and-forget writes. Power-mode reads and writes are
 * suspend calls passed straight to their characteristic.
 */
package com.brimemex.lock.ble.gatt.services

import com.brimemex.lock.ble.gatt.characteristics.LockState
import com.brimemex.lock.ble.gatt.characteristics.PowerModeCharacteristic
import com.brimemex.lock.ble.gatt.characteristics.ProximityModeCharacteristic
import com.brimemex.lock.ble.gatt.characteristics.StateCharacteristic
import com.brimemex.lock.ble.gatt.characteristics.StateRequestCharacteristic
import com.brimemex.lock.model.PowerMode
import com.aldatia.onceble.core.gatt.OBService
import com.aldatia.onceble.core.peripheral.gattClient.OBCharacteristic
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class LockControlService(
    private val stateCharacteristic: StateCharacteristic = StateCharacteristic(),
    private val stateRequestCharacteristic: StateRequestCharacteristic = StateRequestCharacteristic(),
    private val proximityModeCharacteristic: ProximityModeCharacteristic = ProximityModeCharacteristic(),
    private val powerModeCharacteristic: PowerModeCharacteristic = PowerModeCharacteristic(),
) : OBService(
    UUID.fromString("00002000-8186-437B-AEB3-2042C414CF83"),
    arrayOf<OBCharacteristic>(
            stateCharacteristic,
            stateRequestCharacteristic,
            proximityModeCharacteristic,
            powerModeCharacteristic
        )
) {
    /**
     * Both collectors from observeCharacteristics run in this scope, off the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * These flows have no replay and no buffer. A value emitted while nobody collects is lost, and
     * emit suspends the forwarding coroutine until every current collector has taken the value.
     */
    val stateFlow = MutableSharedFlow<LockState>()
    val proximityModeFlow = MutableSharedFlow<String>()

    init {
        observeCharacteristics()
    }

    private fun observeCharacteristics() {
        // Null values from a characteristic are filtered out, so collectors never see a cleared
        // state.
        scope.launch { stateCharacteristic.state.collect { it?.let { stateFlow.emit(it) } } }
        scope.launch { proximityModeCharacteristic.proximityMode.collect { it?.let { proximityModeFlow.emit(it) } } }
    }

    /**
     * Only the state characteristic is toggled here; proximity-mode updates are collected
     * regardless of this call.
     */
    fun enableNotifications() {
        stateCharacteristic.enableNotifications()
    }

    fun disableNotifications() {
        stateCharacteristic.disableNotifications()
    }

    fun sendLockRequest() {
        // 22-byte request with the lock command code (0x0D) at offsets 4 and 6
        val request = byteArrayOf(
            0x00, 0x00, 0x00, 0x00,
            0x0D, 0x00,
            0x0D, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        )
        // write result is ignored
        stateRequestCharacteristic.asyncWrite(request, false) { }
    }

    fun sendUnlockRequest() {
        // 22-byte request with the unlock command code (0x0C) at offsets 4 and 6
        val request = byteArrayOf(
            0x00, 0x00, 0x00, 0x00,
            0x0C, 0x00,
            0x0C, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        )
        // write result is ignored
        stateRequestCharacteristic.asyncWrite(request, false) { }
    }

    fun sendProximity(inRange: Boolean) {
        // The proximity flag is sent as a single byte: 0x01 when in range, 0x00 otherwise. The
        // write result is discarded.
        proximityModeCharacteristic.asyncWrite(if (inRange) byteArrayOf(0x01) else byteArrayOf(0x00), false) { }
    }

    suspend fun getPowerMode() = powerModeCharacteristic.getPowerMode()

    suspend fun setPowerMode(powerMode: PowerMode) {
        powerModeCharacteristic.setPowerMode(powerMode)
    }

    /**
     * Delegates to exists() on the power-mode characteristic.
     */
    fun powerModeSupported() = powerModeCharacteristic.exists()
}
