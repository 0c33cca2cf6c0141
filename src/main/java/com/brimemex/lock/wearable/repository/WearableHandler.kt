/*
 * Bridges the handheld's locks and a paired wearable through the Wearable data layer, as a
 * process-wide singleton. Outgoing, a Lock is turned into a SerializableLock, cached in
 * selectedLock, encoded as Gson JSON bytes and put as an urgent data item on the FromHandheld
 * path. Incoming, lock bytes are rebuilt into a SerializableLock, matched to a saved lock through
 * bauerDeviceManager, and the requested state is applied by calling lock() or unlock().
 * applicationContext must be assigned before any send.
 */
package com.brimemex.lock.wearable.repository

import android.content.Context
import android.util.Log
import com.brimemex.lock.bauerDeviceManager
import com.brimemex.lock.ble.device.Lock
import com.brimemex.shared.enumuration.ConnectionState
import com.brimemex.shared.enumuration.LockState
import com.brimemex.shared.enumuration.Path
import com.brimemex.shared.model.SerializableLock
import com.google.android.gms.tasks.Task
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import com.google.gson.Gson

object WearableHandler {
    private val TAG = "handheld/${this::class.java.simpleName}"

    private val gson = Gson()

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, which the
     * getDataClient call would hit.
     */
    lateinit var applicationContext: Context
    /**
     * The last lock sent, kept so a call with null can resend it.
     */
    var selectedLock: SerializableLock? = null
        private set

    fun sendUpdatedLockToWearable(lock: Lock?) {
        // A null argument leaves selectedLock unchanged, so the cached lock is sent again, or
        // nothing happens if none was ever sent.
        if(lock != null) selectedLock = serializeLock(lock)

        selectedLock?.let { serializableLock ->
            val json = gson.toJson(serializableLock)
            val data = json.toByteArray()
            val dataClient = Wearable.getDataClient(applicationContext)
            // setUrgent asks the data layer to deliver promptly instead of batching the sync.
            val putDataReq: PutDataRequest = PutDataRequest.create(Path.FromHandheld.raw).setData(data).setUrgent()
            val task: Task<DataItem> = dataClient.putDataItem(putDataReq)
            task.addOnCompleteListener(::onSendCompleted)
        }
    }

    private fun onSendCompleted(task: Task<*>) {
        if(task.isSuccessful) {
            Log.d(TAG, "Success: sending updated lock to wearable: $selectedLock")
        } else {
            Log.d(TAG, "Failure: Unable to send updated lock to wearable")
        }
    }

    /**
     * Handles lock bytes received from the wearable: finds the matching saved lock
     * and applies the requested lock state to it.
     * @see com.brimemex.lock.wearable.repository.WearableListener.handleFromWearPath
     */
    fun onIncomingLockBytes(lockBytes: ByteArray) {
        val serializableLock = SerializableLock(lockBytes)

        // A null manager and a missing saved lock both fall through to the elvis log line.
        bauerDeviceManager?.getSavedLockUsing(serializableLock)?.let { lock: Lock ->
            when(serializableLock.lockState) {
                LockState.Locked -> lock.lock()
                LockState.Unlocked -> lock.unlock()
                else -> Log.d(TAG, "Invalid lockState: $serializableLock")
            }
        } ?: Log.d(TAG, "No saved lock found: $serializableLock")
    }

    /**
     * The lock's id goes into the id field.
     */
    private fun serializeLock(lock: Lock): SerializableLock {
        // Copies name, id and the last known lock and connection status from lock.data; the result
        // is what selectedLock caches.
        return SerializableLock(
            name = lock.data.name,
            id = lock.data.id,
            lockState = LockState.fromBoolean(lock.data.lastStatusLocked),
            connectionState = ConnectionState.fromBoolean(lock.data.isConnected)
        )
    }

}
