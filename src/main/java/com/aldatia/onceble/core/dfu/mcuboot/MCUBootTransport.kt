/*
 * Carries McuMgr SMP requests over a BLE GATT characteristic of one peripheral. On construction it
 * finds the SMP characteristic among the peripheral's discovered services and enables its
 * notifications. The callback form of send subscribes to that characteristic's value flow, writes
 * the payload, then parses the first real notification into the requested response type, reports
 * it once and cancels the collector. The blocking send wraps the callback form with a
 * ConditionVariable and rethrows any reported error. Connect reports success at once without
 * touching the link.
 */
package com.aldatia.onceble.core.dfu.mcuboot

import android.os.ConditionVariable

import com.aldatia.onceble.core.gatt.OBGatt
import com.aldatia.onceble.core.peripheral.OBPeripheral
import com.aldatia.onceble.core.peripheral.gattClient.OBCharacteristic

import io.runtime.mcumgr.McuMgrCallback
import io.runtime.mcumgr.McuMgrScheme
import io.runtime.mcumgr.McuMgrTransport
import io.runtime.mcumgr.exception.McuMgrErrorException
import io.runtime.mcumgr.exception.McuMgrException
import io.runtime.mcumgr.response.McuMgrResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class MCUBootTransport(val peripheral: OBPeripheral<OBGatt>) : McuMgrTransport {
    /**
     * Each send launches its reply collector in this scope, on the IO dispatcher.
     */
    val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Set only by init; send checks it before it subscribes or writes.
     */
    var smpCharacteristic : OBCharacteristic? = null

    init {
        // Scans all discovered services; if several match, the last one wins, and if none match
        // every send reports an error.
        peripheral.obGatt?.services?.forEach{ s->
            println("Found service")
            s.value.characteristics.forEach {
                println("Found characteristic")
                if (it.value.uuid == MCUBootSMPUUIDCharacteristic) {
                    smpCharacteristic = it.value
                    println("Found MCUBoot characteristic")
                }
            }
        }

        // Replies arrive as notifications on this characteristic, so they must be enabled for the
        // value flow that send collects; this is skipped when no characteristic was found.
        smpCharacteristic?.setNotificationState(true)
    }

    @Throws(McuMgrException::class)
    override fun <T: McuMgrResponse?> send(payload: ByteArray?, responseType: Class<T>): T {
        // Written by the callback on the collector's IO thread and read here after block returns;
        // the open and block pair hands the values across.
        var response : T? = null
        var exception : Throwable? = null

        val cv = ConditionVariable()

        send(payload, responseType, object: McuMgrCallback<T> {
            override fun onResponse(parameter: T) {
                response = parameter
                cv.open()
            }

            override fun onError(error: McuMgrException) {
                exception = error
                cv.open()
            }

        })
        // Waits with no timeout, so the caller's thread stays blocked until a reply, a parse
        // failure or the missing-characteristic error opens the variable.
        cv.block()

        // Copied to a local because a captured var cannot be smart-cast to non-null for the throw.
        val capturedException = exception
        if (capturedException != null) {
            throw capturedException
        }

        // On success response is already set, because onResponse is only called with a non-null
        // parsed reply.
        return response ?: throw IllegalStateException("Condition result must not be null.")
    }

    override fun <T : McuMgrResponse?> send(
        payload: ByteArray?,
        responseType: Class<T>,
        callback: McuMgrCallback<T>
    ) {
        if (smpCharacteristic == null) {
            callback.onError(McuMgrException("No SMP characteristic"))
            return
        }
        // Started undispatched, the collector subscribes before the write below, so it is
        // listening when the reply notification lands.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            smpCharacteristic?.let {
                it.value.collect { bytes ->
                    // A single zero byte is not a response; keep waiting
                    if (bytes.contentEquals(byteArrayOf(0))) {
                        return@collect
                    }

                    try {
                        val response =
                            McuMgrResponse.buildResponse(
                                McuMgrScheme.BLE,
                                bytes,
                                responseType
                            )
                        // A null parsed response is reported as an error, so the blocking send
                        // does not wait for ever.
                        if (response != null) {
                            // A parsed reply that reports failure is passed on as a
                            // McuMgrErrorException wrapping that reply.
                            if (response.isSuccess) {
                                callback.onResponse(response)
                            } else {
                                callback.onError(McuMgrErrorException(response))
                            }
                        } else {
                            callback.onError(McuMgrException("No response"))
                        }
                    } catch (throwable: Exception) {
                        // Parse errors are wrapped as well, so every real notification ends with
                        // exactly one callback.
                        callback.onError(McuMgrException(throwable))
                    }

                    // Cancels the launched coroutine, ending the collection after the first real
                    // reply.
                    this.cancel()
                }
            }
        }

        // A null payload is written as an empty array; the write completion is ignored, so results
        // come only through the notification path.
        smpCharacteristic?.asyncWrite(payload ?: byteArrayOf(), false) {

        }
    }

    override fun getScheme(): McuMgrScheme {
        return McuMgrScheme.BLE
    }

    override fun connect(callback: McuMgrTransport.ConnectionCallback?) {
        // Calls onConnected at once; a null callback is skipped.
        callback?.onConnected()
    }

    override fun release() {

    }

    override fun addObserver(observer: McuMgrTransport.ConnectionObserver) {

    }

    override fun removeObserver(observer: McuMgrTransport.ConnectionObserver) {

    }

}
