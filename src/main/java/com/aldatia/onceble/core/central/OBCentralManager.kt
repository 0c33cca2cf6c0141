/*
 * Turns Bluetooth LE scan results into peripheral objects and forwards peripheral connection
 * outcomes to the handlers stored per event kind. Each scan result is posted to the main looper.
 * It is then matched to a peripheral by device address, which is created on first sight from the
 * registered prototypes or as a plain OBPeripheral. Peripherals call back through the delegate
 * methods, and this class maps those calls to events. Handlers must be stored with on before their
 * events fire, because events with no stored handler are dropped.
 */
package com.aldatia.onceble.core.central

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.aldatia.onceble.OBLog
import com.aldatia.onceble.core.gatt.OBGatt
import com.aldatia.onceble.core.peripheral.OBAdvertisementData
import com.aldatia.onceble.core.peripheral.OBPeripheral

/**
 * Scans for devices, makes one peripheral per device address (of the first registered type whose
 * isTypeMatchFor accepts it) and reports to the handler kept for each OBEvent. BleReady fires once
 * Bluetooth is on after construction, and again each time it is switched back on.
 */
class OBCentralManager(logEnabled: Boolean, private val context: Context) : OBPeripheralDelegate {
    private val TAG = "OBCentralManager"
    private val log = OBLog(logEnabled)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null when the system has no Bluetooth service; then bleIsEnabled is false and startScanning
     * returns without scanning.
     */
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    private val registeredTypes = mutableListOf<OBPeripheral<out OBGatt>>()
    private val peripherals = HashMap<String, OBPeripheral<out OBGatt>>()
    /**
     * Addresses whose peripheral came from a registered type; only these also get
     * DiscoveredRegisteredType.
     */
    private val registeredAddresses = HashSet<String>()
    /**
     * Addresses already reported since the last startScanning, which clears it; used to drop
     * repeat advertisements.
     */
    private val seenInScan = HashSet<String>()
    /**
     * Lets peripheralDisconnected tell a dropped connection from a connection that never
     * completed.
     */
    private val connectedPeripherals = HashSet<OBPeripheral<out OBGatt>>()
    /**
     * Keyed by OBEvent.raw, so there is one handler per event kind and a later on call for the
     * same kind replaces the earlier one.
     */
    private val handlers = HashMap<Int, OBEvent>()
    private var scanOptions: OBScanOptions? = null

    var scanState = ScanState.Idle
        private set

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A missing extra yields ERROR and any other state, such as turning on or off, matches
            // no branch and is ignored.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                BluetoothAdapter.STATE_ON -> bleReady()
                BluetoothAdapter.STATE_OFF -> scanState = ScanState.Stopped
            }
        }
    }

    init {
        context.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        // Posted, so that the handlers set right after construction are in place
        handler.post { if (bleIsEnabled()) bleReady() }
    }

    private fun bleReady() {
        log.i(TAG, "Bluetooth is on")
        event(OBEvent.BleReady())?.handler?.invoke()
    }

    /**
     * Looks up by the raw key of a fresh instance; the safe cast returns the stored event typed as
     * E, or null when no handler was set for that kind.
     */
    private inline fun <reified E : OBEvent> event(key: E): E? = handlers[OBEvent.raw(key)] as? E

    fun register(peripheral: OBPeripheral<out OBGatt>) {
        registeredTypes += peripheral
    }

    fun on(event: OBEvent) {
        handlers[OBEvent.raw(event)] = event
    }

    fun bleIsEnabled(): Boolean = adapter?.isEnabled == true

    fun startScanning(options: OBScanOptions) {
        val scanner = adapter?.bluetoothLeScanner ?: return
        scanOptions = options
        seenInScan.clear()
        val filters = options.serviceUids.map { ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build() }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // An empty filter list is passed as null, so the scanner applies no filter.
        scanner.startScan(filters.ifEmpty { null }, settings, scanCallback)
        scanState = ScanState.Scanning
        log.i(TAG, "Scanning started")
    }

    fun stopScanning() {
        // After a failed scan or Bluetooth switching off the state is already Stopped, so stopScan
        // is not called again.
        if (scanState != ScanState.Scanning) return
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        scanState = ScanState.Stopped
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Posting keeps every map update on the main looper, together with the other work of
            // this handler.
            handler.post { discovered(result) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }

        override fun onScanFailed(errorCode: Int) {
            log.e(TAG, "Scan failed: $errorCode")
            scanState = ScanState.Stopped
        }
    }

    private fun discovered(result: ScanResult) {
        val advData = OBAdvertisementData(result)
        val address = result.device.address
        // Example: the first advertisement from address A creates its peripheral and adds A to
        // seenInScan, so the discovery handler fires. A second one from A in the same scan still
        // updates the device and advertisement data on the next line, but returns before the
        // handlers unless allowDuplicatesKey is true.
        val peripheral = peripherals.getOrPut(address) { newPeripheral(advData, result) }
        peripheral.setPeripheralForRegisteredType(result.device, advData)
        if (!seenInScan.add(address) && scanOptions?.allowDuplicatesKey != true) return
        event(OBEvent.DiscoveredPeripheral())?.handler?.invoke(peripheral, advData)
        if (address in registeredAddresses) {
            event(OBEvent.DiscoveredRegisteredType())?.handler?.invoke(peripheral, advData)
        }
    }

    private fun newPeripheral(advData: OBAdvertisementData, result: ScanResult): OBPeripheral<out OBGatt> {
        // isTypeMatchFor returns Boolean?, so null counts as no match; an unmatched device gets a
        // plain peripheral and is never added to registeredAddresses.
        val registeredType = registeredTypes.firstOrNull { it.isTypeMatchFor(advData, result) == true }
            ?: return OBPeripheral<OBGatt>(result.device, context, this)
        registeredAddresses += result.device.address
        // The type is chosen only once per address, since getOrPut returns the existing peripheral
        // on later advertisements.
        return registeredType.newInstance(advData, result, this)
    }

    override fun peripheralConnected(obPeripheral: OBPeripheral<out OBGatt>) {
        connectedPeripherals += obPeripheral
        event(OBEvent.ConnectedPeripheral())?.handler?.invoke(obPeripheral)
    }

    /**
     * A peripheral that never completed its connection failed to connect.
     */
    override fun peripheralDisconnected(obPeripheral: OBPeripheral<out OBGatt>) {
        if (connectedPeripherals.remove(obPeripheral)) {
            event(OBEvent.DisconnectedPeripheral())?.handler?.invoke(obPeripheral)
        } else {
            event(OBEvent.FailedToConnectPeripheral())?.handler?.invoke(obPeripheral)
        }
    }

    override fun peripheralDidTimeOut(obPeripheral: OBPeripheral<out OBGatt>) {
        event(OBEvent.PeripheralDidTimeOut())?.handler?.invoke(obPeripheral)
    }
}
