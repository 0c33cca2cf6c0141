/*
 * The phone's part for the tests and the start runs, done the way a phone would: Bluetooth on, the
 * app's permissions granted, location on, the BauerDeviceManager service bound to its binder, and
 * the main looper run (its clock, and the frames with it, following real time) while the app's
 * background work goes on.
 */
package com.brimemex.lock.sim

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.brimemex.lock.MainActivity
import com.brimemex.lock.R
import com.brimemex.lock.ble.device.BauerDeviceManager
import com.brimemex.lock.database.BauerDatabase
import com.brimemex.lock.ui.AddLockFragment
import com.brimemex.lock.ui.adapters.holders.LockViewHolder
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

object PhoneHost {
    val app: Application
        get() = ApplicationProvider.getApplicationContext()

    val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * A phone where the app runs for the first time (its database is the one in this run's files).
     */
    fun prepare(grantPermissions: Boolean = true, locationOn: Boolean = true): BauerDeviceManager {
        BauerDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Frames follow the clock, so that the lock row's endless in-range pulse cannot run it away
        ShadowChoreographer.setPaused(true)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        if (grantPermissions) shadowOf(app).grantPermissions(*permissions)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn)
        return bindDeviceManager()
    }

    /** A new BauerDeviceManager, bound when the app binds its service. */
    fun bindDeviceManager(): BauerDeviceManager {
        val service = Robolectric.buildService(BauerDeviceManager::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BauerDeviceManager::class.java), service.onBind(Intent()))
        return service
    }

    fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * The user adds the advertising lock from the add sheet; returns its row on the Locks tab.
     */
    fun addLock(activity: MainActivity, lock: SimulatedLock): LockViewHolder {
        activity.findViewById<Button>(R.id.custom_add_button).performClick()
        var sheet: AddLockFragment? = null
        waitUntil {
            lock.advertise()
            sheet = activity.supportFragmentManager.fragments.filterIsInstance<AddLockFragment>().singleOrNull()
            sheet?.binding?.discoveredLocksList?.findViewHolderForAdapterPosition(0) != null
        }
        sheet!!.binding.discoveredLocksList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val locks = activity.findViewById<RecyclerView>(R.id.fragment_locks_list)
        waitUntil { locks.findViewHolderForAdapterPosition(0) != null }
        return locks.findViewHolderForAdapterPosition(0) as LockViewHolder
    }

    /** Runs the main looper until the condition holds. */
    fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting")
            Thread.sleep(10)
        }
    }
}
