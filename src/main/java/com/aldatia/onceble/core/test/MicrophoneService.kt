/*
 * Defines an OBService under the SERVICE_MICROPHONE UUID with a single characteristic,
 * CHARACTERISTIC_AMBIENT_NOISE, given only its UUID.
 */
package com.aldatia.onceble.core.test

import com.aldatia.onceble.core.gatt.OBService
import com.aldatia.onceble.core.peripheral.gattClient.OBCharacteristic

class MicrophoneService: OBService(
    uuid = MobileUUIDs.SERVICE_MICROPHONE.uuid,
    characteristics = arrayOf(
        OBCharacteristic(
            uuid = MobileUUIDs.CHARACTERISTIC_AMBIENT_NOISE.uuid,
            ),

    )

) {

}
