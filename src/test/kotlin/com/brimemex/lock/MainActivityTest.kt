/*
 * Robolectric tests of the main activity with a simulated lock. They cover first-start consent and
 * permission prompts, the location check, tab navigation, adding and restoring a lock, a rotation,
 * list recreation and row recycling, lock commands, the settings dialog and proximity. Each test
 * begins with PhoneHost.prepare, whose arguments choose permissions and location and whose result
 * is the service holding the lock lists and database. The test then starts the activity and polls
 * with waitUntil until the expected view or lock state appears.
 */
package com.brimemex.lock

import android.app.AlertDialog as FrameworkAlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.brimemex.lock.ble.device.Lock
import com.brimemex.lock.model.LockData
import com.brimemex.lock.model.PowerMode
import com.brimemex.lock.sim.PhoneHost
import com.brimemex.lock.sim.PhoneHost.app
import com.brimemex.lock.sim.PhoneHost.waitUntil
import com.brimemex.lock.sim.SimulatedLock
import com.brimemex.lock.ui.LockSettingsFragment
import com.brimemex.lock.ui.LocksFragment
import com.brimemex.lock.ui.WebPageFragment
import com.brimemex.lock.ui.adapters.holders.LockViewHolder
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Casts the most recent dialog to the AndroidX AlertDialog, so a framework dialog, or no
     * dialog, fails here.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Reads the standard message view, and a dialog without one fails on the non-null assertion.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun firstStartShowsThePrivacyPolicyThenAsksForThePermissions() {
        // Permissions start ungranted, so the consent dialogs appear before any request.
        PhoneHost.prepare(grantPermissions = false)
        val activity = PhoneHost.start().get()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(latestDialog().message().contains("Privacy Policy"))
        // Accepting the policy leads to the location disclosure, and accepting that triggers the
        // permission request.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { latestDialog().message().contains("collects location data") }
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        // The same code 11 is used below when the request is answered.
        assertEquals(11, request.requestCode)
        // Compared as sets, so the order of the requested permissions does not matter.
        assertEquals(PhoneHost.permissions.toSet(), request.requestedPermissions.toSet())

        // Location refused, nearby devices allowed
        activity.onRequestPermissionsResult(11, request.requestedPermissions, request.requestedPermissions.map {
            // Any permission whose name contains LOCATION is refused, and the rest are granted.
            if (it.contains("LOCATION")) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED }.toIntArray())
        waitUntil { latestDialog().message() == "Location permissions must be granted to allow access to bluetooth" }
    }

    @Test
    fun locationOffAsksToTurnItOn() {
        PhoneHost.prepare(locationOn = false)
        val activity = PhoneHost.start().get()
        // With location off, the activity starts another activity for a result so that location
        // can be turned on.
        waitUntil { shadowOf(activity).nextStartedActivityForResult != null }
    }

    @Test
    fun tabsSwitchBetweenTheirPages() {
        val manager = PhoneHost.prepare()
        val activity = PhoneHost.start().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        val title = activity.findViewById<TextView>(R.id.action_bar_title)
        // mapOf keeps insertion order, so the support page is visited last and its title is the
        // one checked after the loop.
        val pages = mapOf(R.id.navigation_about to "https://vendor-site.example/bluetooth",
            R.id.navigation_support to "https://vendor-site.example/bluetooth-support")
        for ((item, url) in pages) {
            nav.selectedItemId = item
            // Passes once a visible web page fragment's WebView has last loaded the tab's address.
            waitUntil { activity.supportFragmentManager.fragments.any { it is WebPageFragment && it.isVisible &&
                    shadowOf(it.requireView().findViewById<WebView>(R.id.fragment_support_webview)).lastLoadedUrl == url } }
        }
        assertEquals("Support", title.text)
        nav.selectedItemId = R.id.navigation_groups
        // The groups and locks pages are found by their fragment tags.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("groups")?.isVisible == true }
        assertEquals("Groups", title.text)
        nav.selectedItemId = R.id.navigation_locks
        waitUntil { activity.supportFragmentManager.findFragmentByTag("locks")?.isVisible == true }
        assertEquals("Locks", title.text)

        // The service runs in the foreground while the app is up
        assertEquals("Bauer Smart Lock is active",
            shadowOf(manager).lastForegroundNotification.extras.getString("android.title"))
    }

    @Test
    fun aLockAddedFromTheSheetIsSavedAndFoundOnTheNextStart() {
        val first = PhoneHost.prepare()
        val lock = SimulatedLock(app)
        val row = PhoneHost.addLock(PhoneHost.start().get(), lock)
        waitUntil { row.binding.lockTitle.text == "Bauer 12345678" }
        assertEquals("Connected", row.binding.lockStatus.text)
        // The closed sheet no longer follows the discovered locks
        waitUntil { (first.discoveredBauerDevices as MutableStateFlow).subscriptionCount.value == 0 }

        // A new binding to the device manager reads what the first run saved.
        val manager = PhoneHost.bindDeviceManager()
        PhoneHost.start()
        waitUntil { manager.savedBauerDevices.value.isNotEmpty() }
        // Exactly one lock was saved, with the simulated lock's address as its id and the lock's
        // serial number.
        val saved = manager.savedBauerDevices.value.single() as com.brimemex.lock.ble.device.Lock
        assertEquals(lock.address, saved.id)
        assertEquals("12345678", saved.data.serialNumber)
        // The saved lock connects again when it is seen
        waitUntil {
            lock.advertise()
            saved.data.isConnected
        }
    }

    @Test
    fun aRotationKeepsTheConnectedLockAndItsOpenSettings() {
        val manager = PhoneHost.prepare()
        val lock = SimulatedLock(app)
        val controller = PhoneHost.start()
        PhoneHost.addLock(controller.get(), lock).binding.settingsButton.performClick()
        // Returns the one settings fragment in the locks page's child manager, or null when there
        // is none or there are several.
        fun settings(activity: MainActivity) = (activity.supportFragmentManager.findFragmentByTag("locks") as LocksFragment)
            .childFragmentManager.fragments.filterIsInstance<LockSettingsFragment>().singleOrNull()
        waitUntil { settings(controller.get())?.dialog?.isShowing == true }

        // The activity is destroyed for a configuration change and made again from its saved state
        val state = Bundle()
        // The saved Bundle is what the new activity is set up from.
        controller.saveInstanceState(state).pause().stop()
        // Marks the activity as changing configuration, so the destroy is treated as a rotation
        // and not as a final finish.
        ReflectionHelpers.setField(controller.get(), "mChangingConfigurations", true)
        controller.destroy()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        // The restored settings dialog must show again and carry the lock's name.
        waitUntil { settings(activity)?.dialog?.isShowing == true && settings(activity)!!.binding.lockName.text.toString() == lock.name }
        val list = activity.findViewById<RecyclerView>(R.id.fragment_locks_list)
        waitUntil { (list.findViewHolderForAdapterPosition(0) as? LockViewHolder)?.binding?.lockStatus?.text == "Connected" }
        // The manager's single saved lock stayed connected through the rotation.
        assertTrue((manager.savedBauerDevices.value.single() as Lock).data.isConnected)
    }

    @Test
    fun theLockListComesBackWithItsViewAndARecycledRowShowsOnlyItsLock() {
        val manager = PhoneHost.prepare()
        val lock = SimulatedLock(app)
        val activity = PhoneHost.start().get()
        PhoneHost.addLock(activity, lock)
        // Counts the collectors of the saved-lock flow, to show that the rebuilt view leaves no
        // extra collector behind.
        val collectors = (manager.savedBauerDevices as MutableStateFlow).subscriptionCount
        val before = collectors.value
        val locks = activity.supportFragmentManager.findFragmentByTag("locks")!!
        // Detach and attach destroy and rebuild the fragment's view while the fragment itself
        // remains.
        activity.supportFragmentManager.beginTransaction().detach(locks).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(locks).commitNow()
        val list = locks.requireView().findViewById<RecyclerView>(R.id.fragment_locks_list)
        waitUntil { (list.findViewHolderForAdapterPosition(0) as? LockViewHolder)?.binding?.lockTitle?.text == lock.name }
        assertEquals(before, collectors.value)
        val row = list.findViewHolderForAdapterPosition(0) as LockViewHolder

        // The row is recycled for another lock: the first lock's changes no longer reach it
        val first = row.binding.lock!!
        // Rebinds the row to a different lock built with its own LockData.
        row.bind(Lock(context = app, delegate = manager.obCentralManager, lockData = LockData("other")))
        first.data.batteryLevel = 10
        // The first lock's battery change to 10 leaves the row's battery icon at level 50.
        assertEquals(50, row.binding.batteryLevel.drawable.level)
    }

    @Test
    fun lockAndUnlockButtonsReachTheLockAndItsStateComesBack() {
        PhoneHost.prepare()
        val lock = SimulatedLock(app)
        val row = PhoneHost.addLock(PhoneHost.start().get(), lock)
        row.binding.lockButton.performClick()
        // The status text changes only after the lock's state comes back to the app.
        waitUntil { row.binding.lastLockedStatus.text.startsWith("Locked at ") }
        assertTrue(lock.locked)
        row.binding.unlockButton.performClick()
        waitUntil { row.binding.lastLockedStatus.text.startsWith("Unlocked at ") }
        assertFalse(lock.locked)

        // In storage mode the buttons only explain why nothing happens
        row.binding.lock!!.data.powerMode = PowerMode.STORAGE.ordinal
        waitUntil { lock.powerMode.value.contentEquals(byteArrayOf(2)) }
        row.binding.lockButton.performClick()
        waitUntil { latestDialog().message().contains("storage mode") }
        // Only the lock and unlock clicks reached the lock, and the storage-mode click sent no
        // state request.
        assertEquals(2, lock.stateRequests.size)
    }

    @Test
    fun settingsSaveTheLockAndDeleteRemovesIt() {
        val manager = PhoneHost.prepare()
        val lock = SimulatedLock(app)
        val activity = PhoneHost.start().get()
        val row = PhoneHost.addLock(activity, lock)
        val locks = activity.supportFragmentManager.findFragmentByTag("locks") as LocksFragment
        // Opens settings from the row and waits for a shown dialog. It takes the newest such
        // fragment once that fragment has loaded the lock's name, since earlier instances may
        // remain in the child manager.
        fun openSettings(): LockSettingsFragment {
            row.binding.settingsButton.performClick()
            waitUntil { locks.childFragmentManager.fragments.any { it is LockSettingsFragment && it.dialog?.isShowing == true } }
            return locks.childFragmentManager.fragments.filterIsInstance<LockSettingsFragment>().last().also {
                waitUntil { it.binding.lockName.text.toString() == row.binding.lock!!.data.name }
            }
        }

        var settings = openSettings()
        // Edits the name, power mode, proximity switch and distance, then confirms with the
        // dialog's positive button.
        settings.binding.lockName.setText("Front door")
        settings.binding.powerModeLowPower.performClick()
        settings.binding.proximityModeEnableSwitch.isChecked = true
        settings.binding.proximityModeDistance.value = 70f
        (settings.dialog as FrameworkAlertDialog).getButton(FrameworkAlertDialog.BUTTON_POSITIVE).performClick()
        val dao = manager.database.locksDao()
        // Room queries run on the IO dispatcher, since Room rejects them on the main thread by
        // default.
        waitUntil { runBlocking(Dispatchers.IO) { dao.getLock(lock.address) }?.name == "Front door" }
        val stored = runBlocking(Dispatchers.IO) { dao.getLock(lock.address) }!!
        // Every edited field was stored in the lock's database row.
        assertEquals(PowerMode.LOW_POWER.ordinal, stored.powerMode)
        assertTrue(stored.proxModeEnabled)
        assertEquals(70, stored.proxModeActivationDistance)
        // The row title and the power-mode byte on the lock follow the saved settings.
        waitUntil { row.binding.lockTitle.text == "Front door" && lock.powerMode.value.contentEquals(byteArrayOf(1)) }

        settings = openSettings()
        // Reopened settings load the saved name.
        assertEquals("Front door", settings.binding.lockName.text.toString())
        settings.binding.settingsTrashButton.performClick()
        waitUntil { latestDialog().isShowing && latestDialog().message().contains("delete this lock") }
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deletion empties both the manager's in-memory list and the database table.
        waitUntil { manager.savedBauerDevices.value.isEmpty() && runBlocking(Dispatchers.IO) { dao.getLocks() }.isEmpty() }
        // The deleted lock ends up disconnected.
        waitUntil { !row.binding.lock!!.data.isConnected }
    }

    @Test
    fun proximityTellsTheLockWhenThePhoneComesInRange() {
        PhoneHost.prepare()
        val lock = SimulatedLock(app)
        val row = PhoneHost.addLock(PhoneHost.start().get(), lock)
        val data = row.binding.lock!!.data
        data.proxModeActivationDistance = 50 // in range above -75 dBm
        data.proxModeEnabled = true
        // -70 is above the -75 threshold, so the lock should be told the phone is in range.
        lock.rssi = -70
        waitUntil { data.rssi == -70 }
        waitUntil { lock.proximity.value.contentEquals(byteArrayOf(1)) }
        assertTrue(data.proxInRange)
        // -80 is below the threshold, so the lock is told the phone is out of range.
        lock.rssi = -80
        waitUntil { lock.proximity.value.contentEquals(byteArrayOf(0)) }
        assertFalse(data.proxInRange)
        assertArrayEquals(byteArrayOf(0), lock.proximity.value)
    }
}
