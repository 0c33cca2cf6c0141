/*
 * Represents one Bauer lock as a BLE peripheral and keeps its observable LockData in step with the
 * hardware. Connection progress from pair() and GATT discovery is written into LockData. A
 * property-changed callback on that data then starts or stops a one-second RSSI poll, turns RSSI
 * into a proximity flag sent to the lock, and pushes power-mode changes. After discovery the class
 * reads device information, follows the state and battery flows, and starts a timer that asks a
 * firmware server for a newer image and can run an update through the OTA provider. The OTA flags
 * in LockData are shared by these paths and reset on disconnect or error.
 */
package com.brimemex.lock.ble.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import androidx.databinding.Observable
import com.brimemex.lock.BR
import com.brimemex.lock.bauerDeviceManager
import com.brimemex.lock.ble.gatt.LockGatt
import com.brimemex.lock.model.BeaconParser
import com.brimemex.lock.model.IBeacon
import com.brimemex.lock.model.LockData
import com.brimemex.lock.model.PowerMode
import com.brimemex.lock.wearable.repository.WearableHandler
import com.aldatia.onceble.core.central.OBConnectionOptions
import com.aldatia.onceble.core.central.OBPeripheralDelegate
import com.aldatia.onceble.core.dfu.OTAProvider
import com.aldatia.onceble.core.dfu.OTAServiceProvider
import com.aldatia.onceble.core.dfu.mcuboot.MCUBootSMPUUIDService
import com.aldatia.onceble.core.gatt.OBGattServerClient
import com.aldatia.onceble.core.peripheral.ConnectionState
import com.aldatia.onceble.core.peripheral.OBAdvertisementData
import com.aldatia.onceble.core.peripheral.OBPeripheral
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.swiftzer.semver.SemVer
import org.json.JSONObject
import java.io.BufferedInputStream
import java.net.URL
import java.util.UUID

/**
 * Checked first by the OTA check, the check timer's start and run, and startDFU; when false they
 * do nothing.
 */
val otaEnabled: Boolean = true

/**
 * Base address of the firmware server: fw.json and the images are under
 * <firmwareBaseUrl>/bauer_<model>_<hardware revision>/.
 */
var firmwareBaseUrl: String = "https://firmware.example/fw"

/**
 * Either device or scanResult may be given. When lockData is passed it is reused instead of
 * building a new LockData.
 */
class Lock(device: BluetoothDevice? = null, scanResult: ScanResult? = null,
           var context: Context, delegate: OBPeripheralDelegate, lockData: LockData? = null) :
    OBPeripheral<LockGatt>(device, context = context, delegate = delegate), BauerDevice, OBGattServerClient<LockGatt> {
    /**
     * Id fallback order is the supplied LockData, then the device address, then the scan result's
     * device address, then a random UUID. A Lock built with none of them gets a different id each
     * time.
     */
    val data: LockData = lockData ?: LockData(device?.address ?: scanResult?.device?.address ?: UUID.randomUUID().toString())

    private val TAG: String = "Lock"

    // Created on first access and kept
    override var obGatt: LockGatt? = null
        get() {
            // Assigning null only makes the next read build a new LockGatt, so reads never return
            // null.
            return field ?: LockGatt().also { field = it }
        }

    /**
     * Set when the first connected change starts the RSSI poll. pair() clears it on failure or
     * disconnect, so the next connection restarts polling. RSSI changes are ignored while it is
     * false.
     */
    var initialized = false
    /**
     * Callback from the latest pair() call. It is invoked with the outcome on the first terminal
     * connection state and then cleared, so it fires at most once.
     */
    private var lockPairingStatusHandler: ((Boolean) -> Unit)? = null
    private var rssiTimerEnabled: Boolean = false
    /**
     * Read inside otaCheckRunnable, so clearing it ends the ten-minute check loop even if a run is
     * already queued.
     */
    private var otaCheckTimerEnabled = false

    /**
     * Nullable update provider for the SMP service. checkDFUAvailable configures it for each
     * update and cancelDfu resets it.
     */
    val ota = OTAProvider.checkOtaSupport(MCUBootSMPUUIDService)

    private val rssiHandler = Handler()
    /**
     * Each run reads RSSI once, and updateRssi may queue the next run.
     */
    private val rssiRunnable = Runnable { updateRssi() }

    private val otaCheckHandler = Handler()
    private val otaCheckRunnable = Runnable { if(otaCheckTimerEnabled) updateOtaCheck() }

    /**
     * Assigned by setupDataChangeHandlers during init, so it is set before any other member can
     * use it.
     */
    lateinit var onChangeHandler: Observable.OnPropertyChangedCallback

    init {
        // The peripheral id comes from data, so it matches the fallback chosen above. The change
        // callback is registered only after the id is set.
        setId(data.id)
        setupDataChangeHandlers()
    }

    /**
     * Routes LockData changes by BR property id. Ids not listed here are ignored.
     */
    private fun setupDataChangeHandlers() {
        onChangeHandler = object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                when(propertyId) {
                    BR.powerMode -> {
                        // Without power-mode support the new value stays in data and is not sent
                        // to the lock.
                        if(powerModesSupported()) {
                            scope.launch {
                                // data.powerMode is used as an index into PowerMode.values().
                                obGatt?.lockControlService?.setPowerMode(PowerMode.values()[data.powerMode])
                            }
                        }
                    }
                    BR.connected -> {
                        if(data.isConnected) {
                            // Only the first connected change after initialized was cleared starts
                            // polling; later ones do nothing here.
                            if(!initialized) {
                                initialized = true
                                startRssiTimer()
                            }
                            // Clears the completion flag from an earlier update each time the lock
                            // connects.
                            data.otaComplete = false
                        }
                        else {
                            // On disconnect both timers stop, proximity is cleared in data without
                            // being sent, and any running update is cancelled.
                            stopOtaCheckTimer()
                            stopRssiTimer()
                            data.proxInRange = false
                            cancelDfu()
                        }
                    }
                    BR.rssi -> {
                        // Readings that arrive before the first connected change, or after a
                        // failed pairing, are ignored.
                        if(!initialized)
                            return
                        // Maps the activation distance to an rssi cutoff between -60 and -90
                        val proxMinRssi = ((100 - data.proxModeActivationDistance) / 100.0f * 30).toInt()-90
                        if(data.proxModeEnabled) {
                            val inRange = data.rssi > proxMinRssi

                            // In-range readings send proximity on every poll, about once a second.
                            // Out-of-range readings send only when the flag flips.
                            if(inRange) {
                                data.proxInRange = inRange
                                updateProximity()
                            }
                            // Debounce out of range
                            else if(inRange != data.proxInRange) {
                                data.proxInRange = inRange
                                updateProximity()
                            }
                        }
                    }
                    BR.proxInRange -> {
                        println("Prox mode changed")
                    }
                    BR.proxModeEnabled -> {
                        // Turning proximity off forces in-range to false and sends that value to
                        // the lock.
                        if(!data.proxModeEnabled) {
                            data.proxInRange = false
                            updateProximity()
                        }
                    }
                }
            }

        }
        // Registered last, so the handler exists before any change can be delivered.
        data.addOnPropertyChangedCallback(onChangeHandler)
    }

    /**
     * False when the service is missing or reports no support.
     */
    fun powerModesSupported(): Boolean {
        return obGatt?.lockControlService?.powerModeSupported() ?: false
    }

    /**
     * Returns null when power modes are unsupported. Otherwise it suspends until the lock replies.
     */
    suspend fun getPowerMode(): PowerMode? {
        if(!powerModesSupported()) {
            return null
        }
        return obGatt?.lockControlService?.getPowerMode()!!
    }

    /**
     * The reading arrives later through onReadRemoteRssi. The next poll is queued 1000 ms ahead
     * only while the timer is on and the lock is initialized, so clearing either flag ends the
     * loop after this run.
     */
    private fun updateRssi() {
        readRemoteRssi()
        if(rssiTimerEnabled && initialized) {
            rssiHandler.postDelayed(rssiRunnable, 1000)
        }
    }

    private fun startRssiTimer() {
        println("Starting rssi timer")
        // The guard stops a second start from queueing a parallel loop.
        if(!rssiTimerEnabled) {
            rssiTimerEnabled = true
            rssiHandler.post(rssiRunnable)
        }
    }

    private fun stopRssiTimer() {
        println("Stopping rssi timer")
        if(rssiTimerEnabled) {
            rssiTimerEnabled = false
            // A read still queued would otherwise start a second loop after a quick reconnect
            rssiHandler.removeCallbacks(rssiRunnable)
        }
    }

    /**
     * Passes the reading to the base class, then stores it in data.rssi for the proximity check.
     */
    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        super.onReadRemoteRssi(gatt, rssi, status)
        data.rssi = rssi
    }

    /**
     * Clears the update flags but leaves otaComplete, so a finished update is still shown after
     * disconnect.
     */
    fun resetOtaValues() {
        data.otaStarting = false
        data.otaAvailable = false
        data.otaActive = false
        data.otaProgress = 0
    }

    /**
     * Success means completedGattDiscovery, not the plain connected state. That step marks data
     * connected, clears otaComplete and sends the lock to the wearable.
     */
    fun pair(lockPairingStatusHandler: (Boolean) -> Unit) {
        this.lockPairingStatusHandler = lockPairingStatusHandler
        connect(OBConnectionOptions(5, 5), { state ->
            when(state) {
                ConnectionState.connecting -> print("Connecting to Lock")
                ConnectionState.connected -> print("Connected to Lock")
                ConnectionState.performingGattDiscovery -> println("Performing gatt discovery on lock")
                ConnectionState.completedGattDiscovery -> {
                    println("Completed gatt discovery for lock")
                    data.isConnected = true
                    data.otaComplete = false
                    this.lockPairingStatusHandler?.invoke(true)
                    this.lockPairingStatusHandler = null
                    WearableHandler.sendUpdatedLockToWearable(this)
                }
                ConnectionState.disconnecting -> println("Disconnecting lock")
                // Failure and disconnect both report false and clear initialized. Only disconnect
                // also resets the OTA flags.
                ConnectionState.connectionFailed, ConnectionState.gattDiscoveryFailed,
                ConnectionState.connectionAttemptTimedOut -> {
                    println("Connection failed to lock")
                    data.isConnected = false
                    initialized = false
                    this.lockPairingStatusHandler?.invoke(false)
                    this.lockPairingStatusHandler = null
                }
                ConnectionState.disconnected  -> {
                    println("Lock disconnected")
                    data.isConnected = false
                    initialized = false
                    this.lockPairingStatusHandler?.invoke(false)
                    this.lockPairingStatusHandler = null
                    resetOtaValues()
                }
            }
        } )
    }

    override fun type(): BauerDeviceType {
        return BauerDeviceType.LOCK
    }

    /**
     * Builds a new Lock for each scanned match, sharing this instance's context. The new Lock gets
     * its own LockData keyed by the device address.
     */
    override fun newInstance(
        advData: OBAdvertisementData,
        peripheral: ScanResult,
        delegate: OBPeripheralDelegate
    ): OBPeripheral<LockGatt> {
        return Lock(device = peripheral.device, context = context, delegate = delegate)
    }

    /**
     * Matches first on an advertised name containing "Bauer", then on the scan record parsing as
     * one fixed iBeacon identity. Parse errors are swallowed and count as no match, and null is
     * never returned.
     */
    override fun isTypeMatchFor(advData: OBAdvertisementData, peripheral: ScanResult): Boolean? {
        advData.name?.let {
            if(it.contains("Bauer")) {
                return true
            }
        }
        peripheral.scanRecord?.let {
            try {
                val parser = BeaconParser()
                val beacon = parser.parseIBeacon(it)
                if(beacon == IBeacon(UUID.fromString("01122334-4556-6778-899a-abbccddeeff0"), 256+2, 256*3+4)) {
                    return true
                }
            } catch (e: Throwable) {
            }
        }
        return false
    }

    /**
     * The flow collectors are started before notifications are enabled.
     */
    override fun gattDiscoveryCompleted() {
        observeServices()
        enableNotifications()
    }

    /**
     * Starts three coroutines. Lock state and battery level follow their flows, while device
     * information is read once.
     */
    private fun observeServices() {
        scope.launch {
            obGatt?.lockControlService?.stateFlow?.collect {
                // Null states are skipped, so the last known status is kept.
                if(it != null) {
                    data.lastStatusLocked = it.locked
                    data.lastStatusDate = it.date
                    data.lastStatusTime = it.time
                }
            }
        }
        scope.launch {
            obGatt?.batteryService?.batteryLevelFlow?.collect {
                data.batteryLevel = it
            }
        }
        scope.launch {
            // Missing values become empty strings, which checkDFUAvailable treats as an invalid
            // model or revision.
            data.firmwareRevision = obGatt?.deviceInformationService?.getFirmwareRevision() ?: ""
            data.hardwareRevision = obGatt?.deviceInformationService?.getHardwareRevision() ?: ""
            data.model = obGatt?.deviceInformationService?.getModel() ?: ""
            println("Model = ${data.model}")
            println("Firmware Revision = ${data.firmwareRevision}")
            println("Hardware Revision = ${data.hardwareRevision}")
            // The OTA timer starts only after model and revisions are read, because the firmware
            // URL is built from them.
            startOtaCheckTimer()
        }
        systemDevice?.name?.let { name ->
            if(name.length == 14) {
                data.serialNumber = name.subSequence(6, 14).toString()
            }
            println("Serial Number = ${data.serialNumber}")
        }
    }

    private fun enableNotifications() {
        obGatt?.lockControlService?.enableNotifications()
        obGatt?.batteryService?.enableNotifications()
    }

    private fun disableNotifications() {
        obGatt?.lockControlService?.disableNotifications()
        obGatt?.batteryService?.disableNotifications()
    }

    fun disconnectPeripheral() {
        println("Disconnecting peripheral")
        disconnect()
    }


    /**
     * Sends data.proxInRange as it is when the coroutine runs, which may be later than the call.
     */
    fun updateProximity() {
        scope.launch {
            obGatt?.lockControlService?.sendProximity(data.proxInRange)
        }
    }

    fun lock() {
        // Ignored when not connected, with no error reported. Otherwise the request is sent in the
        // background. unlock() follows the same rule.
        if(data.isConnected) {
            println("Locking")
            scope.launch {
                obGatt?.lockControlService?.sendLockRequest()
            }
        }
    }

    fun unlock() {
        if(data.isConnected) {
            println("Unlocking")
            scope.launch {
                obGatt?.lockControlService?.sendUnlockRequest()
            }
        }
    }

    /**
     * is_locked is the last locked status the lock reported, not a fresh read.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply{
            put("name", data.name)
            put("is_connected", data.isConnected)
            put("is_locked", data.lastStatusLocked)
        }
    }

    /**
     * Starts one check in the background and queues the next run without waiting for it, so a slow
     * check does not delay the schedule.
     */
    private fun updateOtaCheck() {
        if(!otaEnabled)
            return

        scope.launch {
            checkDFUAvailable(data.firmwareRevision.replace("v", ""))
        }

        otaCheckHandler.postDelayed(otaCheckRunnable, 10 * 60000) // Check every 10 minutes
    }

    /**
     * The first check runs 5000 ms after the device information is read. Later checks follow
     * through updateOtaCheck.
     */
    private fun startOtaCheckTimer() {
        if(!otaEnabled)
            return

        otaCheckTimerEnabled = true
        otaCheckHandler.postDelayed(otaCheckRunnable, 5000)
    }

    private fun stopOtaCheckTimer() {
        if(otaCheckTimerEnabled) {
            otaCheckTimerEnabled = false
            otaCheckHandler.removeCallbacks(otaCheckRunnable)
        }
    }

    /**
     * Same check as the timer, but with startDfu set, so a newer image is also downloaded and
     * flashed.
     */
    fun startDFU() {
        if(!otaEnabled)
            return

        scope.launch {
            checkDFUAvailable(data.firmwareRevision.replace("v", ""), true)
        }
    }

    /**
     * Skips when there is no central manager or an update is already starting or running, then
     * sets otaStarting and fetches fw.json for this model and revision. On a newer image it marks
     * otaAvailable and, when startDfu is set, downloads the image and begins the update. Any
     * thrown error lands in the catch.
     */
    private fun checkDFUAvailable(currentVersionString: String, startDfu: Boolean = false) {
        if(!otaEnabled)
            return

        // Without a central manager even the check is skipped, and the flags are left untouched.
        bauerDeviceManager?.obCentralManager ?: return

        // Prevents overlapping checks. otaStarting is set just below and cleared on every exit
        // except an update that has started.
        if(data.otaActive || data.otaStarting)
            return

        data.otaStarting = true
        val model = data.model.lowercase()
        val hwRev = data.hardwareRevision.lowercase()
        if(model != "" && hwRev != "") {
            // Example: model BL1 and revision R2 give <firmwareBaseUrl>/bauer_bl1_r2.
            val baseOtaUrl = "${firmwareBaseUrl}/bauer_${model}_${hwRev}"
            try {
                URL("${baseOtaUrl}/fw.json").openStream().use {
                    val buffer = BufferedInputStream(it)
                    val bytes = buffer.readBytes()
                    buffer.close()
                    val fwJson = JSONObject(String(bytes))

                    // Example: a lock on v3.1.0 with latestVersion 3.2.0 passes both tests. v2.9.0
                    // fails the 3.0.0 floor, and 3.1.0 against 3.1.0 fails the greater-than test.
                    // Both failures, like an unparsable version, end in the catch.
                    val minVersion = SemVer.parse("3.0.0")
                    val fwVer = SemVer.parse(fwJson.getString("latestVersion"))
                    val currentVer = SemVer.parse(currentVersionString.replace("v","", ignoreCase = true))

                    if(currentVer < minVersion) {
                        throw Throwable("ota-not-supported")
                    }

                    if(fwVer <= currentVer) {
                        throw Throwable("version-is-not-greater")
                    }
                    println("New FW version available")
                    data.otaAvailable = true
                    // A check-only call stops here with otaAvailable left true.
                    if(!startDfu) {
                        data.otaStarting = false
                        return
                    }

                    // Download correct file
                    URL("${baseOtaUrl}/${fwJson.getString("name")}").openStream().use { file ->

                        val otaBuffer = BufferedInputStream(file)

                        // The provider is pointed at the central manager and this lock before the
                        // image is loaded.
                        ota?.centralManager = bauerDeviceManager?.obCentralManager!!
                        ota?.peripheral = this
                        val success = ota?.setOtaFile(otaBuffer) ?: false

                        // Both begin and setOtaFile must report true. Otherwise only otaStarting
                        // is cleared and otaAvailable stays true.
                        if(ota?.begin(context) ?: false && success) {
                            data.otaActive = true

                            scope.launch {
                                // Progress 100 ends the update: every flag is reset, otaComplete
                                // is set, and this collector cancels its own coroutine.
                                ota.updateProgress.collect {
                                    data.otaProgress = it
                                    if(it == 100) {
                                        data.otaActive = false
                                        data.otaAvailable = false
                                        data.otaStarting = false
                                        data.otaProgress = 0
                                        data.otaComplete = true
                                        this.cancel()
                                    }
                                }
                            }
                            scope.launch {
                                ota.logMessage.collect {
                                    // Any log line containing DFUError, in any letter case,
                                    // cancels the update and stops this collector.
                                    if(it.contains("DFUError", ignoreCase = true)) {
                                        cancelDfu()
                                        this.cancel()
                                    }
                                }
                            }
                        } else {
                            data.otaStarting = false
                        }
                    }
                    it.close()
                }
            }
            catch (e: Throwable) {
                // Network, JSON and version errors and the two explicit throws are handled alike;
                // the cause is only printed.
                data.otaAvailable = false
                data.otaStarting = false
                print(e)
            }

        }
        else {
            // Reported like the failures above, so later checks and updates can start
            data.otaStarting = false
            print(Throwable("invalid-model-or-hw-rev"))
        }
    }

    /**
     * Resets every OTA flag except otaComplete, and resets the provider. It is called on
     * disconnect and when the log reports a DFU error.
     */
    internal fun cancelDfu() {
        data.otaProgress = 0
        data.otaActive = false
        data.otaStarting = false
        data.otaAvailable = false
        ota?.reset()
    }

    /**
     * Returns a fixed value. The serial parsed from the device name is kept in data.serialNumber.
     */
    override fun serialNumber(): String {
        return "Unknown"
    }
}
