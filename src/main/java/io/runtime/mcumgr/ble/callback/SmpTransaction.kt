/*
 * Callback contract for one transaction: sending bytes, getting a response, or failing.
 */
package io.runtime.mcumgr.ble.callback

public interface SmpTransaction {
    public fun send(data: ByteArray)

    public fun onResponse(data: ByteArray)

    public fun onFailure(e: Throwable)
}
