/*
 * Binds the state request characteristic UUID and exposes stateRequest as a nullable string
 * StateFlow. observeData, called from init, has an empty body, so stateRequest keeps its initial
 * null and nothing is launched on the scope.
 */
package com.brimemex.lock.ble.gatt.characteristics

import com.aldatia.onceble.core.peripheral.gattClient.OBCharacteristic
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/*
* State request

Characteristic UUID
00002002-8186-437B-AEB3-2042C414CF83*/
class StateRequestCharacteristic: OBCharacteristic(UUID.fromString("00002002-8186-437B-AEB3-2042C414CF83")) {

    private val scope = CoroutineScope(Dispatchers.IO)

    private val _stateRequest = MutableStateFlow<String?>(null)
    val stateRequest: StateFlow<String?> = _stateRequest

    init {
        observeData()
    }

    private fun observeData() {
    }
}
