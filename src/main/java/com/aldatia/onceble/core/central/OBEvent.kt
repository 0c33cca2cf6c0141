/*
 * Models the event kinds, each carrying an optional callback whose parameters match what that kind
 * reports. Peripheral events pass the peripheral, the two discovery events also pass advertisement
 * data, and BleReady passes nothing.
 */
package com.aldatia.onceble.core.central

import com.aldatia.onceble.core.gatt.OBGatt
import com.aldatia.onceble.core.peripheral.OBAdvertisementData
import com.aldatia.onceble.core.peripheral.OBPeripheral

sealed class OBEvent {

    class ConnectedPeripheral(
        val handler: ((OBPeripheral<out OBGatt>) -> Unit)? = null
    ) : OBEvent()

    class FailedToConnectPeripheral(
        val handler: ((OBPeripheral<out OBGatt>) -> Unit)? = null
    ) : OBEvent()

    class DisconnectedPeripheral(
        val handler: ((OBPeripheral<out OBGatt>) -> Unit)? = null
    ) : OBEvent()

    class DiscoveredPeripheral(
        val handler: ((OBPeripheral<out OBGatt>, OBAdvertisementData) -> Unit)? = null
    ) : OBEvent()

    class BleReady(
        val handler: (() -> Unit)? = null
    ) : OBEvent()

    class DiscoveredRegisteredType(
        val handler: ((Any, OBAdvertisementData) -> Unit)? = null
    ) : OBEvent()

    class PeripheralDidTimeOut(
        val handler: ((OBPeripheral<out OBGatt>) -> Unit)? = null
    ) : OBEvent()

    companion object {
        /**
         * Gives each kind a fixed integer from 0 to 6, so two instances of one kind with different
         * handlers share a value. The when is exhaustive over the sealed class, so a new subclass
         * will not compile until it gets a number here.
         */
        fun raw(event: OBEvent): Int {
            return when (event) {
                is ConnectedPeripheral -> 0
                is FailedToConnectPeripheral -> 1
                is DisconnectedPeripheral -> 2
                is DiscoveredPeripheral -> 3
                is BleReady -> 4
                is DiscoveredRegisteredType -> 5
                is PeripheralDidTimeOut -> 6
            }
        }
    }
}
