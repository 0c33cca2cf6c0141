package com.aldatia.onceble.core.peripheral

import android.bluetooth.le.ScanResult

/**
 * One advertisement: the advertised name, its signal strength and the payload of the first
 * manufacturer specific data block (empty when there is none).
 */
class OBAdvertisementData(val scanResult: ScanResult) {
    val name: String? = scanResult.scanRecord?.deviceName
    val rssi: Int = scanResult.rssi
    /**
     * The SparseArray is sorted by manufacturer ID, so valueAt(0) is the block with the lowest ID;
     * any other blocks are dropped.
     */
    val manufacturerData: ByteArray = scanResult.scanRecord?.manufacturerSpecificData
        ?.takeIf { it.size() > 0 }?.valueAt(0) ?: ByteArray(0)

    override fun toString() = "OBAdvertisementData(name=$name, rssi=$rssi)"
}
