/*
 * Robolectric tests of the links between the app and a simulated lock: firmware download from a
 * local HTTP server, the watch-side and phone-side listener services, and an accessory-framework
 * peer. Each test prepares the phone host, adds the simulated lock through the app, and polls
 * observable state with waitUntil instead of using fixed delays. The firmware test swaps the
 * global base URL and restores it in a finally block. The watch test cancels its collector and
 * destroys both services there.
 */
package com.brimemex.lock

import android.content.pm.Signature
import android.view.View
import com.brimemex.lock.ble.device.firmwareBaseUrl
import com.brimemex.lock.repository.HandheldHandler
import com.brimemex.lock.repository.HandheldListener
import com.brimemex.lock.sim.PhoneHost
import com.brimemex.lock.sim.PhoneHost.app
import com.brimemex.lock.sim.PhoneHost.waitUntil
import com.brimemex.lock.sim.SimulatedLock
import com.brimemex.lock.wearable.repository.WearableListener
import com.brimemex.shared.enumuration.ConnectionState
import com.brimemex.shared.enumuration.LockState
import com.brimemex.shared.model.SerializableLock
import com.samsung.android.sdk.accessory.SAPeerAgent
import com.sun.net.httpserver.HttpServer
import androidx.databinding.Observable
import java.io.IOException
import java.net.InetSocketAddress
import java.security.cert.CertificateFactory
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockLinksTest {

    @Test
    fun firmwareUpdateRunsToTheEndWhenTheServerHasANewerVersion() {
        // Bytes wrap every 256 entries, so entry 300 holds 44 and the image is not a run of one
        // value.
        val image = ByteArray(1000) { it.toByte() }
        // The handler reads this on each request, so changing it later changes what the next check
        // sees.
        var latestVersion = "3.1.0"
        var checks = 0
        // Port 0 lets the system pick a free port, which is read back from server.address below.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/fw/bauer_lk200_r2/") { exchange ->
                val body = if (exchange.requestURI.path.endsWith("/fw.json")) {
                    // Only metadata requests are counted, and any other path under the context is
                    // answered with the image.
                    checks++
                    """{"latestVersion": "$latestVersion", "name": "lk200_r2.bin"}""".toByteArray()
                } else image
                // The length goes out before the body is written and the stream is closed.
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val defaultUrl = firmwareBaseUrl
        // The app reads this global, so it is restored in finally even when an assertion fails.
        firmwareBaseUrl = "http://localhost:${server.address.port}/fw"
        try {
            PhoneHost.prepare()
            val lock = SimulatedLock(app)
            val row = PhoneHost.addLock(PhoneHost.start().get(), lock)
            val data = row.binding.lock!!.data
            val progress = mutableListOf<Int>()
            data.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
                override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                    // Records each otaProgress change in order, so reaching 100 can be checked
                    // afterwards.
                    if (propertyId == BR.otaProgress) progress += data.otaProgress
                }
            })

            // The check a few seconds after connecting finds nothing newer
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            waitUntil { checks == 1 && !data.otaStarting }
            // With 3.1.0 reported, nothing newer exists and the OTA row stays hidden.
            assertFalse(data.otaAvailable)
            assertEquals(View.GONE, row.binding.otaLayout.visibility)

            // The next check now sees a newer version.
            latestVersion = "3.2.0"
            val speeds = mutableListOf<Double>()
            // Unconfined collection starts at once, so it is already collecting when the click
            // starts the update.
            val speed = CoroutineScope(Dispatchers.Unconfined).launch { row.binding.lock!!.ota!!.updateSpeed.collect { speeds += it } }
            row.binding.otaLayout.performClick()
            waitUntil { data.otaComplete }
            speed.cancel()
            // At least one progress change reached 100, and at least one speed sample was
            // positive.
            assertTrue(progress.toString(), 100 in progress)
            assertTrue(speeds.toString(), speeds.any { it > 0 })
            // The lock received the whole image byte for byte.
            assertArrayEquals(image, lock.uploadedImage.toByteArray())
            // After the upload the lock is reset once and the row shows the reboot text, with the
            // OTA layout still visible.
            waitUntil { lock.resets == 1 && row.binding.textView2.text == "Rebooting - Please Wait" }
            assertEquals(View.VISIBLE, row.binding.otaLayout.visibility)
        } finally {
            firmwareBaseUrl = defaultUrl
            server.stop(0)
        }
    }

    @Test
    fun theWatchGetsTheLockAndItsTogglesReachTheLock() {
        PhoneHost.prepare()
        // Both listener services are created, so messages can pass between the two sides inside
        // one process.
        val watchListener = Robolectric.buildService(HandheldListener::class.java).create()
        val phoneListener = Robolectric.buildService(WearableListener::class.java).create()
        val received = mutableListOf<SerializableLock>()
        // Every lock sent to the watch side is kept, and the last one is the current view.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { HandheldHandler.selectedLock.collect { received += it } }
        try {
            val lock = SimulatedLock(app)
            PhoneHost.addLock(PhoneHost.start().get(), lock)
            // Earlier entries may still show the lock before it connected, so the wait looks for a
            // connected one.
            waitUntil { received.any { it.connectionState == ConnectionState.Connected } }
            val shown = received.last()
            assertEquals(SerializableLock("Bauer 12345678", lock.address, LockState.Unlocked, ConnectionState.Connected), shown)

            // A tap on the watch
            HandheldHandler.applicationContext = app
            HandheldHandler.sendToggledLockToHandheld()
            // The lock was unlocked, so the toggle locks it.
            waitUntil { lock.locked }
        } finally {
            watch.cancel()
            watchListener.destroy()
            phoneListener.destroy()
        }
    }

    @Test
    fun theSamsungWatchSignedLikeTheAppGetsTheLockAndLocksIt() {
        PhoneHost.prepare()
        // The app and its watch app are signed with one certificate
        val certificate = javaClass.getResourceAsStream("app-signing.der")!!.readBytes()
        // The certificate is installed as the app's package signature, so a peer carrying its
        // public key matches the app.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(certificate))
        val lock = SimulatedLock(app)
        PhoneHost.addLock(PhoneHost.start().get(), lock)
        // The accessory framework creates the app's agent for the watch's request
        val stranger = SAPeerAgent()
        stranger.requestServiceConnection(app)
        // This agent carries the public key from the same certificate, unlike the stranger.
        val watch = SAPeerAgent(CertificateFactory.getInstance("X.509").generateCertificate(certificate.inputStream()).publicKey.encoded)
        watch.requestServiceConnection(app)
        // Nothing is sent until the agent has found the saved lock
        fun sentLocks() = watch.received.map { JSONObject(String(it)) }
        waitUntil { sentLocks().isNotEmpty() }
        val sent = sentLocks().first()
        assertEquals("Bauer 12345678", sent.getString("name"))
        assertTrue(sent.getBoolean("is_connected"))
        assertFalse(sent.getBoolean("is_locked"))

        // The text lock sent on channel 0 reaches the simulated lock, and a later message reports
        // it as locked.
        watch.send(0, "lock".toByteArray())
        waitUntil { lock.locked }
        waitUntil { sentLocks().any { it.getBoolean("is_locked") } }

        // A watch that is not signed like the app is not connected
        assertTrue(stranger.received.isEmpty())
        // Sending through the refused agent fails with IOException.
        assertThrows(IOException::class.java) { stranger.send(0, ByteArray(0)) }
    }
}
