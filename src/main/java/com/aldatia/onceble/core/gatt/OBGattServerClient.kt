package com.aldatia.onceble.core.gatt

/**
 * Something that talks to a GATT server through the layout of services in obGatt.
 */
interface OBGattServerClient<T : OBGatt> {
    /**
     * Null until a layout is assigned; OBPeripheral binds its services on discovery.
     */
    var obGatt: T?
}
