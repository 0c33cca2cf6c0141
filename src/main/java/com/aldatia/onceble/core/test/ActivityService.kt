/*
 * Builds an OBService under the SERVICE_ACTIVITY UUID with one characteristic,
 * CHARACTERISTIC_CURRENT_ACTIVITY, given only its UUID.
 */
package com.aldatia.onceble.core.test

import com.aldatia.onceble.core.gatt.OBService
import com.aldatia.onceble.core.peripheral.gattClient.OBCharacteristic

class ActivityService: OBService(
    uuid = MobileUUIDs.SERVICE_ACTIVITY.uuid,
    characteristics = arrayOf(
        OBCharacteristic(
            uuid = MobileUUIDs.CHARACTERISTIC_CURRENT_ACTIVITY.uuid
        )
    )
) {

}
