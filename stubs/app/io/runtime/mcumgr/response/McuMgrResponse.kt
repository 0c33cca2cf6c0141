/*
 * Stand-in for the mcumgr library's response (see README, "Stand-ins"). A frame is an 8-byte
 * header (op, flags, payload length, group, sequence, command id) and its payload; the payload of
 * a response starts with the device's return code, 0 for success.
 */
package io.runtime.mcumgr.response

import io.runtime.mcumgr.McuMgrScheme
import io.runtime.mcumgr.exception.McuMgrException

open class McuMgrResponse {
    var group: Int = 0
        private set
    var command: Int = 0
        private set
    var returnCode: Int = 0
        private set

    val isSuccess: Boolean
        get() = returnCode == 0

    companion object {
        const val HEADER_SIZE = 8

        @JvmStatic
        fun <T : McuMgrResponse?> buildResponse(scheme: McuMgrScheme, bytes: ByteArray, type: Class<T>): T {
            if (bytes.size <= HEADER_SIZE) throw McuMgrException("$scheme response too short: ${bytes.size} bytes")
            val response = type.getDeclaredConstructor().newInstance()
            response!!.group = ((bytes[4].toInt() and 0xff) shl 8) or (bytes[5].toInt() and 0xff)
            response.command = bytes[7].toInt() and 0xff
            // Takes one raw byte as the return code, where the library decodes a CBOR payload.
            response.returnCode = bytes[HEADER_SIZE].toInt() and 0xff
            return response
        }
    }
}
