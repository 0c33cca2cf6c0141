/*
 * Receives Data Layer changes from the handheld and passes lock bytes on the FromHandheld path to
 * HandheldHandler for decoding and republishing.
 */
package com.brimemex.lock.repository

import android.util.Log
import com.brimemex.shared.enumuration.Path
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.WearableListenerService

/**
 * A wearable listener service that manages data events from the handheld application.
 */
class HandheldListener : WearableListenerService() {

    private val TAG = "ReceivedAtWearable"

    override fun onDataChanged(dataEvents: DataEventBuffer) {

        for (event in dataEvents) {

            // Deletion events carry no new data, so only changed items are handled.
            if (event.type != DataEvent.TYPE_CHANGED) {
                continue
            }

            val path: String? = event.dataItem.uri.path
            val data = event.dataItem.data

            // Paths are matched exactly against the raw string; any other path is only logged.
            when (path) {
                Path.FromHandheld.raw -> handleLockPath(data)
                else -> Log.d(TAG, "Unrecognized path: $path" )
            }
        }
    }

    private fun handleLockPath(data: ByteArray) {
        HandheldHandler.onIncomingLockBytes(data)
    }
}
