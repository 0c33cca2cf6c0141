/*
 * Stand-in for the mcumgr library's firmware upgrade (see README, "Stand-ins"). It uploads the
 * image through its transport in chunks (image group 1, upload command 1, payload: offset and
 * image size as 4-byte big-endian numbers, then the chunk), then marks the image for test (image
 * command 0) and resets the device (OS group 0, command 5). The swap after the reset happens in
 * the device's bootloader, which is not rebuilt here.
 */
package io.runtime.mcumgr.dfu

import io.runtime.mcumgr.McuMgrTransport
import io.runtime.mcumgr.exception.McuMgrErrorException
import io.runtime.mcumgr.exception.McuMgrException
import io.runtime.mcumgr.response.McuMgrResponse
import java.nio.ByteBuffer

interface FirmwareUpgradeController

interface FirmwareUpgradeCallback {
    fun onUpgradeStarted(controller: FirmwareUpgradeController?)
    fun onStateChanged(prevState: FirmwareUpgradeManager.State?, newState: FirmwareUpgradeManager.State?)
    fun onUpgradeCompleted()
    fun onUpgradeCanceled(state: FirmwareUpgradeManager.State?)
    fun onUpgradeFailed(state: FirmwareUpgradeManager.State?, error: McuMgrException?)
    fun onUploadProgressChanged(bytesSent: Int, imageSize: Int, timestamp: Long)
}

class FirmwareUpgradeManager(private val transport: McuMgrTransport, private val callback: FirmwareUpgradeCallback) :
    FirmwareUpgradeController {

    enum class State { NONE, UPLOAD, TEST, RESET, SUCCESS }

    enum class Mode { TEST_AND_CONFIRM }

    private companion object {
        const val CHUNK_SIZE = 128
        const val OP_WRITE = 2
        const val GROUP_OS = 0
        const val GROUP_IMAGE = 1
        const val COMMAND_IMAGE_STATE = 0
        const val COMMAND_IMAGE_UPLOAD = 1
        const val COMMAND_RESET = 5
    }

    private var estimatedSwapTime = 0
    private var windowUploadCapacity = 1
    private var memoryAlignment = 1
    private var mode = Mode.TEST_AND_CONFIRM
    private var state = State.NONE
    @Volatile
    private var cancelled = false
    private var sequence = 0

    /**
     * Stored but never read in this stub; the library waits this long after the reset before
     * reconnecting.
     */
    fun setEstimatedSwapTime(milliseconds: Int) {
        estimatedSwapTime = milliseconds
    }

    /**
     * Never read here: chunks go one at a time, where the library can keep several in flight.
     */
    fun setWindowUploadCapacity(capacity: Int) {
        windowUploadCapacity = capacity
    }

    fun setMemoryAlignment(alignment: Int) {
        memoryAlignment = alignment
    }

    fun setMode(mode: Mode) {
        this.mode = mode
    }

    /**
     * Returns at once; the upgrade runs on its own thread and reports through the callback.
     */
    fun start(image: ByteArray?) {
        if (image == null || image.isEmpty()) throw McuMgrException("No firmware image")
        cancelled = false
        Thread({ upgrade(image) }, "FirmwareUpgradeManager").start()
    }

    fun cancel() {
        cancelled = true
    }

    private fun upgrade(image: ByteArray) {
        callback.onUpgradeStarted(this)
        try {
            moveTo(State.UPLOAD)
            // Chunks keep the device's flash alignment
            val chunkSize = CHUNK_SIZE - CHUNK_SIZE % maxOf(memoryAlignment, 1)
            var offset = 0
            while (offset < image.size) {
                if (cancelled) {
                    callback.onUpgradeCanceled(state)
                    return
                }
                val chunk = image.copyOfRange(offset, minOf(image.size, offset + chunkSize))
                request(GROUP_IMAGE, COMMAND_IMAGE_UPLOAD, ByteBuffer.allocate(8 + chunk.size)
                    .putInt(offset).putInt(image.size).put(chunk).array())
                offset += chunk.size
                callback.onUploadProgressChanged(offset, image.size, System.currentTimeMillis())
            }
            if (mode == Mode.TEST_AND_CONFIRM) {
                moveTo(State.TEST)
                request(GROUP_IMAGE, COMMAND_IMAGE_STATE, ByteArray(0))
                moveTo(State.RESET)
                request(GROUP_OS, COMMAND_RESET, ByteArray(0))
            }
            // Unlike the library, no confirm step follows the reset.
            moveTo(State.SUCCESS)
            callback.onUpgradeCompleted()
        } catch (e: McuMgrException) {
            callback.onUpgradeFailed(state, e)
        }
    }

    private fun moveTo(newState: State) {
        val previous = state
        state = newState
        callback.onStateChanged(previous, newState)
    }

    private fun request(group: Int, command: Int, payload: ByteArray) {
        val frame = ByteBuffer.allocate(McuMgrResponse.HEADER_SIZE + payload.size)
            .put(OP_WRITE.toByte()).put(0).putShort(payload.size.toShort()).putShort(group.toShort())
            .put(sequence++.toByte()).put(command.toByte()).put(payload).array()
        val response = transport.send(frame, McuMgrResponse::class.java)
        if (!response.isSuccess) throw McuMgrErrorException(response)
    }
}
