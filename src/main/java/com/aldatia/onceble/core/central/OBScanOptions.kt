package com.aldatia.onceble.core.central

import java.util.UUID

/**
 * An empty serviceUids puts no filter on the scan. With allowDuplicatesKey every advertisement of
 * a device is reported, otherwise only its first one in a scan.
 */
class OBScanOptions(
    val confirmationEnabled: Boolean,
    val allowDuplicatesKey: Boolean,
    val serviceUids: Array<UUID>
)
