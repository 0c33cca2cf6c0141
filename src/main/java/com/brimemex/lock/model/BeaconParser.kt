package com.brimemex.lock.model

import android.bluetooth.le.ScanRecord
import java.util.UUID

class BeaconParser {

    // This array is used in order to convert bytes to readable format
    val hexArray: CharArray = "0123456789ABCDEF".toCharArray()

    fun parseIBeacon(scanRecord: ScanRecord) : IBeacon? {

        // 0x4C is the manufacturer id whose data carries the iBeacon layout.
        val manufacturerData = scanRecord.getManufacturerSpecificData(0x4C)

        // Return null if the manufacturerData is not available i.e. the BLE device is not iBeacon
        if (manufacturerData == null) return null

        // Return null if the manufacturerData is too short to hold the iBeacon prefix, uuid, major and minor
        if (manufacturerData.size < 22) return null

        // Availability of Apple specific data is used here to terminate the function for BLE devices that are not iBeacon.
        if (manufacturerData[0].toInt() and 0xFF != 0x02 || manufacturerData[1].toInt() and 0xFF != 0x15) return null

        // Extracting iBeacon uuid
        val uuidBytes = ByteArray(16)
        // Bytes 2 to 17 hold the uuid, after the two-byte 0x02 0x15 prefix.
        System.arraycopy(manufacturerData, 2, uuidBytes, 0, 16)
        val hex = bytesToHex(uuidBytes)
        // 32 hex digits are split 8-4-4-4-12 into the standard uuid text form.
        val uuidString =
            hex.substring(0, 8) + "-" +
                    hex.substring(8, 12) + "-" +
                    hex.substring(12, 16) + "-" +
                    hex.substring(16, 20) + "-" +
                    hex.substring(20, 32)

        // Extracting iBeacon major and minor
        val major =
            ((manufacturerData[18].toInt() and 0xff) shl 8) +
                    (manufacturerData[19].toInt() and 0xff)
        // Major and minor are big-endian: bytes 0x01 0x02 give 258.
        val minor =
            ((manufacturerData[20].toInt() and 0xff) shl 8) +
                    (manufacturerData[21].toInt() and 0xff)

        val uuid = UUID.fromString(uuidString)

        // Creating and returning an iBeacon object
        return IBeacon(uuid, major, minor)
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            // Masking keeps negative bytes in 0 to 255, so both table indices stay within 0 to 15.
            val v: Int = bytes[j].toUByte().toInt() and 0xFF
            hexChars[j * 2] = hexArray[v ushr 4]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }



}
