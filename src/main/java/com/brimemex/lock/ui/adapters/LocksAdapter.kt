/*
 * Holds the locks shown in the lock list, each at most once, and creates LockViewHolder rows from
 * list_lock with the current ILockList callback. Changes go through addLock and removeLock, which
 * keep the list and the insert or remove notices in step. updateLocks applies a full incoming list
 * by calling those two, and prints a line to standard output for each change. A new callback
 * replaces the stored one and triggers a rebind of every row.
 */
package com.brimemex.lock.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brimemex.lock.R
import com.brimemex.lock.ble.device.Lock
import com.brimemex.lock.databinding.ListLockBinding
import com.brimemex.lock.interfaces.ILockList
import com.brimemex.lock.ui.adapters.holders.LockViewHolder

class LocksAdapter(var callback: ILockList) : RecyclerView.Adapter<LockViewHolder>() {

    private val locks = mutableListOf<Lock>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LockViewHolder {
        val itemBinding = ListLockBinding.bind(LayoutInflater.from(parent.context)
            .inflate(R.layout.list_lock, parent, false))

        return LockViewHolder(itemBinding, callback)
    }

    override fun getItemCount() = locks.size

    override fun onBindViewHolder(holder: LockViewHolder, position: Int) {
        val lock = locks[position]

        holder.bind(lock)
    }

    fun addLock(lock: Lock) {
        if(!this.locks.contains(lock)) {
            this.locks += lock
            this.notifyItemInserted(locks.size - 1)
        }
    }

    /**
     * Both differences are worked out before the list changes, and removals run first, so newly
     * added locks land after the surviving ones.
     */
    fun updateLocks(locksList: List<Lock>) {
        val newLocks = locksList.filter { !this.locks.contains(it) }
        val removedLocks = this.locks.filter { !locksList.contains(it) }

        for(lock in removedLocks) {
            removeLock(lock)
            println("Adapter: Removed lock")
        }

        for(lock in newLocks) {
            addLock(lock)
            println("Adapter: Added lock")
        }
    }

    fun removeLock(lock: Lock) {
        if(this.locks.contains(lock)) {
            // The position must be captured here, since the lock is no longer in the list after
            // remove.
            var position = this.locks.indexOf(lock)
            this.locks.remove(lock)
            this.notifyItemRemoved(position)
        }
    }

    fun updateCallback(callback: ILockList) {
        this.callback = callback
        this.notifyDataSetChanged()
    }
}
