/*
 * Mutable connection settings: timeout, retry count, and an MTU defaulting to 23.
 */
package com.aldatia.onceble.core.central

data class OBConnectionOptions(
    var timeout: Int,
    var numberOfRetries: Int,
    var mtu: Int? = 23
)
