/*
 * Keeps the wearable's copy of the lock chosen on the handheld and sends messages back over the
 * Wearable Data Layer. Lock bytes from the listener are decoded into selectedLockTemp and emitted
 * on selectedLock; sendToggledLockToHandheld later flips that same held lock and puts it as JSON
 * on the FromWear path. A one-off initial message goes on the Initial path, guarded by a flag that
 * resetInitialMessageFlag clears. applicationContext must be set before any send.
 */
package com.brimemex.lock.repository

import android.content.Context
import android.util.Log
import com.brimemex.shared.enumuration.ConnectionState
import com.brimemex.shared.enumuration.Path
import com.brimemex.shared.model.SerializableLock
import com.google.android.gms.tasks.Task
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import com.google.gson.Gson
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

object HandheldHandler {

    lateinit var applicationContext: Context

    /**
     * Set only in the success callback, so a failed send leaves it false and the next call tries
     * again.
     */
    private var initialMessageSent: Boolean = false

    private val TAG = "wearable/HandheldManager"
    private val scope = CoroutineScope(Dispatchers.IO)
    private val gson: Gson = Gson()

    /**
     * Starts as a default SerializableLock, so a toggle before any incoming bytes works on that
     * default.
     */
    private var selectedLockTemp: SerializableLock = SerializableLock()

    /**
     * With no replay, a lock emitted while nobody collects is not kept for later collectors.
     */
    private val _selectedLock: MutableSharedFlow<SerializableLock> = MutableSharedFlow()
    /**
     * The SharedFlow object which holds the selected lock.
     */
    val selectedLock: SharedFlow<SerializableLock> = _selectedLock

    fun resetInitialMessageFlag() {
        initialMessageSent = false
    }

    fun sendInitialMessageToHandheld() {

        if (!initialMessageSent) {

            // Building ByteArray for Android Wearable data transmission

            val dateTime: Date = Date()
            // The millisecond timestamp makes each payload differ; Gson encodes the String as a
            // quoted JSON literal.
            val arbitraryMessage: String = "${dateTime.time}: Initial message from the wearable..."

            val path: Path = Path.Initial
            val data: ByteArray = gson
                .toJson(arbitraryMessage)
                .toByteArray(Charsets.UTF_8)

            putDataRequest(path, data)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {

                        initialMessageSent = true

                        Log.d(TAG, "Success: Initial message has been sent to handheld")
                    } else {
                        Log.d(TAG, "Failure: Unable to send initial message")
                    }
                }
        }
    }

    /**
     * Sends a serialized version of the newly toggled lock to the handheld.
     */
    fun sendToggledLockToHandheld() {

        Log.d(TAG, "Attempting to toggle lock state of lock: $selectedLockTemp...")

        val lock = selectedLockTemp
        // lock is the same object as selectedLockTemp, so the toggle changes the held lock in
        // place, before the connection check.
        lock.lockState = lock.toggledLockState

        // Only connected locks are sent
        if (lock.connectionState != ConnectionState.Connected) {
            return
        }

        // Building ByteArray for Android Wearable data transmission
        val toggledLockSerialized = gson
            .toJson(lock)

        val toggledLockByteArr: ByteArray = toggledLockSerialized
            .toByteArray(Charsets.UTF_8)

        putDataRequest(Path.FromWear, toggledLockByteArr)
            .addOnCompleteListener { task ->

                if (task.isSuccessful) {
                    Log.d(TAG, "Success: New lock state should be ${lock.lockState}")
                } else {
                    Log.d(TAG, "Failure: Unable to send data request")
                }
            }
    }

    /**
     * Mapping the serializable lock data which was received from the handheld
     */
    fun onIncomingLockBytes(incomingLockBytes: ByteArray) {

        selectedLockTemp = SerializableLock(incomingLockBytes)

        // emit suspends until collectors take the value, hence the launch; this method returns
        // before they receive it.
        scope.launch {
            _selectedLock.emit(selectedLockTemp)
        }
    }

    /**
     * Helper function which sends data to the handheld through the putDataItem API.
     */
    private fun putDataRequest(
        path: Path,
        data: ByteArray
    ): Task<DataItem> {
        // setUrgent asks the Data Layer to deliver at once; the returned Task lets callers attach
        // completion listeners.
        return Wearable.getDataClient(applicationContext)
            .putDataItem(
                PutDataRequest
                    .create(path.raw)
                    .setData(data)
                    .setUrgent()
            )
    }
}
