/*
 * Runs as a started and bound foreground service that keeps the saved and discovered locks and
 * publishes each as a LiveData list. init opens the database, creates the central manager, watches
 * the stored lock rows and the advertisements, and starts a scan that the main-thread handler
 * restarts every minute while Bluetooth is on. Stored rows move matching locks from the discovered
 * map into the saved map. A matching advertisement adds a new discovered lock, updates the signal
 * and name of a known one, or connects a saved one. Bound clients reach this instance through the
 * binder to save, delete, lock or unlock.
 */
package com.brimemex.lock.model

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.brimemex.lock.R
import com.brimemex.lock.database.BauerDatabase
import com.brirarix.onceble.ConnectionState
import com.brirarix.onceble.OBCentralManager
import com.brirarix.onceble.OBPeripheral
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LockManager: Service() {

    /**
     * Set by init and checked by onStartCommand, so one service instance sets up the database, the
     * manager and the observers at most once.
     */
    private var initialized: Boolean = false

    private lateinit var database: BauerDatabase
    private var obCentralManager: OBCentralManager? = null

    private val _savedLocks = MutableLiveData<List<Lock>?>()
    val savedLocks: LiveData<List<Lock>?>
        get() = _savedLocks

    private  val _savedGroups = MutableLiveData<List<Group>?>()
    val savedGroups: LiveData<List<Group>?>
        get() = _savedGroups

    private  val _discoveredLocks = MutableLiveData<List<Lock>?>()
    val discoveredLocks: LiveData<List<Lock>?>
        get() = _discoveredLocks

    /**
     * Keys are lock ids, and the advertisement observer looks them up by the advertiser's device
     * address; one Lock object per id is kept so its connection survives repeated database
     * emissions.
     */
    private var savedLocksMap = mutableMapOf<String, Lock>()
    /**
     * Read by updateData to publish savedGroups.
     */
    private var savedGroupsMap = mutableMapOf<UUID, Group>()

    private var discoveredLocksMap = mutableMapOf<String, Lock>()
    private var pairedLocksMap = mutableMapOf<String, Lock>()

    /**
     * The database and manager must exist before the observers and handlers that use them are
     * registered. Scanning starts at once only when the manager reports Bluetooth enabled, with a
     * null manager or result counting as off. The adapter callback starts it again each time the
     * adapter turns on.
     */
    fun init() {
        initialized = true
        println("Initializing LockManager")
        database = BauerDatabase.getInstance(this)
        obCentralManager = OBCentralManager(false, context = this)
        setDbObservers()
        setupEventHandlers()

        val bleIsEnabled = this.obCentralManager?.bleIsEnabled()

        if (bleIsEnabled == true) {
            startScanning()
        }

        this.obCentralManager?.onBluetoothAdapterStateChanged {
            val state = it

            if (state == BluetoothAdapter.STATE_ON) {
                startScanning()
            }
        }
    }

    /**
     * Stopping the foreground with true removes the notification before stopSelf asks the system
     * to end the service.
     */
    fun dispose() {
        // The repeating scan is taken off the main handler with the manager it calls
        mainHandler.removeCallbacks(scanTimerTask)
        this.obCentralManager?.dispose()
        this.stopForeground(true)
        this.stopSelf()
    }

    private fun setDbObservers() {
        // observeForever has no lifecycle owner, so this observer stays registered for the life of
        // the service. Each emission carries every stored row. Rows whose id is already saved are
        // skipped, so existing Lock objects and their connections are kept.
        database.locksDao().getLocksAsync().observeForever() {
            Log.i("LockManager", "Number of locks: ${it.count()}")

            for (data in it) {
                if (!savedLocksMap.containsKey(data.id)) {
                    // lock not saved yet

                    // check if lock exists in discovered devices,
                    // if it exists already, does a connection exist at this point, if it does, is persistant, add to saved locks
                    val discoveredLock = discoveredLocksMap[data.id]

                    // A discovered lock is saved whether or not it is connected; one that is not
                    // connected is connected when it is seen again.
                    if (discoveredLock != null) {
                        savedLocksMap[data.id] = discoveredLock
                    } else {
                        // With no advertisement seen yet, the Lock is built from the stored row
                        // alone, and the observer attaches a peripheral once that address
                        // advertises.
                        savedLocksMap[data.id] = Lock(data = data, context = this)
                    }

                    // The lock is removed from the discovered list, so a saved id never shows in
                    // both lists.
                    discoveredLocksMap.remove(data.id)

                }
            }

            for (it in savedLocksMap.entries) {
                println("Saved Map data ${it.key}  ${it.value.id}")
            }

            // Both lists are republished because one row can move a lock from the discovered list
            // to the saved one.
            updateData()
            updateDiscoveredLocks()
        }
    }

    private fun setupEventHandlers() {
        // Each peripheral the manager discovers gets the shared advertisement observer.
        obCentralManager?.onOBPeripheralDiscovered {
            processPeripheralDiscovered(it)
        }
    }

    fun processPeripheralDiscovered(obPeripheral: OBPeripheral) {
        // The same observer instance is attached to every peripheral, so all advertisements run
        // through one handler on the main thread.
        obPeripheral.latestAdvData.observeForever(this.discoveredPeripheralObserver)
    }

    //////////////// Scan timer stuff ////////////////////////
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    // Restarts the BLE scan once a minute
    private val scanTimerTask: Runnable = object : Runnable {
        // Reuses the last filter choice made through refreshBLE and then reposts itself, so the
        // loop runs until removeCallbacks is called in startScanning, stopScanning or dispose.
        override fun run() {
            refreshBLE(usingFilter)
            mainHandler.postDelayed(this, 60000)
        }
    }

    /**
     * Removing before posting keeps a single loop even when both init and the adapter-on callback
     * call this; the first refresh runs on the next pass of the main looper.
     */
    fun startScanning() {
        mainHandler.removeCallbacks(scanTimerTask)
        mainHandler.post(scanTimerTask)
    }

    fun stopScanning() {
        mainHandler.removeCallbacks(scanTimerTask)
        obCentralManager?.stopScanning()
    }

    /**
     * Starts true, so the periodic scan stays filtered until refreshBLE is called with false.
     */
    var usingFilter: Boolean = true

    /**
     * The discovered map is cleared and the empty list published, so only locks that advertise
     * after the restart reappear; saved locks are not touched.
     */
    fun refreshBLE(useFilter: Boolean) {
        usingFilter = useFilter
        print("Refreshing BLE scan")

        obCentralManager?.stopScanning()

        discoveredLocksMap.clear()
        updateDiscoveredLocks()

        obCentralManager?.startScanning(useFilter = useFilter)
    }

    private val discoveredPeripheralObserver: Observer<ScanResult> =
        Observer<ScanResult> {
            // An advertisement listing this service UUID marks the device as a lock, as does a
            // name check below.
            val bauerService = UUID.fromString("0000cdfa-0000-1000-8000-00805f9b34fb")

            var isBauer = false

            // Any listed service UUID that matches is enough; either name check below can also set
            // the flag.
            if (it.scanRecord?.serviceUuids != null) {
                for (serviceUuid in it.scanRecord!!.serviceUuids) {
                    if (serviceUuid.uuid == bauerService) {
                        isBauer = true
                    }
                }
            }

            if (it.scanRecord?.deviceName?.contains("Bauer") == true) {
                isBauer = true
            } else if (it.device.name?.contains("Bauer") == true) {
                isBauer = true
            }


            if (isBauer) {
                // Three cases by device address: unknown to both maps creates a discovered Lock,
                // known only as discovered refreshes its rssi and name, and saved tries a
                // connection.
                if (!savedLocksMap.containsKey(it.device.address) && !discoveredLocksMap.containsKey(it.device.address)) {

                    // lock not saved yet and not in discoveredLocks
                    val lock = Lock(it.device, it, this)

                    discoveredLocksMap[lock.data.id] = lock

                    updateDiscoveredLocks()
                } else if (!savedLocksMap.containsKey(it.device.address)){
                    discoveredLocksMap[it.device.address]?.data?.rssi = it.rssi

                    // Prefer the longer of the device name and the advertised name
                    if ((it.device.name?.length ?: 0) > it.scanRecord?.deviceName?.length ?: 0) {
                        discoveredLocksMap[it.device.address]?.data?.name = it.device.name
                    } else {
                        discoveredLocksMap[it.device.address]?.data?.name = it.scanRecord?.deviceName ?: ""
                    }
                } else {
                    val savedLock = savedLocksMap[it.device.address]

                    if (savedLock != null)
                        // isOkToConnect gates the attempt, so a saved lock's repeated
                        // advertisements start a connection only when the Lock allows it.
                        if (savedLock.isOkToConnect()) {
                            // The device and scan result just seen are attached before connect, so
                            // the connection targets the current advertiser.
                            savedLock.setPeripheral(it.device, it)

                            savedLocksMap[it.device.address]?.connect() {
                                // Only completedGattDiscovery marks the lock connected.
                                // disconnected clears the flags only if the lock was connected,
                                // and connectionFailed clears them either way; the next
                                // advertisement can try again if isOkToConnect allows.
                                when (it) {
                                    ConnectionState.disconnected -> {
                                        if (savedLock.data.isConnected) {
                                            print("Lock disconnected")
                                            savedLock.data.isConnected = false
                                            savedLock.initialized = false
                                        }
                                    }
                                    ConnectionState.connecting -> {
                                        print("Connecting to Lock")
                                    }
                                    ConnectionState.connected -> {
                                        print("Connected to Lock")
                                    }
                                    ConnectionState.performingGattDiscovery -> {
                                        print("Performing gatt discovery on lock")
                                    }
                                    ConnectionState.completedGattDiscovery -> {
                                        print("Completed gatt discovery for lock")
                                        savedLock.data.isConnected = true
                                    }
                                    ConnectionState.disconnecting -> {
                                        print("Disconnecting lock")
                                    }
                                    ConnectionState.connectionFailed -> {
                                        print("Connection failed to lock")
                                        savedLock.data.isConnected = false
                                        savedLock.initialized = false
                                    }
                                    else -> {

                                    }
                                }
                            }
                        }
                }
            }
        }

    private fun updateData() {
        // The map values are copied into new lists, so observers hold a snapshot that later map
        // changes do not alter; postValue delivers it on the main thread.
        val newLocks = mutableListOf<Lock>()
        val newGroups = mutableListOf<Group>()

        for (lock in savedLocksMap.entries) {
            newLocks.add(lock.value)
        }

        GlobalScope.launch(Dispatchers.Main) {
            _savedLocks.postValue(newLocks)
        }

        for (group: Group in savedGroupsMap.values) {
            newGroups.add(group)
        }

        GlobalScope.launch(Dispatchers.Main) {
            _savedGroups.postValue(newGroups)
        }
    }

    private fun updateDiscoveredLocks() {
        val newDiscoveredLocks = mutableListOf<Lock>()

        for (lock in discoveredLocksMap.entries) {
            newDiscoveredLocks.add(lock.value)
        }

        GlobalScope.launch(Dispatchers.Main) {
            _discoveredLocks.postValue(newDiscoveredLocks)
        }
    }

    //////////// DATABEE CALLS /////////////

    fun saveLock(lock: Lock) {
        // Only the row is inserted; the database observer then moves the lock into the saved map
        // and republishes both lists.
        GlobalScope.launch(Dispatchers.Default) {
            println("Save Lock ${lock.data.id}")
            database.locksDao().insertLock(lock.data)
        }

    }

    fun deleteLock(lock: Lock) {
        GlobalScope.launch(Dispatchers.IO) {
            // The stored row is read first and its id used for the map and the delete; the
            // disconnect and the map removal finish on the main thread before the row is deleted.
            val lockData = database.locksDao().getLock(lock.data.id)

            // The maps are only changed on the main thread, where advertisements and database
            // emissions are handled
            withContext(Dispatchers.Main) {
                savedLocksMap[lockData.id]?.disconnectPeripheral()

                savedLocksMap.remove(lockData.id)
            }

            database.locksDao().deleteLock(lockData)
        }
    }

    fun lockLock(lock: Lock) {
        // Locking is sent only when the lock is marked connected, which happens once gatt
        // discovery has completed.
        if (lock.data.isConnected) {
            lock.lock()
        }
    }

    fun unlockLock(lock: Lock) {
        lock.unlock()
    }

    ////////////////// RUNNING SERVICE ////////////////
    private val CHANNEL_ID = "LockManager ForegroundService"

    /**
     * Bound clients call getService to reach this instance, so they share the maps and LiveData
     * used by the scan and database callbacks.
     */
    inner class LMBinder : Binder() {
        fun getService() : LockManager {
            return this@LockManager
        }
    }

    private val lMBinder: IBinder = LMBinder()

    override fun onBind(intent: Intent): IBinder {
        Log.v("LM","onBind called")
        return lMBinder
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.v("LM","onStartCommand called")
        // The notification is started on every start command, before init, so each start puts the
        // service in the foreground.
        startNotification()
        // init runs on the first start command, also when the system restarts the service; a later
        // start command keeps the running manager.
        if(!initialized) {
            init()
        }
        // START_STICKY asks the system to recreate the service and call onStartCommand again after
        // it kills the process.
        return START_STICKY
    }

    override fun onRebind(intent: Intent?) {
        Log.v("LM","onRebind called")
        super.onRebind(intent)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.v("LM","onUnbind called")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        Log.v("LM","onDestroyCalled called")
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.v("LM","onTaskRemoved called")
        super.onTaskRemoved(rootIntent)
    }

    override fun onLowMemory() {
        Log.i("LM","onLowMemory called")

        super.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        Log.v("LM","onTrimMemory called")
        super.onTrimMemory(level)
    }

    private fun startNotification() {

        // Notification channels exist from API 26. Creating a channel whose id already exists does
        // not add another, so repeated calls keep one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val chan = NotificationChannel(CHANNEL_ID, "LockManager Notification Channel", NotificationManager.IMPORTANCE_DEFAULT)
            val manager =  (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            manager.createNotificationChannel(chan)
        }

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Bauer Smart Lock is active")
            .setSmallIcon(R.drawable.bauer_key)
            .build()

        // The id ties this notification to the foreground service, and Android requires it to be
        // non-zero.
        startForeground(1, notification)
    }
}
