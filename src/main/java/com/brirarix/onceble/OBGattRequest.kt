package com.brirarix.onceble

/**
 * The generic GATT request that will be queued for sequential processing
 */
data class OBGattRequest(
    var requestType: OBGATTRequestType,
    var operation: () -> Unit
)
