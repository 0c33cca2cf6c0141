/*
 * Wraps one GATT characteristic and republishes its raw bytes as a firmware revision string. A
 * coroutine started in init on an IO scope collects the base class's value flow and turns each
 * byte, in order, into one char. The StateFlow holds null until the first value arrives.
 */
package com.brimemex.lock.ble.gatt.characteristics

import com.aldatia.onceble.core.peripheral.gattClient.OBCharacteristic

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class FirmwareRevisionCharacteristic : OBCharacteristic(uuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB")) {
    private val scope = CoroutineScope(Dispatchers.IO)

    private val _firmwareRevision = MutableStateFlow<String?>(null)
    val firmwareRevision: StateFlow<String?> = _firmwareRevision

    init {
        observeData()
    }

    private fun observeData() {
        scope.launch {
            value.collect {
                var revision = ""
                for (i in 0 until it.size) {
                    revision += it[i].toChar()
                }
                _firmwareRevision.value = revision
            }
        }

    }

}
