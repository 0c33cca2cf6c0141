package com.brirarix.onceble

/**
 * All of the types of requests the implementation will try to perform
 */
enum class OBGATTRequestType {
    write,
    read,
    enableNotification,
    enableIndication,
    disableNotification,
    disableIndication,
    /**
     * An MTU update is queued like any GATT operation, so it waits its turn behind pending reads
     * and writes.
     */
    mtuUpdate
}
