/*
 * Runs the connection lifecycle and the GATT traffic of one device. connect starts attempts with
 * connectGatt, each guarded by a timeout. A link that comes up optionally negotiates the MTU, then
 * discovers services and binds each OBCharacteristic of obGatt to the device's characteristic of
 * the same UUID, reporting to the callback and the delegate. Reads, writes, descriptor writes, MTU
 * and RSSI requests share one queue, with a single request in currentRequest; the platform
 * callback that answers it starts the next. Closing the link fails every queued and in-flight
 * request with false and empty bytes.
 */
package com.aldatia.onceble.core.peripheral

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.aldatia.onceble.core.central.OBConnectionOptions
import com.aldatia.onceble.core.central.OBPeripheralDelegate
import com.aldatia.onceble.core.gatt.OBGatt
import com.aldatia.onceble.core.gatt.OBGattServerClient
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Client Characteristic Configuration descriptor
private val CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID: UUID =
    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * A remote device seen by the central. Subclasses describe a registered type: isTypeMatchFor picks
 * its advertisements, newInstance makes the peripheral of one device and obGatt holds the services
 * bound on discovery.
 *
 * Connection steps, GATT callbacks and the request queue all run on the main looper, so the
 * connect callback is always called there. GATT requests go one at a time: the next starts when
 * the device has answered the current one.
 */
open class OBPeripheral<T : OBGatt>(device: BluetoothDevice?, private val context: Context, val delegate: OBPeripheralDelegate) :
    BluetoothGattCallback(), OBGattServerClient<T> {

    // While null, discovery binds nothing and incoming values are dropped.
    override var obGatt: T? = null

    // Replaced on each scan sighting; each attempt connects to whatever device is current when it
    // starts.
    var systemDevice: BluetoothDevice? = device
        private set

    private val _latestAdvData = MutableStateFlow<OBAdvertisementData?>(null)
    val latestAdvData: StateFlow<OBAdvertisementData?> = _latestAdvData

    // Starts as the device address; setId overrides it.
    private var peripheralId: String? = device?.address
    val id: String?
        get() = peripheralId

    fun setId(id: String) {
        peripheralId = id
    }

    val scope = CoroutineScope(Dispatchers.IO)

    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    // connecting is true from connect until discovery ends or the retries are spent; connected is
    // true only from a successful discovery until the link drops.
    private var connecting = false
    private var connected = false
    private var attempt = 0
    private var options = OBConnectionOptions(10, 3)
    private var connectionCallback: ((ConnectionState) -> Unit)? = null
    // One Runnable instance, so removeCallbacks cancels exactly the pending timeout.
    private val attemptTimeout = Runnable { attemptEnded(timedOut = true) }

    // start returns whether the platform accepted the request; done gets the outcome and the bytes
    // read, which are empty for anything but a successful read.
    private class GattRequest(val start: (BluetoothGatt) -> Boolean, val done: (Boolean, ByteArray) -> Unit)

    private val requests = ArrayDeque<GattRequest>()
    private var currentRequest: GattRequest? = null

    /**
     * True when no connection is up or under way.
     */
    val isOkToConnect: Boolean
        get() = !connecting && !connected

    // Called by the central on every advertisement of this device.
    fun setPeripheralForRegisteredType(device: BluetoothDevice, advData: OBAdvertisementData) {
        systemDevice = device
        _latestAdvData.value = advData
    }

    // Returns false in the base class, so a plain peripheral never matches as a registered type.
    open fun isTypeMatchFor(advData: OBAdvertisementData, peripheral: ScanResult): Boolean? = false

    open fun newInstance(advData: OBAdvertisementData, peripheral: ScanResult, delegate: OBPeripheralDelegate): OBPeripheral<T> =
        OBPeripheral(peripheral.device, context, delegate)

    /**
     * Called once the services are discovered and bound, right before completedGattDiscovery.
     */
    open fun gattDiscoveryCompleted() {}

    /**
     * Each attempt ends after options.timeout seconds without a completed discovery, or when the
     * link fails; up to options.numberOfRetries more attempts follow before the call ends.
     */
    fun connect(options: OBConnectionOptions = OBConnectionOptions(10, 3), callback: (ConnectionState) -> Unit) {
        // A call made while connecting or connected is ignored, and its options and callback are
        // not kept.
        handler.post {
            if (!isOkToConnect) return@post
            this.options = options
            connectionCallback = callback
            // Counts the retries used and is reset for each connect call.
            attempt = 0
            connecting = true
            startAttempt()
        }
    }

    fun disconnect() {
        handler.post {
            // Without a GATT object, nothing is closed and nothing is reported.
            val gatt = gatt ?: return@post
            // During a connect, the attempt is dropped at once with no retry: the timeout is
            // cancelled and the link closed. Once connected, only disconnecting is reported here,
            // and disconnected comes later from onConnectionStateChange.
            if (connecting) {
                handler.removeCallbacks(attemptTimeout)
                connecting = false
                closeGatt()
                report(ConnectionState.disconnected)
            } else {
                report(ConnectionState.disconnecting)
                gatt.disconnect()
            }
        }
    }

    fun readRemoteRssi() {
        // The result is ignored; the request only holds the queue until onReadRemoteRssi arrives.
        enqueue(GattRequest({ it.readRemoteRssi() }) { _, _ -> })
    }

    private fun report(state: ConnectionState) {
        connectionCallback?.invoke(state)
    }

    private fun startAttempt() {
        report(ConnectionState.connecting)
        // A null systemDevice leaves gatt null, so only the timeout can end that attempt.
        gatt = systemDevice?.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE)
        // Seconds converted to milliseconds, so a timeout of 10 fires after 10000 ms.
        handler.postDelayed(attemptTimeout, options.timeout * 1000L)
    }

    // Example: with numberOfRetries 3, attempt goes 0, 1, 2, 3 across the endings, so connectGatt
    // runs four times before a final failure is reported.
    private fun attemptEnded(timedOut: Boolean) {
        closeGatt()
        if (attempt < options.numberOfRetries) {
            attempt++
            startAttempt()
            return
        }
        connecting = false
        // The report follows how the last attempt ended: a timeout goes to peripheralDidTimeOut, a
        // dropped link to peripheralDisconnected.
        if (timedOut) {
            report(ConnectionState.connectionAttemptTimedOut)
            delegate.peripheralDidTimeOut(this)
        } else {
            report(ConnectionState.connectionFailed)
            delegate.peripheralDisconnected(this)
        }
    }

    private fun closeGatt() {
        // gatt is cleared first, so callbacks from the closed object fail the gatt != this.gatt
        // checks.
        gatt?.let {
            gatt = null
            it.disconnect()
            it.close()
        }
        // Runs even when gatt was already null, so no request is left waiting.
        failRequests()
    }

    private fun discoverServices(gatt: BluetoothGatt) {
        report(ConnectionState.performingGattDiscovery)
        // If the platform refuses to start discovery, the attempt ends as failed at once.
        if (!gatt.discoverServices()) discoveryEnded(gatt, false)
    }

    private fun discoveryEnded(gatt: BluetoothGatt, success: Boolean) {
        // Discovery always ends the attempt; on failure, the link is closed without a retry.
        handler.removeCallbacks(attemptTimeout)
        connecting = false
        if (!success) {
            closeGatt()
            report(ConnectionState.gattDiscoveryFailed)
            delegate.peripheralDisconnected(this)
            return
        }
        // A service or characteristic the device lacks is bound to null, which makes exists()
        // false for it.
        obGatt?.services?.values?.forEach { service ->
            val gattService = gatt.getService(service.uuid)
            service.characteristics.values.forEach { it.bind(this, gattService?.getCharacteristic(it.uuid)) }
        }
        // connecting was cleared above, so connected must be set before the hook and the reports,
        // or isOkToConnect would read true during them.
        connected = true
        gattDiscoveryCompleted()
        report(ConnectionState.completedGattDiscovery)
        delegate.peripheralConnected(this)
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        handler.post {
            // Callbacks of a connection that was closed in the meantime are stale
            if (gatt != this.gatt) return@post
            // A connected state with a failed status matches neither branch; that attempt then
            // ends by timeout or a later disconnect.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                report(ConnectionState.connected)
                val mtu = options.mtu
                // With an MTU set, discovery waits for the MTU request to finish, successful or
                // not, and is skipped if the link was replaced meanwhile.
                if (mtu == null) discoverServices(gatt)
                else enqueue(GattRequest({ it.requestMtu(mtu) }) { _, _ -> if (gatt == this.gatt) discoverServices(gatt) })
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop during an attempt counts as a failed attempt and may retry. After a
                // completed connection, it closes the link and reports disconnected once.
                if (connecting) {
                    handler.removeCallbacks(attemptTimeout)
                    attemptEnded(timedOut = false)
                } else {
                    closeGatt()
                    if (connected) {
                        connected = false
                        report(ConnectionState.disconnected)
                        delegate.peripheralDisconnected(this)
                    }
                }
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        handler.post {
            // The connecting check drops discovery results that arrive after the attempt has
            // ended.
            if (gatt == this.gatt && connecting) discoveryEnded(gatt, status == BluetoothGatt.GATT_SUCCESS)
        }
    }

    // GATT request queue

    internal fun read(characteristic: BluetoothGattCharacteristic, callback: (ByteArray) -> Unit) {
        // On a failed read, the callback gets empty bytes.
        enqueue(GattRequest({ it.readCharacteristic(characteristic) }) { _, bytes -> callback(bytes) })
    }

    @Suppress("DEPRECATION")
    internal fun write(characteristic: BluetoothGattCharacteristic, bytes: ByteArray, withResponse: Boolean, callback: (Boolean) -> Unit) {
        // The write type and value are set only when the request reaches the front, so queued
        // writes to the same characteristic do not overwrite each other first.
        enqueue(GattRequest({
            characteristic.writeType = if (withResponse) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            characteristic.value = bytes
            it.writeCharacteristic(characteristic)
        }) { success, _ -> callback(success) })
    }

    @Suppress("DEPRECATION")
    internal fun setClientConfiguration(characteristic: BluetoothGattCharacteristic, value: ByteArray, callback: (Boolean) -> Unit) {
        enqueue(GattRequest({ gatt ->
            val descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID)
            // Local notification is on for any value but the disable value. A missing descriptor
            // makes start return false, which fails the request at once.
            gatt.setCharacteristicNotification(characteristic, !value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
            descriptor != null && gatt.writeDescriptor(descriptor.also { it.value = value })
        }) { success, _ -> callback(success) })
    }

    private fun enqueue(request: GattRequest) {
        handler.post {
            requests.addLast(request)
            nextRequest()
        }
    }

    private fun nextRequest() {
        // Only one request is in flight; the platform callback of the current one calls
        // nextRequest again.
        if (currentRequest != null) return
        val request = requests.removeFirstOrNull() ?: return
        val gatt = gatt
        currentRequest = request
        // Example: if the link is gone or the platform refuses, the request completes at once with
        // false and empty bytes, and the next one is tried, so a rejected request does not block
        // the queue.
        if (gatt == null || !request.start(gatt)) {
            currentRequest = null
            request.done(false, ByteArray(0))
            nextRequest()
        }
    }

    private fun completeRequest(success: Boolean, bytes: ByteArray = ByteArray(0)) {
        handler.post {
            // Nothing is current after failRequests, so a late platform callback is dropped.
            val request = currentRequest ?: return@post
            currentRequest = null
            request.done(success, bytes)
            nextRequest()
        }
    }

    private fun failRequests() {
        // The in-flight request fails first, then the queued ones in order; the state is cleared
        // before any callback runs.
        val pending = listOfNotNull(currentRequest) + requests
        currentRequest = null
        requests.clear()
        pending.forEach { it.done(false, ByteArray(0)) }
    }

    private fun characteristicRead(characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        val success = status == BluetoothGatt.GATT_SUCCESS
        // A successful read also feeds the characteristic's value flow.
        if (success) obGatt?.characteristic(characteristic.uuid)?.received(value)
        completeRequest(success, if (success) value else ByteArray(0))
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
        characteristicRead(characteristic, characteristic.value?.copyOf() ?: ByteArray(0), status)

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
        characteristicRead(characteristic, value, status)

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
        completeRequest(status == BluetoothGatt.GATT_SUCCESS)

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        obGatt?.characteristic(characteristic.uuid)?.received(characteristic.value?.copyOf() ?: ByteArray(0))
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        obGatt?.characteristic(characteristic.uuid)?.received(value)
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
        completeRequest(status == BluetoothGatt.GATT_SUCCESS)

    // The MTU outcome only advances the queue; the negotiated size is not kept.
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) =
        completeRequest(status == BluetoothGatt.GATT_SUCCESS)

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) =
        completeRequest(status == BluetoothGatt.GATT_SUCCESS)
}
