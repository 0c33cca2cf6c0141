/*
 * Tests run WatchActivity's screen under Robolectric, with phone and watch joined through the
 * in-process data layer. phoneSends puts a lock as JSON on the FromHandheld path, HandheldListener
 * receives it, and the test waits until the screen shows its name. Whatever the watch sends back
 * on FromWear is collected by PhoneSide. The data layer delivers only to services that are created
 * and not yet destroyed, so both services are created before each test and destroyed after it. The
 * round and notround qualifiers select the two screen layouts.
 */
package com.brimemex.lock.screen

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.brimemex.lock.WatchActivity
import com.brimemex.lock.repository.HandheldHandler
import com.brimemex.lock.repository.HandheldListener
import com.brimemex.lock.sim.PhoneHost.waitUntil
import com.brimemex.shared.enumuration.ConnectionState
import com.brimemex.shared.enumuration.LockState
import com.brimemex.shared.enumuration.Path
import com.brimemex.shared.model.SerializableLock
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The phone's side of the data layer: what the watch sends it. */
class PhoneSide : WearableListenerService() {
    /**
     * Locks the watch sent, in order of delivery; tests read it through phone.get().
     */
    val received = mutableListOf<SerializableLock>()

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        // Every put reaches every running service, including phoneSends' own FromHandheld item, so
        // the path filter keeps only what the watch sent.
        dataEvents.filter { it.dataItem.uri.path == Path.FromWear.raw }.forEach { received += SerializableLock(it.dataItem.data) }
    }
}

@RunWith(RobolectricTestRunner::class)
class WatchTest {
    @get:Rule
    val compose = createAndroidComposeRule<WatchActivity>()

    private lateinit var watchListener: ServiceController<HandheldListener>
    private lateinit var phone: ServiceController<PhoneSide>

    @Before
    fun setUp() {
        // create() registers the service with the data layer, and destroy() in tearDown removes it
        // again. Without that, services from earlier tests would stay in the process-wide set and
        // keep receiving.
        watchListener = Robolectric.buildService(HandheldListener::class.java).create()
        phone = Robolectric.buildService(PhoneSide::class.java).create()
    }

    @After
    fun tearDown() {
        watchListener.destroy()
        phone.destroy()
    }

    private fun phoneSends(lock: SerializableLock) {
        // Delivery happens later on the main thread, so the screen is not updated when this call
        // returns.
        Wearable.getDataClient(compose.activity).putDataItem(
            PutDataRequest.create(Path.FromHandheld.raw).setData(Gson().toJson(lock).toByteArray()).setUrgent())
        // Waits up to 5 s for the lock's name to appear, so each test acts on a screen that
        // already shows the lock.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(lock.name).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * True only for exactly one node, so a missing text or a duplicate both fail.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size == 1

    @Test
    @Config(qualifiers = "round")
    fun aRoundWatchShowsTheLockFromThePhone() {
        phoneSends(SerializableLock("Front door", "C0:FF:EE:00:00:01", LockState.Locked, ConnectionState.Connected))
        assertTrue(shows("Connected") && shows("Tap to unlock"))
        // On the round layout the lock is the node described "Box Button"; the square layout uses
        // "Box Icon".
        compose.onNodeWithContentDescription("Box Button").assertExists()
    }

    @Test
    @Config(qualifiers = "notround")
    fun aSquareWatchShowsTheLockFromThePhone() {
        phoneSends(SerializableLock("Back door", "C0:FF:EE:00:00:02", LockState.Unlocked, ConnectionState.Disconnected))
        assertTrue(shows("Disconnected") && shows("Tap to lock"))
        compose.onNodeWithContentDescription("Box Icon").assertExists()
    }

    @Test
    @Config(qualifiers = "round")
    fun aTapSendsTheToggledStateOnceInHalfASecond() {
        phoneSends(SerializableLock("Front door", "C0:FF:EE:00:00:01", LockState.Unlocked, ConnectionState.Connected))
        // Two taps in quick succession on an unlocked lock: toggled once gives Locked, and the
        // second tap must not send again.
        compose.onNodeWithContentDescription("Box Button").performClick()
        compose.onNodeWithContentDescription("Box Button").performClick()
        compose.waitUntil(5_000) { phone.get().received.isNotEmpty() }
        // Sleeping past the half-second window gives a second send time to arrive; waitForIdle
        // then runs pending main-thread deliveries before asserting.
        Thread.sleep(600)
        compose.waitForIdle()
        assertEquals(listOf(LockState.Locked), phone.get().received.map { it.lockState })
        // single() also fails if more than one lock was received.
        assertEquals("C0:FF:EE:00:00:01", phone.get().received.single().id)
    }

    @Test
    @Config(qualifiers = "round")
    fun theScreenStopsListeningWhenTheAppCloses() {
        // The cast throws if selectedLock is not a MutableSharedFlow; subscriptionCount is read to
        // count active collectors.
        val updates = (HandheldHandler.selectedLock as MutableSharedFlow).subscriptionCount
        // Baseline taken while the screen is up, before the lock is sent.
        val listeners = updates.value
        phoneSends(SerializableLock("Front door", "C0:FF:EE:00:00:01", LockState.Unlocked, ConnectionState.Connected))
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        // Destroying the activity must remove exactly one collector.
        waitUntil { updates.value == listeners - 1 }
    }

    @Test
    @Config(qualifiers = "round")
    fun aLockThatIsNotConnectedIsNotSent() {
        phoneSends(SerializableLock("Front door", "C0:FF:EE:00:00:01", LockState.Unlocked, ConnectionState.Disconnected))
        compose.onNodeWithContentDescription("Box Button").performClick()
        // Waits as long as the tap test, so a send would have had time to reach the phone before
        // asserting it received nothing.
        Thread.sleep(600)
        compose.waitForIdle()
        assertEquals(emptyList<SerializableLock>(), phone.get().received)
    }
}
