/*
 * Defines an OBService under the SERVICE_ENVIRONMENTAL UUID with three characteristics,
 * CHARACTERISTIC_TEMPERATURE, CHARACTERISTIC_HUMIDITY and CHARACTERISTIC_AMBIENT_LIGHT, each given
 * only a UUID.
 */
package com.aldatia.onceble.core.test

import com.aldatia.onceble.core.gatt.OBService
import com.aldatia.onceble.core.peripheral.gattClient.OBCharacteristic

/**
 * The class adds no members; everything it carries goes to the OBService constructor.
 */
class EnvironmentalService: OBService(
    uuid = MobileUUIDs.SERVICE_ENVIRONMENTAL.uuid,
    characteristics = arrayOf(
        OBCharacteristic(
            uuid = MobileUUIDs.CHARACTERISTIC_TEMPERATURE.uuid,
            ),
        OBCharacteristic(
            uuid = MobileUUIDs.CHARACTERISTIC_HUMIDITY.uuid,
        ),
        OBCharacteristic(
            uuid = MobileUUIDs.CHARACTERISTIC_AMBIENT_LIGHT.uuid,
        )

    )

) {

}
