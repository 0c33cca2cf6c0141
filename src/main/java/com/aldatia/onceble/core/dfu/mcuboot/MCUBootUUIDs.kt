/*
 * Fixed UUIDs of the MCUBoot SMP GATT service and its characteristic, used to match discovered
 * ones.
 */
package com.aldatia.onceble.core.dfu.mcuboot

import java.util.UUID

val MCUBootSMPUUIDCharacteristic: UUID = UUID.fromString("da2e7828-fbce-4e01-ae9e-261174997c48")
val MCUBootSMPUUIDService: UUID = UUID.fromString("8d53dc1d-1db7-4cd3-868b-8a527460aa84")
