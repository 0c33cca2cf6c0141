/*
 * Beacon identity made of a UUID, major and minor. Equality and hashing both use all three, so
 * matching beacons collapse in sets and map keys.
 */
package com.brimemex.lock.model

import java.util.UUID

class IBeacon(val uuid: UUID, val major: Int, val minor: Int) {

    override fun equals(other: Any?): Boolean {

        if (other !is IBeacon) return false

        return other.uuid.toString() == this.uuid.toString() && other.major == this.major && other.minor == this.minor
    }

    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + major
        result = 31 * result + minor
        return result
    }
}
