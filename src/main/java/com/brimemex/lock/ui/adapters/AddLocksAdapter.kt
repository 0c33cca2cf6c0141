/*
 * Keeps a list of discovered locks for a RecyclerView, with no lock listed twice, and builds each
 * row as an AddLockViewHolder inflated from list_discovered_lock and given the current callback.
 * addLock and removeLock change one entry and send a matching insert or remove notice, and
 * updateLocks is built from those two. updateCallback stores a new callback for holders created
 * afterwards and asks for every row to be rebound.
 */
package com.brimemex.lock.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brimemex.lock.R
import com.brimemex.lock.ble.device.Lock
import com.brimemex.lock.databinding.ListDiscoveredLockBinding
import com.brimemex.lock.interfaces.IAddLockList
import com.brimemex.lock.ui.adapters.holders.AddLockViewHolder

class AddLocksAdapter(var callback : IAddLockList) : RecyclerView.Adapter<AddLockViewHolder>() {

    private val locks = mutableListOf<Lock>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddLockViewHolder {
        val itemBinding = ListDiscoveredLockBinding.bind(LayoutInflater.from(parent.context)
            .inflate(R.layout.list_discovered_lock, parent, false))

        return AddLockViewHolder(itemBinding, callback)
    }

    override fun getItemCount() = locks.size

    override fun onBindViewHolder(holder: AddLockViewHolder, position: Int) {
        val lock = locks[position]

        holder.bind(lock)
    }

    fun addLock(lock: Lock ) {
        if(!this.locks.contains(lock)) {
            this.locks += lock
            this.notifyItemInserted(locks.size - 1)
        }
    }

    /**
     * Removals run before additions. Example: current [A, B] and incoming [B, C] removes A at
     * position 0, then appends C at position 1, so B's row stays in place.
     */
    fun updateLocks(locksList: List<Lock>) {
        val newLocks = locksList.filter { !this.locks.contains(it) }
        val removedLocks = this.locks.filter { !locksList.contains(it) }

        for(lock in removedLocks) {
            removeLock(lock)
        }

        for(lock in newLocks) {
            addLock(lock)
        }
    }

    fun removeLock(lock: Lock) {
        if(this.locks.contains(lock)) {
            // The index is read before removal because notifyItemRemoved needs the position the
            // row had.
            var position = this.locks.indexOf(lock)
            this.locks.remove(lock)
            this.notifyItemRemoved(position)
        }
    }

    fun updateCallback(callback: IAddLockList) {
        this.callback = callback
        this.notifyDataSetChanged()
    }
}
