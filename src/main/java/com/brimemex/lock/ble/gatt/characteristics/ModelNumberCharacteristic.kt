/*
 * Decodes the model number characteristic into text. A coroutine started from init on an
 * IO-dispatcher scope collects each emitted byte array, converts it byte by byte to a string and
 * publishes it through the read-only modelNumber StateFlow, which stays null until the first
 * emission.
 */
package com.brimemex.lock.ble.gatt.characteristics

import com.aldatia.onceble.core.peripheral.gattClient.OBCharacteristic
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/*
Model number (string) in ASCI
*/
class ModelNumberCharacteristic: OBCharacteristic(UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB")) {

    private val scope = CoroutineScope(Dispatchers.IO)

    private val _modelNumber = MutableStateFlow<String?>(null)
    val modelNumber: StateFlow<String?> = _modelNumber

    init {
        observeData()
    }

    private fun observeData() {
        scope.launch {
            value.collect {
                // An empty array still publishes an empty string, so null only means that no value
                // has arrived yet.
                var string = ""
                for(i in it.indices) {
                    string += it[i].toChar()
                }
                _modelNumber.value = string
            }
        }
    }
}
