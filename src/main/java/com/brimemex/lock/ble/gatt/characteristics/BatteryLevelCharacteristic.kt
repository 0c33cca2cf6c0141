/*
 * Wraps one GATT characteristic and republishes its raw value as an Int battery level. A coroutine
 * started in init on an IO scope collects the base class's value flow and stores the first byte.
 * The StateFlow reads 50 until the first value arrives, and notifications are switched through
 * setNotificationState.
 */
package com.brimemex.lock.ble.gatt.characteristics

import com.aldatia.onceble.core.peripheral.gattClient.OBCharacteristic

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class BatteryLevelCharacteristic : OBCharacteristic(uuid = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB")) {
    private val scope = CoroutineScope(Dispatchers.IO)

    private val _batteryLevel = MutableStateFlow<Int>(50)
    val batteryLevel: StateFlow<Int> = _batteryLevel

    init {
        observeData()
    }

    fun enableNotifications() {
        setNotificationState(true)
    }

    fun disableNotifications() {
        setNotificationState(false)
    }


    private fun observeData() {
        scope.launch {
            value.collect {
                _batteryLevel.value = it[0].toInt()
            }
        }

    }

}
