/*
 * Runs an Android service that scans for Bluetooth locks and keeps three observable lists of them,
 * discovered, saved and connected, as StateFlows that callers read through the public properties.
 * init must run once before anything else: it builds the central manager, loads the lock database
 * and installs the database observer and the Bluetooth event handlers. Each lock the database
 * reports is moved from the discovered list, or created anew, into the saved list. When BleReady
 * fires, scanning starts; each registered-type advertisement either adds a new lock to the
 * discovered list or connects the matching saved lock. saveLock and deleteLock change the database
 * on the service's coroutine scope.
 */
package com.brimemex.lock.ble.device

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.brimemex.lock.database.BauerDatabase
import com.brimemex.lock.wearable.repository.WearableHandler
import com.brimemex.shared.model.SerializableLock
import com.aldatia.onceble.core.central.OBCentralManager
import com.aldatia.onceble.core.central.OBEvent
import com.aldatia.onceble.core.central.OBScanOptions
import com.aldatia.onceble.core.peripheral.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class BauerDeviceManager : Service() {
    private val TAG = "BauerDeviceManager"
    /**
     * Set only in init; reading it earlier, for example through dispose or saveLock, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var obCentralManager: OBCentralManager
    internal lateinit var database: BauerDatabase
    private var initialized = false
    private lateinit var _context: Context

    /**
     * Each list is replaced by a new list on every change, never mutated in place, so the
     * StateFlow sees a different value and emits it to collectors.
     */
    private val _connectedBauerDevices = MutableStateFlow<List<BauerDevice>>(arrayListOf())
    val connectedBauerDevices: StateFlow<List<BauerDevice>> = _connectedBauerDevices

    private val _discoveredBauerDevices = MutableStateFlow<List<BauerDevice>>(arrayListOf())
    val discoveredBauerDevices: StateFlow<List<BauerDevice>> = _discoveredBauerDevices

    private val _savedBauerDevices = MutableStateFlow<List<BauerDevice>>(arrayListOf())
    val savedBauerDevices: StateFlow<List<BauerDevice>> = _savedBauerDevices

    fun init(context: Context) {
        // Once per service: a second call would add a second central manager, observers and bindings
        if (initialized) return
        // Kept only so onStartCommand can pass it back into init.
        _context = context

        Log.d(TAG, "Initializing BLE Manager...")
        obCentralManager = OBCentralManager(false, context = context)
        // The DiscoveredRegisteredType handler below casts every peripheral it receives to Lock,
        // so Lock is the type registered here.
        obCentralManager.register(Lock(context = applicationContext, delegate = obCentralManager))
        Log.i(TAG, "BLE Manager initialized...")

        database = BauerDatabase.getInstance(this)
        // The observers and bindings need the database and the central manager, so they come after
        // both are assigned.
        setDbObservers()
        addBluetoothEventBindings()
        initialized = true
    }

    private fun setDbObservers() {
        // observeForever is not tied to a lifecycle, so this observer stays attached for as long
        // as the LiveData lives. Every emission rescans the whole table, and locks already in the
        // saved list are skipped, so repeated emissions add no duplicates.
        database.locksDao().getLocksAsync().observeForever {
            Log.i(TAG, "Number of locks: ${it.size}")
            for (lockData in it) {
                //Save the lock if it isn't in the saved list yet
                if (!listContainsLock(savedBauerDevices.value, lockData.id)) {
                    // The discovered instance is reused so its advertisement collector and
                    // peripheral state carry over into the saved list.
                    val discoveredLock = getLockFromList(discoveredBauerDevices.value, lockData.id)
                    if(discoveredLock != null) {
                        // A discovered lock moves to the saved list, connected or not; one that is
                        // not connected is connected when it is seen again.
                        addLockToList(_savedBauerDevices, discoveredLock)
                    }
                    //If the lock is not in the discovered list, create a new lock and set its data
                    else {
                        addLockToList(_savedBauerDevices, Lock(context = this, delegate = obCentralManager, lockData = lockData))
                    }
                    // Removing it from the discovered list means a later advertisement finds it in
                    // the saved list and takes the connect branch.
                    removeLockFromList(_discoveredBauerDevices, lockData.id)
                }
            }
        }
    }

    //Method to reset our discovered lock instance so we can listen for it again.
    fun forceRediscoverDevice(id: String) {
        // Once it is gone from the discovered list, the next advertisement from that address adds
        // it again and starts a new collector.
        removeLockFromList(_discoveredBauerDevices, id)
    }

    /**
     * Every element is cast to Lock, so any other BauerDevice in the list throws
     * ClassCastException. The whole list is walked without stopping early; an empty list gives
     * false.
     */
    private fun listContainsLock(list: List<BauerDevice>, lockId: String): Boolean {
        var contains = false
        list.forEach{
            if((it as Lock) .id == lockId)
                contains = true
        }
        return contains
    }

    /**
     * Returns the last matching element when ids repeat, and null when none match. It uses the
     * same cast as listContainsLock.
     */
    private fun getLockFromList(list: List<BauerDevice>, lockId: String): Lock? {
        var lock: Lock? = null
        list.forEach {
            if((it as Lock) .id == lockId)
                lock = it
        }
        return lock
    }

    /**
     * No duplicate check is made here; callers test membership first.
     */
    private fun addLockToList(list: MutableStateFlow<List<BauerDevice>>, lock: Lock) {
        list.value = list.value + listOf(lock)
    }

    /**
     * minus with a list removes every element equal to the found lock, not just the first. When no
     * id matches, the flow is left unchanged and nothing is emitted.
     */
    private fun removeLockFromList(list: MutableStateFlow<List<BauerDevice>>, lockId: String) {
        getLockFromList(list.value, lockId)?.let {
            list.value = list.value - listOf(it)
        }
    }

    /**
     * Ends scanning, removes the foreground notification and asks the system to stop this service;
     * onDestroy then cancels the coroutine scope.
     */
    fun dispose() {
        obCentralManager.stopScanning()
        stopForeground(true)
        stopSelf()
    }

    private fun addBluetoothEventBindings() {
        obCentralManager.on(OBEvent.BleReady {
            Log.i(TAG, "BLE Ready\nScanning started...")
            startScanning()
        })
        obCentralManager.on(OBEvent.DiscoveredPeripheral { _, _ ->
        })
        // The lock's Bluetooth address is used as the lookup id, so saved lock ids must equal
        // addresses for a saved lock to be found. A null address becomes "", which matches only a
        // lock whose id is empty.
        obCentralManager.on(OBEvent.DiscoveredRegisteredType { obPeripheral, obAdvertisementData ->
            //Device found with a matching registered type.
            Log.i(TAG, "DiscoveredRegisteredType ${obAdvertisementData}")
            obPeripheral as Lock
            val lockToConnectTo = getLockFromList(_savedBauerDevices.value, obPeripheral.systemDevice?.address ?: "")
            if(lockToConnectTo == null) {
                //If the bauer lock doesn't already exist in our list (by mac address), create it
                if(getLockFromList(_discoveredBauerDevices.value, obPeripheral.systemDevice?.address ?: "") == null) {
                    addLockToList(_discoveredBauerDevices, obPeripheral)
                    // This collector runs on the service scope, which is cancelled when the service
                    // is destroyed.
                    scope.launch {
                        //Keep name, pairing mode and rssi updated from advertisements
                        obPeripheral.latestAdvData.collect {
                            // Name and pairing mode are taken only from advertisements whose name
                            // contains "Bauer". Pairing mode is true only when the first
                            // manufacturer-data byte is 1; empty manufacturer data leaves the
                            // previous value.
                            if(it?.scanResult?.scanRecord?.deviceName != null) {
                                if(it.scanResult.scanRecord?.deviceName!!.contains("Bauer")) {
                                    obPeripheral.data.name = it.scanResult.scanRecord?.deviceName ?: ""
                                    if(it.manufacturerData.isNotEmpty()) {
                                        obPeripheral.data.pairingMode = it.manufacturerData[0].toInt() == 1
                                    }
                                }
                            }
                            //Always update rssi
                            obPeripheral.latestAdvData.value?.rssi?.let {
                                obPeripheral.data.rssi = it
                            }
                        }
                    }
                }
            }
            else {
                //If the bauer lock already exists in our list, check if it's ready to connect then connect
                //This should recycle the existing connection instance
                if(lockToConnectTo.isOkToConnect) {
                    // Without a cached advertisement nothing is connected, and the next
                    // advertisement tries again.
                    obPeripheral.latestAdvData.value?.let {
                        lockToConnectTo.setPeripheralForRegisteredType(it.scanResult.device, it)
                        lockToConnectTo.connect { newState ->
                            when(newState) {
                                ConnectionState.connecting ->
                                    print("Connecting to Lock")
                                ConnectionState.connected ->
                                    print("Connected to Lock")
                                ConnectionState.performingGattDiscovery ->
                                    print("Performing gatt discovery on lock")
                                // Only completed GATT discovery marks the lock connected and
                                // pushes it to the wearable; the connecting and connected states
                                // just print.
                                ConnectionState.completedGattDiscovery -> {
                                    print("Completed gatt discovery for lock")
                                    lockToConnectTo.data.isConnected = true
                                    WearableHandler.sendUpdatedLockToWearable(lockToConnectTo)
                                }
                                ConnectionState.disconnecting ->
                                    print("Disconnecting lock")
                                // Clearing initialized along with isConnected lets the lock be set
                                // up again on a later connection.
                                ConnectionState.connectionFailed, ConnectionState.gattDiscoveryFailed,
                                ConnectionState.connectionAttemptTimedOut -> {
                                    print("Connection failed to lock")
                                    lockToConnectTo.data.isConnected = false
                                    lockToConnectTo.initialized = false
                                }
                                // The check skips the reset when the lock never got through GATT
                                // discovery, since the failure branch has already cleared both
                                // flags.
                                ConnectionState.disconnected -> {
                                    if(lockToConnectTo.data.isConnected) {
                                        print("Lock disconnected")
                                        lockToConnectTo.data.isConnected = false
                                        lockToConnectTo.initialized = false
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Only the database row is written here. The lock reaches the saved list when the observer in
     * setDbObservers sees the row in a new emission.
     */
    fun saveLock(lock: Lock) {
        scope.launch(Dispatchers.Default) {
            println("Save Lock ${lock.data.id}")
            database.locksDao().insertLock(lock.data)
        }
    }

    fun deleteLock(lock: Lock) {
        scope.launch(Dispatchers.IO) {
            // When no stored row has this id, nothing is disconnected or removed. The in-memory
            // lock is disconnected and dropped before the row is deleted.
            database.locksDao().getLock(lock.data.id)?.let {
                getLockFromList(_savedBauerDevices.value, it.id)?.disconnect()
                removeLockFromList(_savedBauerDevices, it.id)
                database.locksDao().deleteLock(it)
            }
        }
    }

    private fun startScanning() {
        if(obCentralManager.bleIsEnabled()) {
            // allowDuplicatesKey is true so repeated advertisements keep reaching the
            // DiscoveredRegisteredType handler, which feeds rssi updates and reconnects; an empty
            // serviceUids array applies no service filter.
            obCentralManager.startScanning(OBScanOptions(confirmationEnabled = false, allowDuplicatesKey = true, serviceUids = arrayOf()))
        }
        else
            Log.e(TAG, "BLE is not enabled")
    }

    private fun stopScanning() {
        obCentralManager.stopScanning()
    }

    /**
     * Matches on the saved lock's id against serializableLock.id as a string. first throws
     * NoSuchElementException when nothing matches, and that becomes null here. Any other
     * exception, such as a failed cast, is not caught.
     */
    fun getSavedLockUsing(serializableLock: SerializableLock): Lock? {
        return try {
            savedBauerDevices.value.first{ (it as Lock).id == serializableLock.id.toString()} as Lock
        } catch (e: NoSuchElementException) {
            e.message?.let { Log.d(TAG, it) }
            null
        }
    }

    var started = false
    /**
     * All background work, including the advertisement collectors, runs here, and onDestroy
     * cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Only bond-state changes are handled: each new state is printed with the device address, and
     * other actions are ignored.
     */
    private val bondStateReceiver = object: BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            val action: String? = intent?.action
            val device: BluetoothDevice? = intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            when(action) {
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    // BluetoothDevice.ERROR is the fallback when the extra is missing, and it
                    // matches none of the three printed states.
                    val state: Int = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                    val prevState: Int = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)
                    when(state) {
                        BluetoothDevice.BOND_BONDED -> println("Device bonded, ${device?.address}")
                        BluetoothDevice.BOND_BONDING -> println("Device bonding, ${device?.address}")
                        BluetoothDevice.BOND_NONE -> println("Device bond removed, ${device?.address}")
                    }
                }
            }
        }
    }

    private val CHANNEL_ID = "BauerDeviceManager ForegroundService"
    override fun onCreate() {
        super.onCreate()
    }

    /**
     * Bound clients get this service instance through getService and then call init and the other
     * public methods directly.
     */
    inner class LMBinder: Binder() {
        fun getService(): BauerDeviceManager = this@BauerDeviceManager
    }

    private val lMBinder = LMBinder()

    override fun onBind(intent: Intent): IBinder {
        Log.v("LM", "onBind called")
        return lMBinder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.v("LM", "onStartCommand called")
        // init runs only once per service (it returns at once when initialized), so a later start
        // command keeps the running manager.
        if(initialized)
            init(_context)
        // START_STICKY asks the system to recreate the service after it is killed; in that case
        // the new instance starts with initialized false.
        return START_STICKY
    }

    /**
     * The started flag makes repeated calls do nothing after the first foreground start.
     */
    fun startForegroundService() {
        if(!started) {
            startNotification()
            started = true
        }
    }

    override fun onRebind(intent: Intent?) {
        Log.v("LM", "onRebind called")
        super.onRebind(intent)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.v("LM", "onUnbind called")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        Log.v("LM", "onDestroyCalled called")
        scope.cancel()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.v("LM", "onTaskRemoved called")
        super.onTaskRemoved(rootIntent)
    }

    override fun onLowMemory() {
        Log.i("LM", "onLowMemory called")
        super.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        Log.v("LM", "onTrimMemory called")
        super.onTrimMemory(level)
    }

    /**
     * From API 26 on, a notification needs a channel, so one is created before building the
     * notification; creating an existing channel again does not duplicate it.
     */
    private fun startNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val chan = NotificationChannel(
                CHANNEL_ID,
                "BauerDeviceManager Notification Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            manager.createNotificationChannel(chan)
        }

        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
        val notification = notificationBuilder.setContentTitle("Bauer Smart Lock is active")
            .setSmallIcon(com.brimemex.lock.R.drawable.bauer_key)
            .build()
        // The service stays in the foreground under notification id 1 until dispose calls
        // stopForeground.
        startForeground(1, notification)
    }
}
