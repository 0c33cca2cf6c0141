/*
 * Starts the phone app under Robolectric, as a phone would (see README): the phone's part from
 * PhoneHost, the simulated lock advertising, then the lock added from the add sheet. Prints the
 * visible texts of the Locks tab and saves a screenshot to target/phone-start.png.
 */
package com.brimemex.lock.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brimemex.lock.sim.PhoneHost
import com.brimemex.lock.sim.SimulatedLock
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneStart {

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    @Test
    fun start() {
        PhoneHost.prepare()
        val lock = SimulatedLock(PhoneHost.app)
        val activity = PhoneHost.start().get()
        val row = PhoneHost.addLock(activity, lock)
        // The row is bound and laid out, and its lock animation has ended
        PhoneHost.waitUntil {
            row.binding.lockTitle.text == lock.name && row.binding.lockStatus.text == "Connected" &&
                row.binding.lastLockedStatus.text.isNotBlank() && !row.lockAnimationInProgress
        }

        val root = activity.window.decorView
        println("Visible texts of the Locks tab:")
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/phone-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/phone-start.png")
    }
}
