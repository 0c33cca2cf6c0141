/*
 * Robolectric tests run BauerDeviceManager against a SimulatedLock, from discovery through
 * pairing, device reads, locking and failed connections. Setup prepares the manager through
 * PhoneHost and publishes it in the top-level bauerDeviceManager. It then initialises the manager
 * and waits until its central is scanning, so every test starts with a scan running. The helpers
 * turn the asynchronous discovery and pairing into plain calls by polling with waitUntil. The
 * default time zone is JVM-wide, so the test that changes it depends on tearDown restoring it.
 */
package com.brimemex.lock.ble

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.databinding.Observable
import com.brimemex.lock.BR
import com.brimemex.lock.bauerDeviceManager
import com.brimemex.lock.ble.device.BauerDeviceManager
import com.brimemex.lock.ble.device.Lock
import com.brimemex.lock.sim.PhoneHost
import com.brimemex.lock.sim.PhoneHost.app
import com.brimemex.lock.sim.PhoneHost.waitUntil
import com.brimemex.lock.sim.SimulatedLock
import com.brimemex.lock.wearable.repository.WearableHandler
import com.aldatia.onceble.core.central.ScanState
import java.time.Duration
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BauerDeviceManagerTest {
    private lateinit var manager: BauerDeviceManager
    private lateinit var lock: SimulatedLock
    /**
     * JUnit creates a new instance for each test, so this holds the default zone as it was before
     * that test changed it.
     */
    private val timeZone = TimeZone.getDefault()

    @Before
    fun setUp() {
        manager = PhoneHost.prepare()
        // Anything that reads the top-level bauerDeviceManager then gets the instance under test.
        bauerDeviceManager = manager
        WearableHandler.applicationContext = app
        manager.init(app)
        lock = SimulatedLock(app)
        // Tests start only once the scan is running, which is also what
        // scanningStartsAgainWhenBluetoothIsBackOn stops by hand.
        waitUntil { manager.obCentralManager.scanState == ScanState.Scanning }
    }

    @After
    fun tearDown() {
        // Without this, the zone set in pairsReadsTheLockAndLocksAndUnlocksIt would shift the
        // clock for every later test in the JVM.
        TimeZone.setDefault(timeZone)
    }

    private fun discover(): Lock {
        // The other device is advertised first, so discovery has to leave it out of the list.
        lock.advertiseOtherDevice("11:22:33:44:55:66", "Kitchen speaker")
        lock.advertise()
        waitUntil { manager.discoveredBauerDevices.value.isNotEmpty() }
        // single() throws if the speaker or a second entry for the lock was listed, and the cast
        // fails if the entry is not a Lock.
        return manager.discoveredBauerDevices.value.single() as Lock
    }

    private fun pair(found: Lock): Boolean {
        // Null means the pair callback has not run yet.
        var paired: Boolean? = null
        found.pair { paired = it }
        waitUntil { paired != null }
        return paired!!
    }

    @Test
    fun findsTheLockAmongOtherDevices() {
        val found = discover()
        assertEquals(lock.address, found.id)
        // Name and pairing mode may be filled in after the entry appears, so the test waits for
        // them instead of asserting at once.
        waitUntil { found.data.name == lock.name && found.data.pairingMode }
        assertEquals(-60, found.data.rssi)
    }

    @Test
    fun aSecondStartCommandKeepsTheRunningManager() {
        val central = manager.obCentralManager
        // A start id of 2 plays a second start of the running service; assertSame requires the
        // very same central object afterwards.
        manager.onStartCommand(Intent(app, BauerDeviceManager::class.java), 0, 2)
        assertSame(central, manager.obCentralManager)
    }

    @Test
    fun aLockSavedBeforeItIsConnectedIsConnectedWhenSeen() {
        val found = discover()
        manager.saveLock(found)
        // Identity (===), not equality: the saved list must hold the Lock object that was
        // discovered.
        waitUntil { manager.savedBauerDevices.value.any { it === found } }
        assertTrue(manager.discoveredBauerDevices.value.isEmpty())
        waitUntil {
            // The lock re-advertises on every poll, so the manager keeps seeing it until it
            // connects.
            lock.advertise()
            found.data.isConnected
        }
    }

    @Test
    fun scanningStartsAgainWhenBluetoothIsBackOn() {
        manager.obCentralManager.stopScanning()
        // The scan was stopped by hand, so only the handling of this STATE_ON broadcast can bring
        // the state back to Scanning.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        waitUntil { manager.obCentralManager.scanState == ScanState.Scanning }
    }

    @Test
    fun pairsReadsTheLockAndLocksAndUnlocksIt() {
        val found = discover()
        assertTrue(pair(found))
        assertTrue(found.data.isConnected)
        // The serial number is asserted without waiting, so it must be ready when pairing reports
        // success, while the model is awaited.
        assertEquals("12345678", found.data.serialNumber)
        waitUntil { found.data.model == "LK200" }
        assertEquals("v3.1.0", found.data.firmwareRevision)
        assertEquals("R2", found.data.hardwareRevision)
        lock.notifyBatteryLevel(42)
        waitUntil { found.data.batteryLevel == 42 }

        // Half past midnight here: the time of the state shows on the 12-hour clock
        val now = System.currentTimeMillis()
        // The offset is 30 minutes (1,800,000 ms) minus the milliseconds since UTC midnight, so
        // local time is 00:30. For example, at 14:00 UTC now % 86,400,000 is 50,400,000 and the
        // offset is −48,600,000 (−13:30). The offset always lies between −84,600,000 and
        // +1,800,000, so it fits an Int.
        TimeZone.setDefault(SimpleTimeZone((30 * 60_000 - now % 86_400_000).toInt(), "half past midnight"))
        found.lock()
        waitUntil { found.data.lastStatusLocked }
        assertTrue(lock.locked)
        // The prefix "12:3" allows for minutes passing since now. The message argument shows the
        // actual string on failure.
        assertTrue(found.data.lastStatusTime, found.data.lastStatusTime.startsWith("12:3"))
        assertTrue(found.data.lastStatusTime.endsWith("AM"))
        found.unlock()
        waitUntil { !found.data.lastStatusLocked }
        assertFalse(lock.locked)
        // Byte 4 of each state request, in order: 0x0D came with lock(), 0x0C with unlock(). List
        // equality also fails on any extra request.
        assertEquals(listOf(0x0D, 0x0C), lock.stateRequests.map { it[4].toInt() })
    }

    @Test
    fun anUpdateCheckOfALockWithoutHardwareRevisionEnds() {
        @Suppress("DEPRECATION")
        lock.hardwareRevision.value = ByteArray(0)
        val found = discover()
        assertTrue(pair(found))
        waitUntil { found.data.model == "LK200" }
        // Written by the callback and read by the poll, so both sides synchronise on the list.
        val starting = mutableListOf<Boolean>()
        found.data.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                if (propertyId == BR.otaStarting) synchronized(starting) { starting += found.data.otaStarting }
            }
        })
        found.startDFU()
        // Passes once the most recent otaStarting value recorded is false.
        waitUntil { synchronized(starting) { starting.lastOrNull() == false } }
        assertFalse(found.data.otaAvailable)
    }

    @Test
    fun aFailingConnectionEndsAfterItsRetries() {
        val found = discover()
        // This is set after discovery, so the lock is found but refuses connections.
        lock.acceptsConnections = false
        assertFalse(pair(found))
        assertFalse(found.data.isConnected)
        // Robolectric's shadow records each connectGatt, so one pair call made six connection
        // attempts.
        assertEquals(6, shadowOf(lock.device).bluetoothGatts.size)

        // A lock that never answers: each attempt times out after 5 seconds
        lock.silent = true
        var paired: Boolean? = null
        found.pair { paired = it }
        // This advances the main looper by 6 × 5 s = 30 s of simulated time, one timeout per
        // attempt.
        repeat(6) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) }
        waitUntil { paired != null }
        assertEquals(false, paired)
        // The count is cumulative: 6 from the refused attempts plus 6 from the silent ones.
        assertEquals(12, shadowOf(lock.device).bluetoothGatts.size)
        // After failing, the lock may be connected to again.
        assertTrue(found.isOkToConnect)
    }
}
