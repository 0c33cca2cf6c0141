/*
 * Maps a one-byte power mode characteristic to the PowerMode enum by ordinal. Emissions are
 * collected from init on an IO-dispatcher scope and published through powerMode, while
 * getPowerMode and setPowerMode do a direct read or write; both directions use the same ordinal
 * encoding.
 */
package com.brimemex.lock.ble.gatt.characteristics

import com.brimemex.lock.model.PowerMode
import com.aldatia.onceble.core.peripheral.gattClient.OBCharacteristic
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/*
Power mode (uint8)

Characteristic UUID
00002004-8186-437B-AEB3-2042C414CF83
*/
class PowerModeCharacteristic: OBCharacteristic(UUID.fromString("00002004-8186-437B-AEB3-2042C414CF83")) {

    private val scope = CoroutineScope(Dispatchers.IO)

    private val _powerMode = MutableStateFlow<PowerMode?>(null)
    val powerMode: StateFlow<PowerMode?> = _powerMode

    init {
        observeData()
    }

    private fun observeData() {
        scope.launch {
            value.collect {
                // Payloads that cannot be decoded are dropped, so powerMode keeps its last valid
                // mode instead of turning null.
                powerModeFromBytes(it)?.let { mode ->
                    _powerMode.value = mode
                }
            }
        }
    }

    fun enableNotifications() {
        setIndicationState(true)
    }

    fun disableNotifications() {
        setIndicationState(false)
    }

    // First byte is the PowerMode ordinal; null when out of range
    private fun powerModeFromBytes(bytes: ByteArray): PowerMode? {
        val byte = bytes.firstOrNull() ?: return null
        // Byte is signed, so raw values 128 to 255 arrive negative and fail the lower bound; if
        // PowerMode had three values, byte 2 would map to values()[2] and byte 3 would give null.
        return if(byte >= 0 && byte < PowerMode.values().size) {
            PowerMode.values()[byte.toInt()]
        }
        else {
            null
        }
    }

    suspend fun getPowerMode(): PowerMode {
        // Unlike the observed flow, an empty or out-of-range read falls back to NORMAL here rather
        // than null.
        return powerModeFromBytes(syncRead()) ?: PowerMode.NORMAL
    }

    suspend fun setPowerMode(powerMode: PowerMode) {
        syncWrite(byteArrayOf(powerMode.ordinal.toByte()), false)
    }
}
