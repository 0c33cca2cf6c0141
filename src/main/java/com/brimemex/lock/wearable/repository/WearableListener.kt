/*
 * Receives data-layer change events on the handheld and routes each changed item by its URI path.
 * FromWear items carry lock bytes that go to WearableHandler.onIncomingLockBytes. Initial items
 * make the handler resend its cached lock. Items on any other path are only logged.
 */
package com.brimemex.lock.wearable.repository

import android.util.Log
import com.brimemex.shared.enumuration.Path
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.WearableListenerService

class WearableListener : WearableListenerService() {

    private val TAG = "ReceivedAtHandheld"

    override fun onDataChanged(dataEvents: DataEventBuffer) {

        for (event in dataEvents) {
            // Deletion events are skipped; only changed items carry data to handle.
            if (event.type == DataEvent.TYPE_CHANGED) {

                val path = event.dataItem.uri.path
                val data = event.dataItem.data

                if (path == Path.FromWear.raw) { // `FromWear` means the handheld receives
                    handleFromWearPath(data)
                }

                else if (path == Path.Initial.raw) {
                    handleInitialPath(data)
                }

                else {
                    Log.d(TAG, "Unrecognized path: $path")
                }

            }
        }
    }

    private fun handleFromWearPath(data: ByteArray) {
        // Decoding to a string is only for the log; the raw bytes are passed on unchanged.
        Log.d(TAG, "Incoming lock bytes: ${data.decodeToString()}")
        WearableHandler.onIncomingLockBytes(data)
    }

    private fun handleInitialPath(data: ByteArray) {
        Log.d(TAG, data.decodeToString()) // Initial message from wearable
        // Passing null resends WearableHandler.selectedLock, so the wearable gets the last lock
        // sent, if there is one.
        WearableHandler.sendUpdatedLockToWearable(null)
    }

}
