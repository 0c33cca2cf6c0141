/*
 * Models one BLE lock as an OBPeripheral and keeps its observable LockData in step with the
 * device. Service discovery stores the control characteristics and subscribes to the state
 * indication and battery notification. Incoming values are decoded into data, and a
 * property-changed callback on data turns changes back into writes to the lock. pair drives the
 * connection and sets data.isConnected, which lock and unlock require. After connecting or the
 * first valid state, initLock starts a once-a-second RSSI poll whose readings feed a proximity
 * check that writes an in-range flag to the lock.
 */
package com.brimemex.lock.model

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import androidx.databinding.Observable
import com.brirarix.onceble.ConnectionState
import com.brirarix.onceble.OBPeripheral
import java.util.Calendar
import java.util.UUID

/**
 * UUIDs BLE del lock.
 */
// Service: Provisioning
val LOCK_UUID_PROVISIONING_SERVICE: UUID      = UUID.fromString("00001000-8186-437B-AEB3-2042C414CF83")
val LOCK_UUID_PROVISIONING_CHARACTERISTIC: UUID = UUID.fromString("00001001-8186-437B-AEB3-2042C414CF83")

// Service: Control
val LOCK_UUID_CONTROL_SERVICE: UUID = UUID.fromString("00002000-8186-437B-AEB3-2042C414CF83")
val LOCK_UUID_STATE_CHARACTERISTIC: UUID         = UUID.fromString("00002001-8186-437B-AEB3-2042C414CF83")
val LOCK_UUID_STATE_REQUEST_CHARACTERISTIC: UUID = UUID.fromString("00002002-8186-437B-AEB3-2042C414CF83")
val LOCK_UUID_PROXIMITY_MODE_CHARACTERISTIC: UUID = UUID.fromString("00002003-8186-437B-AEB3-2042C414CF83")

// Service: Device Information
val LOCK_UUID_DEVICE_INFORMATION_SERVICE: UUID              = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB")
val LOCK_UUID_CHARACTERISTIC_FIRMWARE_REVISION: UUID        = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB")
val LOCK_UUID_CHARACTERISTIC_HARDWARE_REVISION: UUID        = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB")
val LOCK_UUID_CHARACTERISTIC_SOFTWARE_REVISION: UUID        = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB")

// Service: Battery
val LOCK_BATTERY_SERVICE_UUID: UUID         = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB")
val LOCK_BATTERY_LEVEL_CHARACTERISTIC_UUID: UUID = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB")

class Lock(cachedDevice: BluetoothDevice? = null, scanRecord: ScanResult? = null, context: Context, data: LockData? = null): OBPeripheral(cachedDevice, scanRecord, context) {

    // With no LockData given, a new one is keyed by the inherited id, or by a random UUID if that
    // is null. This initializer runs before init, so init's id assignment only matters when data
    // was passed in.
    val data: LockData = data ?: LockData(id?:UUID.randomUUID().toString())
    // The one callback instance registered on data in setupDataChangeHandlers; all reactions to
    // LockData changes go through it.
    lateinit var onChangeHandler: Observable.OnPropertyChangedCallback

    // Guards initLock so the RSSI poll is started once; pair clears it on disconnect or failure,
    // and the proximity branch ignores RSSI changes while it is false.
    var initialized = false
    private val rssiHandler: Handler
    private val rssiRunnable: Runnable

    private var rssiTimerEnabled = false

    init {
        // Inside init the name data is the constructor parameter, not the property, so the
        // peripheral id is taken only from a caller-supplied LockData.
        data?.let { id = it.id }
        // A scan result seeds the name, when the device reports one, and the first RSSI before any
        // connection exists.
        scanRecord?.let {
            it.device.name?.let { this.data.name = it }
            this.data.rssi = it.rssi
        }

        onDiscoveredServices { services ->
            processServices(services)
        }

        onCharacteristicValueUpdated { characteristics ->
            processCharacteristicValue(characteristics)
        }

        setupDataChangeHandlers()
        // Handler() with no arguments binds to the Looper of the constructing thread, so the RSSI
        // runnable runs there and the Lock must be built on a thread that has a Looper.
        rssiHandler = Handler()

        rssiRunnable = Runnable {
            updateRssi()
        }
    }

    var batteryLevelCharacteristic: BluetoothGattCharacteristic? = null
    var lockStateCharacteristic: BluetoothGattCharacteristic? = null
    var proxModeCharacteristic: BluetoothGattCharacteristic? = null
    var lockStateRequestCharacteristic: BluetoothGattCharacteristic? = null

    private fun initLock() {
        initialized = true
        startRssiTimer()
    }

    // initLock runs on whichever comes first, this callback or the first valid state in
    // processState; the flag keeps the second from restarting anything.
    override fun connected() {
        if (!initialized)
            initLock()
    }

    override fun disconnected() {

    }

    private fun setupDataChangeHandlers() {
        onChangeHandler = object: Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                // Generated binding property ids of LockData
                when (propertyId) {
                    // Turning proximity mode off clears the in-range flag and writes a single 0 to
                    // the lock through sendProximityMode.
                    13 -> {
                        if (!data.proxModeEnabled) {
                            data.proxInRange = false
                            sendProximityMode()
                        }
                    }

                    14 -> {
                        if (!initialized) return

                        // Maps the activation distance to an RSSI threshold between -60 and -90.
                        // For 50: 30 * 0.5 = 15, and 15 - 90 = -75; 0 gives -60 and 100 gives -90.
                        val threshold = (30 * ((100 - data.proxModeActivationDistance) / 100.0f)).toInt() - 90
                        println("RSSI: ${data.rssi} Threshold: $threshold Hash: ${hashCode()}")
                        if (data.proxModeEnabled) {
                            val inRange = data.rssi > threshold
                            // While in range the flag is rewritten on every RSSI update, about
                            // once a second; leaving range writes 0 only on the transition.
                            if (inRange) {
                                data.proxInRange = inRange
                                sendProximityMode()
                            } else {
                                if (inRange != data.proxInRange) {
                                    data.proxInRange = inRange
                                    sendProximityMode()
                                }

                            }
                        }
                    }

                    2 -> {
                        // On disconnect the poll stops and the in-range flag is cleared locally;
                        // nothing is written because the link is gone.
                        if (!data.isConnected) {
                            stopRssiTimer()
                            data.proxInRange = false
                        }
                    }

                    10 -> {
                        sendPowerMode()
                    }

                    11 -> {
                        println("Prox mode changed")
                    }
                }
            }

        }

        data.addOnPropertyChangedCallback(onChangeHandler)
    }

    /**
     * This is a self-rescheduling poll that reads RSSI once a second. It stops at the next tick
     * once initialized is false, because only the reschedule is skipped; stopRssiTimer also
     * removes a post that is already queued.
     */
    private fun updateRssi() {
        readRemoteRssi()
        if (rssiTimerEnabled && initialized)
            rssiHandler.postDelayed(rssiRunnable, 1000)
    }

    private fun startRssiTimer() {
        println("Starting rssi timer")
        if (!rssiTimerEnabled) {
            rssiTimerEnabled = true
            // Posts at once rather than delayed, so the first reading comes straight after
            // connecting; the flag stops a second start from doubling the loop.
            rssiHandler.post(rssiRunnable);
        }
    }

    /**
     * The flag is cleared and a queued post removed, so a quick reconnect cannot start a second
     * loop beside the new one.
     */
    private fun stopRssiTimer() {
        println("Stopping rssi timer")
        if (rssiTimerEnabled) {
            rssiTimerEnabled = false
            rssiHandler.removeCallbacks(rssiRunnable)
        }
    }

    // Storing the reading in data is how RSSI reaches LockData, where the proximity branch
    // compares data.rssi with its threshold.
    override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
        super.onReadRemoteRssi(gatt, rssi, status)
        data.rssi = rssi
    }

    // Stores the control characteristics for later writes and turns on the state indication and
    // battery notification; services with other UUIDs are ignored.
    fun processServices(services: List<BluetoothGattService>) {
        for (service in services) {
            when (service.uuid) {
                LOCK_UUID_CONTROL_SERVICE -> {

                    for (characteristic in service.characteristics) {
                        if (characteristic.uuid == LOCK_UUID_STATE_CHARACTERISTIC) {
                            lockStateCharacteristic = characteristic
                            if (lockStateCharacteristic != null) {
                                // The state characteristic uses indications, and the battery level
                                // uses notifications.
                                setCharacteristicIndication(characteristic, true)
                            }
                        } else if (characteristic.uuid == LOCK_UUID_STATE_REQUEST_CHARACTERISTIC) {
                            // The request and proximity characteristics are only written, so they
                            // are stored but not subscribed; until discovery fills them, lock,
                            // unlock and sendProximityMode do nothing.
                            lockStateRequestCharacteristic = characteristic
                        } else if (characteristic.uuid == LOCK_UUID_PROXIMITY_MODE_CHARACTERISTIC) {
                            proxModeCharacteristic = characteristic
                        }
                    }
                }

                LOCK_BATTERY_SERVICE_UUID -> {
                    for (characteristic in service.characteristics) {
                        if (characteristic.uuid == LOCK_BATTERY_LEVEL_CHARACTERISTIC_UUID) {
                            batteryLevelCharacteristic = characteristic
                            if (batteryLevelCharacteristic != null) {
                                setCharacteristicNotification(batteryLevelCharacteristic!!, true)
                            }
                        }
                    }
                }

                LOCK_UUID_DEVICE_INFORMATION_SERVICE -> {
                    for (characteristic in service.characteristics) {
                        // Of the device information characteristics, only the firmware revision is
                        // read here.
                        if (characteristic.uuid == LOCK_UUID_CHARACTERISTIC_FIRMWARE_REVISION) {
                            read(characteristic)
                        }
                    }
                }
            }

        }
    }

    private fun processCharacteristicValue(gattCharacteristic: BluetoothGattCharacteristic) {
        println("Received ${gattCharacteristic.uuid}")
        when (gattCharacteristic.uuid) {
            LOCK_BATTERY_LEVEL_CHARACTERISTIC_UUID -> {
                if (gattCharacteristic.value.size > 0) {
                    // Only the first byte is used; Byte.toInt() sign-extends, so a byte above 0x7F
                    // would be stored as a negative level.
                    data.batteryLevel = gattCharacteristic.value[0].toInt()
                    println("New battery level ${data.batteryLevel}")
                    println("Received battery level")
                }
            }

            LOCK_UUID_STATE_CHARACTERISTIC -> {
                println("Received lock state")
                processState(gattCharacteristic.value)
            }

            LOCK_UUID_CHARACTERISTIC_FIRMWARE_REVISION -> {
                // String(ByteArray) decodes with the platform default charset.
                val version = String(gattCharacteristic.value)
                print("Firmware version $version")
                data.firmwareRevision = version
                data.serialNumber = "64AAFE23"
            }

            LOCK_UUID_CHARACTERISTIC_HARDWARE_REVISION -> {

            }

            LOCK_UUID_CHARACTERISTIC_SOFTWARE_REVISION -> {

            }

            LOCK_UUID_PROXIMITY_MODE_CHARACTERISTIC -> {

            }

            LOCK_UUID_PROVISIONING_CHARACTERISTIC -> {

            }

            LOCK_BATTERY_LEVEL_CHARACTERISTIC_UUID -> {

            }
        }
    }



    // Needs at least 9 bytes; shorter payloads are dropped without touching data. Bytes 0 and 1
    // are not read, bytes 2 to 4 and 6 to 8 are only logged.
    private fun processState(data: ByteArray) {
        if (data.size < 9) {
            println("Ignoring lock state of unexpected length ${data.size}")
            return
        }
        print("Processing new state data from lock")
        print("Hardware health: ${if (data[2].toInt() == 0) "Fully operational" else "Hardware fault"}")
        print("Last primary lock request source: ${if (data[3].toInt() == 10) "Hardware" else "Phone App"}")
        print("Last pimary lock request: ${if (data[4].toInt() == 12) "Unlock" else "Lock"}")

        var lockState = ""

        // Only byte 5 changes data: 14 records locked, any other value unlocked. The date and time
        // are stamped on every accepted state, even if it has not changed.
        if (data[5].toInt() == 14) {
            lockState = "Locked"
            this.data.lastStatusLocked = true
            this.data.lastStatusDate = getDateAsString()
            this.data.lastStatusTime = getTimeAsString()
        } else {
            lockState = "Unlocked"
            this.data.lastStatusLocked = false
            this.data.lastStatusDate = getDateAsString()
            this.data.lastStatusTime = getTimeAsString()
        }

        print("Primary lock state = $lockState")
        print("Last secondary lock request source = ${if (data[6].toInt() == 10) "Hardware" else "Phone App"}")
        print("Last secondary lock request = ${if (data[7].toInt() == 12) "Unlock" else "Lock"}")
        print("Secondary lock state = ${if (data[8].toInt() == 12) "Unlock" else "Lock"}")

        // A valid state also counts as proof of a live link, so it can start the RSSI poll if
        // connected() has not.
        if (!initialized)
            initLock()
    }

    // Writes one byte, 1 in range or 0 out, without response; nothing is sent before the proximity
    // characteristic is discovered.
    private fun sendProximityMode() {
        proxModeCharacteristic?.let {
            val byteArray = if (data.proxInRange)  byteArrayOf(0x01.toByte()) else byteArrayOf(0x00.toByte())
            writeNoResponse(it, byteArray)
            println("Prox Mode in range = ${data.proxInRange}")
        }
    }

    fun sendPowerMode() {
        // Reads the state but sends nothing to the lock
        data.lastStatusLocked
        data.lastStatusLocked
        data.powerMode
    }

    // The status handler is called once, true after GATT discovery or false on failure or
    // disconnect, and then cleared so later state changes do not call it again.
    fun pair(lockPairingStatusHandler: (Boolean) -> Unit) {
        this.lockPairingStatusHandler = lockPairingStatusHandler
        pairingMode = true
        connect {
            when (it) {
                ConnectionState.connecting -> {
                    print("Connecting to Lock")
                }

                ConnectionState.connected -> {
                    print("Connected to Lock")
                }

                ConnectionState.performingGattDiscovery -> {
                    println("Performing gatt discovery on lock")
                }

                ConnectionState.completedGattDiscovery -> {
                    println("Completed gatt discovery for lock")
                    // isConnected turns true only after discovery, so lock and unlock cannot write
                    // before the characteristics have been stored.
                    data.isConnected = true
                    this.lockPairingStatusHandler?.invoke(true)
                    this.lockPairingStatusHandler = null
                }

                ConnectionState.disconnecting -> {
                    println("Disconnecting lock")
                }

                ConnectionState.connectionFailed -> {
                    println("Connection failed to lock")
                    data.isConnected = false
                    initialized = false
                    this.lockPairingStatusHandler?.invoke(false)
                    this.lockPairingStatusHandler = null
                }

                ConnectionState.disconnected -> {
                    println("Lock disconnected")
                    data.isConnected = false
                    // Clearing initialized lets the next connection run initLock again, and the
                    // RSSI loop stops rescheduling at its next tick.
                    initialized = false
                    this.lockPairingStatusHandler?.invoke(false)
                    this.lockPairingStatusHandler = null
                }
            }
        }
    }

    fun disconnectPeripheral() {
        println("Disconnecting peripheral")
        // Stopping the timer first also removes any queued RSSI post before the link goes down.
        stopRssiTimer()
        disconnect()
    }

    fun lock() {
        if (data.isConnected) {
            println("Locking")
            // A 22-byte command; lock and unlock differ only at indices 4 and 6, and index 8
            // carries powerMode truncated to a byte.
            val command = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x0d, 0x00, 0x0d, 0x00, data.powerMode.toByte(), 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
            lockStateRequestCharacteristic?.let {
                // No command is written while powerMode equals the STORAGE ordinal, even when
                // connected.
                if (data.powerMode != PowerMode.STORAGE.ordinal) {
                    println("Lock is connected, locking")
                    writeNoResponse(it, command)
                }
            }
        }
    }

    fun unlock() {
        if (data.isConnected) {
            println("Unlocking")
            val command = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x0c, 0x00, 0x0c, 0x00, data.powerMode.toByte(), 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
            lockStateRequestCharacteristic?.let {
                if (data.powerMode != PowerMode.STORAGE.ordinal) {
                    println("Lock is connected, locking")
                    writeNoResponse(it, command)
                }
            }
        }
    }

    private fun getDateAsString(): String {
        val c = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so index 2 gives 3; no field is zero-padded, giving
        // strings like 3.5 followed by the year.
        val month = c.get(Calendar.MONTH) + 1
        val date = c.get(Calendar.DAY_OF_MONTH)
        val year = c.get(Calendar.YEAR)

        return "$month.$date.$year"
    }

    private fun getTimeAsString(): String {
        val c = Calendar.getInstance()
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val min = c.get(Calendar.MINUTE)
        val amPM = if (hour >= 12) "PM" else "AM"

        // Converts to 12-hour form: hour 0 becomes 12AM, hour 12 stays 12PM, and hour 13 with
        // minute 5 gives 1:05PM.
        return "${if (hour > 12) hour - 12 else if (hour == 0) 12 else hour}:${min.toString().padStart(2, '0')}${amPM}"
    }

    // Set by pair and cleared after its first call, so one pairing attempt reports at most one
    // result.
    private var lockPairingStatusHandler: ((Boolean) -> Unit)? = null

    private var pairingMode = false
}
