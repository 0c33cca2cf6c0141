/*
 * Stand-in for the mcumgr library's BLE transport (see README, "Stand-ins"): it opens its own GATT
 * connection to the device's SMP service, writes each request to the SMP characteristic and takes
 * the response from its next notification.
 */
package io.runtime.mcumgr.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import io.runtime.mcumgr.McuMgrCallback
import io.runtime.mcumgr.McuMgrScheme
import io.runtime.mcumgr.McuMgrTransport
import io.runtime.mcumgr.exception.McuMgrException
import io.runtime.mcumgr.response.McuMgrResponse
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@Suppress("DEPRECATION")
class McuMgrBleTransport(private val context: Context, private val device: BluetoothDevice) : McuMgrTransport {

    companion object {
        @JvmField
        val SMP_SERVICE_UUID: UUID = UUID.fromString("8D53DC1D-1DB7-4CD3-868B-8A527460AA84")
        private val SMP_CHARACTERISTIC_UUID = UUID.fromString("DA2E7828-FBCE-4E01-AE9E-261174997C48")
        private val CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val TIMEOUT_SECONDS = 10L
    }

    private var gatt: BluetoothGatt? = null
    @Volatile
    private var smp: BluetoothGattCharacteristic? = null
    private val ready = LinkedBlockingQueue<Boolean>()
    private val responses = LinkedBlockingQueue<ByteArray>()

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.discoverServices()) ready.offer(false)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                smp = null
                ready.offer(false)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val characteristic = gatt.getService(SMP_SERVICE_UUID)?.getCharacteristic(SMP_CHARACTERISTIC_UUID)
            val descriptor = characteristic?.getDescriptor(CLIENT_CONFIGURATION)
            if (descriptor == null) {
                ready.offer(false)
                return
            }
            gatt.setCharacteristicNotification(characteristic, true)
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            smp = characteristic
            if (!gatt.writeDescriptor(descriptor)) ready.offer(false)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            ready.offer(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            responses.offer(characteristic.value.copyOf())
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            responses.offer(value)
        }
    }

    private fun connectBlocking() {
        if (smp != null) return
        ready.clear()
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        if (ready.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS) != true) {
            release()
            throw McuMgrException("SMP service of ${device.address} not reachable")
        }
    }

    override fun getScheme() = McuMgrScheme.BLE

    @Synchronized
    override fun <T : McuMgrResponse?> send(payload: ByteArray?, responseType: Class<T>): T {
        connectBlocking()
        val characteristic = smp ?: throw McuMgrException("Not connected")
        responses.clear()
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        characteristic.value = payload ?: ByteArray(0)
        if (gatt?.writeCharacteristic(characteristic) != true) throw McuMgrException("SMP write failed")
        // Only the first notification is taken as the whole response, whereas the library's
        // transport reassembles a response split over several notifications using the length in
        // its SMP header.
        val bytes = responses.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS) ?: throw McuMgrException("No SMP response")
        return McuMgrResponse.buildResponse(getScheme(), bytes, responseType)
    }

    override fun <T : McuMgrResponse?> send(payload: ByteArray?, responseType: Class<T>, callback: McuMgrCallback<T>) {
        Thread {
            try {
                callback.onResponse(send(payload, responseType))
            } catch (e: McuMgrException) {
                callback.onError(e)
            }
        }.start()
    }

    override fun connect(callback: McuMgrTransport.ConnectionCallback?) {
        Thread {
            try {
                connectBlocking()
                callback?.onConnected()
            } catch (e: McuMgrException) {
                // In this stub a failed connection is only printed and the callback never hears of
                // it, whereas the library reports failures to the callback's onError.
                println(e)
            }
        }.start()
    }

    override fun release() {
        smp = null
        gatt?.let {
            it.disconnect()
            it.close()
        }
        gatt = null
    }

    // No observer member is called, so there is nothing to report to them
    override fun addObserver(observer: McuMgrTransport.ConnectionObserver) {}

    override fun removeObserver(observer: McuMgrTransport.ConnectionObserver) {}
}
