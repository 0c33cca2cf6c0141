package com.aldatia.onceble.core.central

import com.aldatia.onceble.core.gatt.OBGatt
import com.aldatia.onceble.core.peripheral.OBPeripheral

/**
 * Central Manager delegate for handling peripheral connections and disconnections
 */
interface OBPeripheralDelegate {
    /**
     *  Peripheral was disconnected
     **/
    fun peripheralDisconnected(obPeripheral: OBPeripheral<out OBGatt>)

    /**
     * Peripheral has connected
     * */
    fun peripheralConnected(obPeripheral: OBPeripheral<out OBGatt>)

    /**
     * Peripheral timed out
     * */
    fun peripheralDidTimeOut(obPeripheral: OBPeripheral<out OBGatt>)
}
