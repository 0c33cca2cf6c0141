package com.aldatia.onceble.core.gatt

/**
 * client: the phone talks to the services of a remote device; server: the phone hosts the services.
 */
enum class OBGattRole {
    /**
     * OBGatt.addServices hosts services only in the server role.
     */
    client,
    server
}
