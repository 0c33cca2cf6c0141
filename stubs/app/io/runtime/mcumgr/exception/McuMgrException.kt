/*
 * Stand-in for the mcumgr library's exceptions (see README, "Stand-ins").
 */
package io.runtime.mcumgr.exception

import io.runtime.mcumgr.response.McuMgrResponse

open class McuMgrException : Exception {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}

/**
 * The device answered with an error return code.
 */
class McuMgrErrorException(val response: McuMgrResponse) :
    McuMgrException("Request failed with return code ${response.returnCode}")
