/*
 * Stand-in for Google Play services' Wear OS data layer (see README, "Stand-ins"). The phone and
 * the watch share one data layer in this process: putDataItem stores the item under
 * wear://local<path> and delivers a TYPE_CHANGED event, on the main thread, to every
 * WearableListenerService that is running (created and not yet destroyed).
 */
package com.google.android.gms.wearable

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.tasks.Task
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

class PutDataRequest private constructor(val path: String) {
    private var bytes = ByteArray(0)
    val data: ByteArray
        get() = bytes

    var isUrgent = false
        private set

    /**
     * Data of any size is accepted here; Play services refuses a data item larger than 100 KB.
     */
    fun setData(data: ByteArray): PutDataRequest = apply { bytes = data.copyOf() }

    fun setUrgent(): PutDataRequest = apply { isUrgent = true }

    companion object {
        @JvmStatic
        fun create(path: String) = PutDataRequest(path)
    }
}

class DataItem internal constructor(val uri: Uri, val data: ByteArray)

class DataEvent internal constructor(val type: Int, val dataItem: DataItem) {
    companion object {
        const val TYPE_CHANGED = 1
    }
}

class DataEventBuffer internal constructor(events: List<DataEvent>) : Iterable<DataEvent> by events

class DataClient internal constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun putDataItem(request: PutDataRequest): Task<DataItem> {
        val item = DataItem(Uri.Builder().scheme("wear").authority("local").path(request.path).build(), request.data)
        items[request.path] = item
        return Task<DataItem>().also { task ->
            mainHandler.post {
                WearableListenerService.running.forEach {
                    it.onDataChanged(DataEventBuffer(listOf(DataEvent(DataEvent.TYPE_CHANGED, item))))
                }
                task.succeed(item)
            }
        }
    }

    private companion object {
        val items = ConcurrentHashMap<String, DataItem>()
    }
}

object Wearable {
    @JvmStatic
    fun getDataClient(context: Context) = DataClient()
}

abstract class WearableListenerService : Service() {
    override fun onCreate() {
        super.onCreate()
        running += this
    }

    override fun onDestroy() {
        running -= this
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onDataChanged(dataEvents: DataEventBuffer) {}

    internal companion object {
        val running = CopyOnWriteArraySet<WearableListenerService>()
    }
}
