package com.aldatia.onceble.core.peripheral

/**
 * The steps of a connection as OBPeripheral.connect reports them. connectionFailed and
 * connectionAttemptTimedOut end a connect call once its retries are spent.
 */
enum class ConnectionState {
    connecting,
    connected,
    performingGattDiscovery,
    completedGattDiscovery,
    /**
     * Ends the connect call at once; a discovery failure is not retried.
     */
    gattDiscoveryFailed,
    connectionFailed,
    connectionAttemptTimedOut,
    disconnecting,
    disconnected
}
