/*
 * Timeout carrying the transaction id; toString yields only the message, without the class name.
 */
package io.runtime.mcumgr.ble.callback

import java.util.concurrent.TimeoutException

public class TransactionTimeoutException(public val id: Int) :
    TimeoutException("Transaction $id timed out without receiving a response") {
    override fun toString(): String = message!!
}
