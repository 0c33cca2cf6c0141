package com.aldatia.onceble.core.gatt

import com.aldatia.onceble.core.peripheral.gattClient.OBCharacteristic
import java.util.UUID

/**
 * A GATT service and its characteristics, keyed by UUID in declaration order.
 */
open class OBService(val uuid: UUID, characteristics: Array<out OBCharacteristic>) {
    /**
     * A later characteristic with a duplicate UUID replaces the earlier one.
     */
    val characteristics: Map<UUID, OBCharacteristic> = characteristics.associateBy { it.uuid }
}
