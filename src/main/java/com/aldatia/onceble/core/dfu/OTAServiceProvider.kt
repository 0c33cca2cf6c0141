/*
 * Describes an over-the-air update handler: it can be reset, begun with an Android context and fed
 * a firmware stream, is given the central manager and peripheral to work with, and publishes a
 * name plus log, progress and speed flows for observers.
 */
package com.aldatia.onceble.core.dfu

import android.content.Context

import com.aldatia.onceble.core.central.OBCentralManager
import com.aldatia.onceble.core.gatt.OBGatt
import com.aldatia.onceble.core.peripheral.OBPeripheral

import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.flow.SharedFlow

interface OTAServiceProvider {
    fun reset()
    fun begin(context: Context) : Boolean
    @Throws(IOException::class)
    fun setOtaFile(inputStream: InputStream) : Boolean
    var centralManager: OBCentralManager?
    var peripheral: OBPeripheral<out OBGatt>?

    val serviceName : String
    val logMessage : SharedFlow<String>

    val updateProgress : SharedFlow<Int>
    val updateSpeed : SharedFlow<Double>
}
