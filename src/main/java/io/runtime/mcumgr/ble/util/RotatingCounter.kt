package io.runtime.mcumgr.ble.util

/**
 * Simple counter that loops back to 0 at a defined maximum */
public class RotatingCounter (private val max: Int) {
    private var value = 0

    public fun getAndRotate() : Int {
        val value = this.value
        this.value = rotate(value)
        return value
    }

    /**
     * max itself is returned before wrapping; max = 2 yields 0, 1, 2, 0.
     */
    private fun rotate(value: Int) : Int {
        return if (value == max) {
            0
        } else {
            value + 1
        }
    }
}
