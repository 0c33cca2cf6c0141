/*
 * Picks an over-the-air update handler for a discovered GATT service UUID.
 */
package com.aldatia.onceble.core.dfu

import com.aldatia.onceble.core.dfu.mcuboot.MCUBootOTAService
import com.aldatia.onceble.core.dfu.mcuboot.MCUBootSMPUUIDService

import java.util.UUID

object OTAProvider {
    fun checkOtaSupport(serviceUUID: UUID): OTAServiceProvider? {
        return when(serviceUUID) {
            // Only the MCUBoot SMP service UUID matches, and each match builds a fresh handler;
            // any other UUID yields null.
            MCUBootSMPUUIDService -> {
                MCUBootOTAService()
            }
            else -> null
        }
    }
}
