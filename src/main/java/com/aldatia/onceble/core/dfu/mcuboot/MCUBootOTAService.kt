/*
 * Runs an MCUBoot firmware upgrade through the McuMgr library's FirmwareUpgradeManager over BLE,
 * and reports progress, speed and log text to collectors as shared flows. The caller loads the
 * image with setOtaFile and sets peripheral, then calls begin, which hands the bytes and
 * dfuCallback to a new manager. The library then drives dfuCallback, and each callback emits its
 * values in a coroutine on the single-threaded scope. reset cancels the running upgrade, clears
 * the connection references and pushes zeroed values to the flows.
 */
package com.aldatia.onceble.core.dfu.mcuboot

import android.content.Context

import com.aldatia.onceble.core.central.OBCentralManager
import com.aldatia.onceble.core.dfu.OTAServiceProvider
import com.aldatia.onceble.core.gatt.OBGatt
import com.aldatia.onceble.core.peripheral.OBPeripheral

import io.runtime.mcumgr.ble.McuMgrBleTransport
import io.runtime.mcumgr.dfu.FirmwareUpgradeCallback
import io.runtime.mcumgr.dfu.FirmwareUpgradeController
import io.runtime.mcumgr.dfu.FirmwareUpgradeManager
import io.runtime.mcumgr.exception.McuMgrException

import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Internal class for managing OTA events over the MCUBoot SMP service.
 *
 */
internal class MCUBootOTAService : OTAServiceProvider {

    // One emission at a time, in the order the callbacks came
    val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    /**
     * These flows have no replay or buffer, so a value emitted while no one collects is dropped,
     * and emit suspends until every active collector takes it.
     */
    private val _updateProgress = MutableSharedFlow<Int>()
    private val _updateSpeed = MutableSharedFlow<Double>()
    private val _logMessage = MutableSharedFlow<String>()
    override val updateProgress: SharedFlow<Int>
        get() = _updateProgress

    override val updateSpeed: SharedFlow<Double>
        get() = _updateSpeed

    override val logMessage: SharedFlow<String>
        get() = _logMessage

    override var serviceName = "MCUBoot SMP Service"
    override var centralManager: OBCentralManager? = null
    override var peripheral: OBPeripheral<out OBGatt>? = null
    private var dfuManager: FirmwareUpgradeManager? = null
    private var otaFileData: ByteArray? = null


    /**
     * One object serves every begin call, so its speed-tracking fields keep their values across
     * upgrades.
     */
    val dfuCallback: FirmwareUpgradeCallback = object: FirmwareUpgradeCallback {
        override fun onUpgradeStarted(controller: FirmwareUpgradeController?) {}
        override fun onStateChanged(prevState: FirmwareUpgradeManager.State?, newState: FirmwareUpgradeManager.State?) {
            // emit waits until every current collector takes the value, so each emission runs in
            // its own coroutine, started in callback order. cancel() ends only that launched
            // coroutine.
            scope.launch {
                _logMessage.emit("Updated DFU State: $newState")
                cancel()
            }
        }
        override fun onUpgradeCompleted() {
            scope.launch {
                _updateProgress.emit(100)
                cancel()
            }
        }
        override fun onUpgradeCanceled(state: FirmwareUpgradeManager.State?) {}
        override fun onUpgradeFailed(state: FirmwareUpgradeManager.State?, error: McuMgrException?) {
            scope.launch {
                _logMessage.emit("DFUError: $error, Message: ${error?.message}")
                cancel()
            }
        }
        // Zero means no earlier progress report, so the first report gives a speed of 0.
        var previousProgressTimestamp: Long = 0
        var previousBytesSent: Int = 0
        override fun onUploadProgressChanged(bytesSent: Int, imageSize: Int, timestamp: Long) {
            var bytesPerSecond = 0
            if (previousProgressTimestamp > 0) {
                val timestampDelta = timestamp - previousProgressTimestamp
                // Speed is bytes since the last report scaled by 1000 over the timestamp gap,
                // treating timestamps as milliseconds; e.g. 4096 more bytes in 500 gives 8192. A
                // zero gap is divided as 1.
                bytesPerSecond = ((bytesSent - previousBytesSent) * 1000L / (if(timestampDelta == 0L) 1L else timestampDelta)).toInt()
            }
            previousProgressTimestamp = timestamp
            previousBytesSent = bytesSent
            scope.launch {
                _logMessage.emit("DFU Progress Change: part $bytesSent, totalParts $imageSize, " +
                        "currentBytesPerSecond $bytesPerSecond, averageBytesPerSecond $bytesPerSecond")
                _updateSpeed.emit(bytesPerSecond.toDouble())
                // Percent of the image sent, truncated; e.g. 4096 of 8192 bytes gives 50.
                _updateProgress.emit(((bytesSent.toFloat() / imageSize) * 100).toInt())
                cancel()
            }
        }

    }

    @Throws(IOException::class)
    override fun setOtaFile(inputStream: InputStream): Boolean {
        // Reads the whole image into memory, so it must fit on the heap.
        otaFileData = inputStream.readBytes()
        inputStream.close()
        return true
    }

    override fun begin(context: Context): Boolean {
        // peripheral must be set first, or the !! throws NullPointerException.
        val transport = McuMgrBleTransport(context, peripheral?.systemDevice!!)
        // Without an image from setOtaFile, begin fails before any manager is created.
        if(otaFileData == null) {
            return false
        }
        try {
            // Each begin makes a new manager, and the settings apply only when set before start.
            dfuManager = FirmwareUpgradeManager(transport, dfuCallback)
            dfuManager?.setEstimatedSwapTime(25000)
            dfuManager?.setWindowUploadCapacity(4)
            dfuManager?.setMemoryAlignment(4)
            dfuManager?.setMode(FirmwareUpgradeManager.Mode.TEST_AND_CONFIRM)
            dfuManager?.start(otaFileData)
            return true
        } catch (e: McuMgrException) {
            println(e)
        }
        return false
    }

    /**
     * otaFileData is kept, so a later begin can resend the same image once peripheral is set
     * again.
     */
    override fun reset() {
        dfuManager?.cancel()
        centralManager = null
        peripheral = null
        // Zeroes and an empty log line let collectors clear their display.
        scope.launch {
            _updateSpeed.emit(0.0)
            _updateProgress.emit(0)
            _logMessage.emit("")
            cancel()
        }
    }
}
