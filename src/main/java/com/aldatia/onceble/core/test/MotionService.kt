/*
 * Defines an OBService under the SERVICE_MOTION UUID with three characteristics,
 * CHARACTERISTIC_ACCELERATION, CHARACTERISTIC_GYROSCOPE and CHARACTERISTIC_QUATERNION, in that
 * order, each given only a UUID.
 */
package com.aldatia.onceble.core.test

import com.aldatia.onceble.core.gatt.OBService
import com.aldatia.onceble.core.peripheral.gattClient.OBCharacteristic

class MotionService: OBService(
    uuid = MobileUUIDs.SERVICE_MOTION.uuid,
    characteristics = arrayOf(
        OBCharacteristic(
            uuid = MobileUUIDs.CHARACTERISTIC_ACCELERATION.uuid
        ),
        OBCharacteristic(
            uuid = MobileUUIDs.CHARACTERISTIC_GYROSCOPE.uuid
        ),
        OBCharacteristic(
            uuid = MobileUUIDs.CHARACTERISTIC_QUATERNION.uuid
        )

    )

) {

}
