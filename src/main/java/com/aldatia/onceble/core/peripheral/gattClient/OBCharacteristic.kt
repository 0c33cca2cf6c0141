package com.aldatia.onceble.core.peripheral.gattClient

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import com.aldatia.onceble.core.peripheral.OBPeripheral
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * One characteristic of a GATT layout. It is bound to the device's characteristic with the same
 * UUID when its peripheral discovers the services, and every operation goes through that
 * peripheral's queue, one at a time.
 */
open class OBCharacteristic(val uuid: UUID) {

    private var peripheral: OBPeripheral<*>? = null
    private var characteristic: BluetoothGattCharacteristic? = null

    // Every value read, notified or indicated; nothing is replayed to late collectors.
    private val _value = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
    val value: SharedFlow<ByteArray> = _value

    internal fun bind(peripheral: OBPeripheral<*>?, characteristic: BluetoothGattCharacteristic?) {
        this.peripheral = peripheral
        this.characteristic = characteristic
    }

    internal fun received(bytes: ByteArray) {
        // This never suspends. With no collector the value is dropped. With 64 values waiting on a
        // slow collector, tryEmit fails and the value is lost.
        _value.tryEmit(bytes)
    }

    /**
     * True while bound to a characteristic the connected device has.
     */
    fun exists() = characteristic != null

    fun setNotificationState(enabled: Boolean) =
        setClientConfiguration(enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)

    fun setIndicationState(enabled: Boolean) =
        setClientConfiguration(enabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)

    private fun setClientConfiguration(enabled: Boolean, enableValue: ByteArray) {
        // Does nothing while unbound; the result of the descriptor write is not used.
        val characteristic = characteristic ?: return
        peripheral?.setClientConfiguration(characteristic, if (enabled) enableValue
            else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) { }
    }

    /**
     * The callback gets false when the characteristic is not bound or the write fails.
     */
    fun asyncWrite(bytes: ByteArray, withResponse: Boolean, callback: (Boolean) -> Unit) {
        val peripheral = peripheral
        val characteristic = characteristic
        if (peripheral == null || characteristic == null) {
            // Called at once on the caller's thread. Otherwise the callback runs on the main
            // looper.
            callback(false)
            return
        }
        peripheral.write(characteristic, bytes, withResponse, callback)
    }

    /**
     * The value read from the device; empty when it cannot be read.
     */
    suspend fun syncRead(): ByteArray {
        val peripheral = peripheral ?: return ByteArray(0)
        val characteristic = characteristic ?: return ByteArray(0)
        val result = CompletableDeferred<ByteArray>()
        peripheral.read(characteristic) { result.complete(it) }
        // Suspends until the queue answers. A failed read, including one failed by closing the
        // connection, gives an empty array.
        return result.await()
    }

    suspend fun syncWrite(bytes: ByteArray, withResponse: Boolean): Boolean {
        val result = CompletableDeferred<Boolean>()
        asyncWrite(bytes, withResponse) { result.complete(it) }
        // Suspends until the write completes or fails; the result is false at once when unbound.
        return result.await()
    }
}
