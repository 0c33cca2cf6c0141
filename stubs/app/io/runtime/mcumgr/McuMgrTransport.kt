/*
 * Stand-in for the mcumgr library (io.runtime.mcumgr), which no registry here serves: the members
 * the app calls, written from its callers. See README, "Stand-ins".
 */
package io.runtime.mcumgr

import io.runtime.mcumgr.exception.McuMgrException
import io.runtime.mcumgr.response.McuMgrResponse

enum class McuMgrScheme {
    BLE
}

interface McuMgrCallback<T> {
    fun onResponse(parameter: T)
    fun onError(error: McuMgrException)
}

/**
 * Carries SMP requests to a device and its responses back.
 */
interface McuMgrTransport {
    fun getScheme(): McuMgrScheme

    @Throws(McuMgrException::class)
    fun <T : McuMgrResponse?> send(payload: ByteArray?, responseType: Class<T>): T

    fun <T : McuMgrResponse?> send(payload: ByteArray?, responseType: Class<T>, callback: McuMgrCallback<T>)

    fun connect(callback: ConnectionCallback?)

    fun release()

    fun addObserver(observer: ConnectionObserver)

    fun removeObserver(observer: ConnectionObserver)

    interface ConnectionCallback {
        fun onConnected()
    }

    interface ConnectionObserver
}
