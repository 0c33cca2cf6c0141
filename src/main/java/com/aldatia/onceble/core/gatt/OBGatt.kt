/*
 * Keeps the services of one GATT layout by UUID and, in the server role, publishes them on the
 * phone's GATT server and answers remote requests. addServices records the services. For a server
 * it also turns each service into a primary platform service whose characteristics allow read,
 * write and notify and carry a client configuration descriptor. The converted services wait in
 * pendingServices; one is handed to the server, and each onServiceAdded callback hands over the
 * next. Remote writes are stored on the platform characteristic and passed to the matching
 * OBCharacteristic, and remote reads are answered from that stored value.
 */
package com.aldatia.onceble.core.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import java.util.UUID

/**
 * UUID of the standard Client Characteristic Configuration descriptor, which remote clients write
 * to turn notifications or indications on.
 */
private val CLIENT_CONFIGURATION_DESCRIPTOR: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * The services of one GATT layout, keyed by UUID. In the client role they describe a remote
 * device and are bound by the peripheral on discovery; in the server role they are hosted on the
 * phone's own GATT server, which needs the context.
 */
open class OBGatt(val role: OBGattRole, val context: Context? = null) {
    // Insertion order is kept; adding a service whose UUID is already present replaces the entry
    // in its old position.
    val services = LinkedHashMap<UUID, OBService>()

    private var server: BluetoothGattServer? = null
    private val pendingServices = ArrayDeque<BluetoothGattService>()

    fun addServices(vararg services: OBService) {
        services.forEach { this.services[it.uuid] = it }
        if (role == OBGattRole.server) host(services)
    }

    // Searches services in insertion order and returns null when none has the UUID; if two
    // services share a characteristic UUID, the first one wins.
    internal fun characteristic(uuid: UUID) =
        services.values.firstNotNullOfOrNull { it.characteristics[uuid] }

    private fun host(services: Array<out OBService>) {
        // Without a context or a Bluetooth service, nothing is hosted and the services stay only
        // in the map.
        val manager = context?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager? ?: return
        services.forEach { service ->
            pendingServices.addLast(BluetoothGattService(service.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                service.characteristics.keys.forEach { uuid ->
                    addCharacteristic(BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
                                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                        addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIGURATION_DESCRIPTOR,
                            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
                    })
                }
            })
        }
        // The server is opened once and reused by later addServices calls.
        if (server == null) server = manager.openGattServer(context, serverCallback)
        // Starts the chain; onServiceAdded continues it until the queue is empty.
        addNextService()
    }

    // The stack takes one service at a time: the next is added once the previous one is in.
    private fun addNextService() {
        pendingServices.removeFirstOrNull()?.let { server?.addService(it) }
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            // Called whatever the status is, so a failed add does not stop the services queued
            // after it.
            addNextService()
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int,
                                                 characteristic: BluetoothGattCharacteristic) {
            // Example: for a 10-byte value and offset 4, bytes 4 to 9 are sent; an offset past the
            // end is clamped by minOf and sends an empty array.
            val value = characteristic.value ?: ByteArray(0)
            server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                value.copyOfRange(minOf(offset, value.size), value.size))
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int,
                                                  characteristic: BluetoothGattCharacteristic, preparedWrite: Boolean,
                                                  responseNeeded: Boolean, offset: Int, value: ByteArray) {
            // Stored so that later read requests return the last value written.
            characteristic.value = value
            characteristic(characteristic.uuid)?.received(value)
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
        }

        override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
                                              preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
            // Descriptor writes are only acknowledged; the value is not stored.
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
        }
    }
}
