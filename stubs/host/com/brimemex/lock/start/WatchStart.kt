/*
 * Starts the watch app under Robolectric (see README), with the phone's side of the data layer
 * stand-in sending it a lock. Prints the visible texts of its screen and saves a screenshot to
 * target/watch-start.png.
 */
package com.brimemex.lock.start

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import com.brimemex.lock.WatchActivity
import com.brimemex.lock.repository.HandheldListener
import com.brimemex.shared.enumuration.ConnectionState
import com.brimemex.shared.enumuration.LockState
import com.brimemex.shared.enumuration.Path
import com.brimemex.shared.model.SerializableLock
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import com.google.gson.Gson
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Runs as one Robolectric test on a round 227dp watch screen. It sends a serialized lock over the
 * data layer, waits up to five seconds for the lock's name, then advances the compose clock 1.5
 * seconds before capturing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch")
class WatchStart {
    @get:Rule
    val compose = createAndroidComposeRule<WatchActivity>()

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    @Test
    fun start() {
        Robolectric.buildService(HandheldListener::class.java).create()
        val lock = SerializableLock("Bauer 12345678", "C0:FF:EE:00:00:01", LockState.Locked, ConnectionState.Connected)
        Wearable.getDataClient(compose.activity).putDataItem(
            PutDataRequest.create(Path.FromHandheld.raw).setData(Gson().toJson(lock).toByteArray()).setUrgent())
        compose.waitUntil(5_000) { compose.onAllNodesWithText(lock.name).fetchSemanticsNodes().isNotEmpty() }
        compose.mainClock.advanceTimeBy(1_500)

        println("Visible texts of the watch screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        File("target/watch-start.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot: target/watch-start.png")
    }
}
