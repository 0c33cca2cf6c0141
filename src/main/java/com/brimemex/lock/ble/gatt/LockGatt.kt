/*
 * Builds the client-role GATT layout for a lock from three services: lock control, battery and
 * device information. Each service is created once and registered with addServices in init, and
 * Lock reaches them through obGatt.
 */
package com.brimemex.lock.ble.gatt

import com.brimemex.lock.ble.gatt.services.BatteryService
import com.brimemex.lock.ble.gatt.services.DeviceInformationService
import com.brimemex.lock.ble.gatt.services.LockControlService
import com.aldatia.onceble.core.gatt.OBGatt
import com.aldatia.onceble.core.gatt.OBGattRole

class LockGatt : OBGatt(role = OBGattRole.client) {
    val lockControlService = LockControlService()
    val batteryService = BatteryService()
    val deviceInformationService = DeviceInformationService()

    init {
        addServices(lockControlService, batteryService, deviceInformationService)
    }
}
