/*
 * A simulated Bauer lock, for the tests and the start runs. Locks are devices and are not rebuilt:
 * this is the device side of Robolectric's Bluetooth shadows. It advertises under its name (byte 0
 * of its manufacturer data is 1 in pairing mode), answers GATT connections with the lock's control
 * service (state, request, proximity and power mode), the standard battery and device information
 * services and the MCUboot SMP service, and answers a lock (0x0D) or unlock (0x0C) request with a
 * state indication whose byte 5 is 14 when locked.
 */
package com.brimemex.lock.sim

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * Each instance stands for one lock. Its init hooks the device's GATT connection interceptor, so
 * every connecting app gets the four fixed services and has its callback wrapped in a Relay, and
 * every write it makes then reaches written(). Valid lock or unlock requests change locked, and
 * SMP frames are answered by notification, but only while the app has enabled it. Tests drive the
 * lock through advertise(), the public flags and notifyBatteryLevel(), and read back locked,
 * stateRequests, uploadedImage and resets.
 */
@Suppress("DEPRECATION")
class SimulatedLock(
    context: Context,
    val address: String = "C0:FF:EE:00:00:01",
    val name: String = "Bauer 12345678",
) {
    companion object {
        private fun uuid16(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805F9B34FB")
        private fun control(short: String) = UUID.fromString("0000$short-8186-437B-AEB3-2042C414CF83")
        private val CLIENT_CONFIGURATION = uuid16("2902")
    }

    private val adapter: BluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var connection: Pair<BluetoothGatt, BluetoothGattCallback>? = null

    var pairingMode = true
    var rssi = -60
    /** false: connections fail at once; silent: connections are never answered. */
    var acceptsConnections = true
    var silent = false
    var locked = false
        private set
    val stateRequests = mutableListOf<ByteArray>()
    /** The firmware image uploaded over SMP, and how often the lock was reset. */
    val uploadedImage = ByteArrayOutputStream()
    var resets = 0
        private set

    private fun characteristic(uuid: UUID, properties: Int, value: ByteArray? = null) =
        BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or
                BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            if (value != null) this.value = value
            if (properties and (PROPERTY_NOTIFY or PROPERTY_INDICATE) != 0) addDescriptor(
                BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE).apply {
                    this.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                })
        }

    private fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach { addCharacteristic(it) } }

    private val state = characteristic(control("2001"), PROPERTY_READ or PROPERTY_INDICATE, stateBytes(0x0C))
    private val stateRequest = characteristic(control("2002"), PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE)
    val proximity = characteristic(control("2003"), PROPERTY_READ or PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE)
    val powerMode = characteristic(control("2004"), PROPERTY_READ or PROPERTY_WRITE or PROPERTY_INDICATE, byteArrayOf(0))
    val batteryLevel = characteristic(uuid16("2A19"), PROPERTY_READ or PROPERTY_NOTIFY, byteArrayOf(87))
    val model = characteristic(uuid16("2A24"), PROPERTY_READ, "LK200".toByteArray())
    val firmwareRevision = characteristic(uuid16("2A26"), PROPERTY_READ, "v3.1.0".toByteArray())
    val hardwareRevision = characteristic(uuid16("2A27"), PROPERTY_READ, "R2".toByteArray())
    private val smp = characteristic(UUID.fromString("DA2E7828-FBCE-4E01-AE9E-261174997C48"), PROPERTY_WRITE_NO_RESPONSE or PROPERTY_NOTIFY)

    private val services = listOf(
        service(control("2000"), state, stateRequest, proximity, powerMode),
        service(uuid16("180F"), batteryLevel),
        service(uuid16("180A"), model, characteristic(uuid16("2A29"), PROPERTY_READ, "Bauer".toByteArray()), firmwareRevision, hardwareRevision),
        service(UUID.fromString("8D53DC1D-1DB7-4CD3-868B-8A527460AA84"), smp),
    )

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> onConnection(gatt) }
    }

    private fun stateBytes(lastRequest: Int) = byteArrayOf(0, 0, 0, 11, lastRequest.toByte(), if (locked) 14 else 15, 11, 12, 12)

    // Flags, complete local name, manufacturer specific data (company 0xFFFF, then the pairing flag)
    private fun scanResult(device: BluetoothDevice, name: String, manufacturerData: ByteArray?): ScanResult {
        val nameBytes = name.toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes +
                if (manufacturerData == null) byteArrayOf() else
                    byteArrayOf((manufacturerData.size + 3).toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()) + manufacturerData
        return ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos())
    }

    /** One advertisement, delivered to every scan that runs. */
    fun advertise() = deliver(scanResult(device, name, byteArrayOf(if (pairingMode) 1 else 0)))

    /** An advertisement of another device nearby, which is no lock. */
    fun advertiseOtherDevice(address: String, name: String) = deliver(scanResult(adapter.getRemoteDevice(address), name, null))

    private fun deliver(result: ScanResult) {
        adapter.bluetoothLeScanner?.let { scanner ->
            shadowOf(scanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        }
    }

    private fun onConnection(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        services.forEach { shadow.addDiscoverableService(it) }
        services.flatMap { it.characteristics }.forEach { shadow.allowCharacteristicNotification(it) }
        shadow.setRssi(rssi)
        val app = shadow.gattCallback
        shadow.gattCallback = Relay(app)
        connection = gatt to app
        if (!silent) mainHandler.post {
            if (acceptsConnections) shadow.notifyConnection(address)
            else app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    /** The battery level changes, and is notified on the latest connection. */
    fun notifyBatteryLevel(level: Int) {
        connection?.let { (gatt, app) -> notify(gatt, app, batteryLevel, byteArrayOf(level.toByte())) }
    }

    private fun notify(gatt: BluetoothGatt, app: BluetoothGattCallback, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        characteristic.value = value
        val configuration = characteristic.getDescriptor(CLIENT_CONFIGURATION).value
        if (!configuration.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) app.onCharacteristicChanged(gatt, characteristic)
    }

    private fun written(gatt: BluetoothGatt, app: BluetoothGattCallback, characteristic: BluetoothGattCharacteristic) {
        val bytes = characteristic.value
        when (characteristic) {
            stateRequest -> {
                stateRequests += bytes
                if (bytes.size > 6 && bytes[4] == bytes[6] && bytes[4].toInt() in 0x0C..0x0D) {
                    locked = bytes[4].toInt() == 0x0D
                    notify(gatt, app, state, stateBytes(if (locked) 13 else 12))
                }
            }
            smp -> notify(gatt, app, smp, smpResponse(bytes))
        }
    }

    // SMP frame: op, flags, length, group (2 bytes), sequence, command, payload
    private fun smpResponse(request: ByteArray): ByteArray {
        val frame = ByteBuffer.wrap(request)
        val op = frame.get()
        frame.get()
        frame.short
        val group = frame.short.toInt()
        val sequence = frame.get()
        val command = frame.get().toInt()
        val returnCode = when {
            group == 1 && command == 1 -> {
                val offset = frame.int
                frame.int
                if (offset == uploadedImage.size()) {
                    uploadedImage.write(request, frame.position(), frame.remaining())
                    0
                } else 3
            }
            group == 1 && command == 0 -> if (uploadedImage.size() > 0) 0 else 3
            group == 0 && command == 5 -> 0.also { resets++ }
            else -> 8
        }
        // The answer is always the 8-byte header, with length 1, and one raw return-code byte. SMP
        // as MCUboot speaks it carries CBOR maps in its payloads instead. Only the McuMgrResponse
        // stub, which takes byte 8 as the return code, reads this form.
        return byteArrayOf((op + 1).toByte(), 0, 0, 1, (group shr 8).toByte(), group.toByte(), sequence, command.toByte(), returnCode.toByte())
    }

    /** Passes every callback on to the app, and lets the lock answer what the app writes. */
    private inner class Relay(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
        /**
         * Unlike a real radio, RSSI reads report whatever the lock's rssi field holds when the
         * callback runs, not the value the shadow was given on connection.
         */
        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, this@SimulatedLock.rssi, status)
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            app.onDescriptorWrite(gatt, descriptor, status)
            // The lock tells its state as soon as it is asked to indicate it
            if (descriptor.characteristic == state) notify(gatt, app, state, state.value)
        }
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            app.onCharacteristicWrite(gatt, characteristic, status)
            written(gatt, app, characteristic)
        }
    }
}
