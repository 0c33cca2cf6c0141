/*
 * Wraps one GATT characteristic and republishes its raw bytes as a manufacturer name string. A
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

class ManufacturerNameCharacteristic : OBCharacteristic(uuid = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB")) {
    private val scope = CoroutineScope(Dispatchers.IO)

    private val _manufacturerName = MutableStateFlow<String?>(null)
    val manufacturerName: StateFlow<String?> = _manufacturerName

    init {
        observeData()
    }

    private fun observeData() {
        scope.launch {
            value.collect {
                var name = ""
                for (i in 0 until it.size) {
                    name += it[i].toChar()
                }
                _manufacturerName.value = name
            }
        }

    }

}
