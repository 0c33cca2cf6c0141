/*
 * Defines an OBService under the SERVICE_PEDOMETER UUID with one characteristic,
 * CHARACTERISTIC_STEP_COUNT, given only its UUID.
 */
package com.aldatia.onceble.core.test

import com.aldatia.onceble.core.gatt.OBService
import com.aldatia.onceble.core.peripheral.gattClient.OBCharacteristic

class PedometerService: OBService(
    uuid = MobileUUIDs.SERVICE_PEDOMETER.uuid,
    characteristics = arrayOf(
        OBCharacteristic(
            uuid = MobileUUIDs.CHARACTERISTIC_STEP_COUNT.uuid
        )
    )
) {

}
