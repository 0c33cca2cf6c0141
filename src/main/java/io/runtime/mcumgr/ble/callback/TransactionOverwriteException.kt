package io.runtime.mcumgr.ble.callback

/**
 * Exception class to indicate that transaction is overwritten. */
public class TransactionOverwriteException(public val id: Int) :
    Exception("Transaction $id has been overwritten") {
    /**
     * The constructor always sets message, so the assertion never throws.
     */
    override fun toString(): String = message!!
}
