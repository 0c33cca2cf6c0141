/*
 * Connection status with a display string per constant; fromBoolean maps true to Connected and
 * false to Disconnected, never to Unknown.
 */
package com.brimemex.shared.enumuration

enum class ConnectionState(val raw: String) {
    Connected("Connected"),
    Disconnected("Disconnected"),
    Unknown("Unknown");

    companion object {
        fun fromBoolean(isConnected: Boolean): ConnectionState {
            return if (isConnected) {
                Connected
            } else {
                Disconnected
            }
        }
    }
}
