/*
 * Lists the connection states, including GATT discovery progress and failure outcomes.
 */
package com.brirarix.onceble

enum class ConnectionState {
    connecting,
    connected,
    performingGattDiscovery,
    completedGattDiscovery,
    gattDiscoveryFailed,
    connectionFailed,
    disconnecting,
    disconnected
}
