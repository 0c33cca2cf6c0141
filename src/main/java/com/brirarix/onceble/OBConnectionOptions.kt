package com.brirarix.onceble

/**
 * Parameters that can be used during connections
 */
data class OBConnectionOptions(
    var timeout: Int,
    var numberOfRetries: Int
)
