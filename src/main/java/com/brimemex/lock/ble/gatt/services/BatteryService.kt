/*
 * Wraps one battery-level characteristic in a service, forwards each value it reports into a
 * shared flow, and passes notification switching straight to it.
 */
package com.brimemex.lock.ble.gatt.services

import com.brimemex.lock.ble.gatt.characteristics.BatteryLevelCharacteristic
import com.aldatia.onceble.core.gatt.OBService
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class BatteryService(
    private val batteryLevelCharacteristic: BatteryLevelCharacteristic = BatteryLevelCharacteristic()
) : OBService(
    uuid = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"),
    characteristics = arrayOf(
        batteryLevelCharacteristic,
    ),
) {
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * No replay or buffer: emit suspends until current collectors take each value, and values sent
     * while nothing collects are dropped.
     */
    val batteryLevelFlow = MutableSharedFlow<Int>()

    /**
     * Must stay below the scope and flow declarations, since properties initialize in order and
     * the launch needs both.
     */
    init {
        observeCharacteristics()
    }

    private fun observeCharacteristics() {
        scope.launch {
            batteryLevelCharacteristic.batteryLevel.collect {
                batteryLevelFlow.emit(it)
            }
        }
    }

    fun enableNotifications() {
        batteryLevelCharacteristic.enableNotifications()
    }

    fun disableNotifications() {
        batteryLevelCharacteristic.disableNotifications()
    }
}
