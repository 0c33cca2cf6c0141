/*
 * Shows one discovered lock by handing it to the row's data binding, and on each bind replaces the
 * row's click listener so that a tap reports that lock to the callback.
 */
package com.brimemex.lock.ui.adapters.holders

import androidx.recyclerview.widget.RecyclerView
import com.brimemex.lock.ble.device.Lock
import com.brimemex.lock.databinding.ListDiscoveredLockBinding
import com.brimemex.lock.interfaces.IAddLockList

class AddLockViewHolder(val binding: ListDiscoveredLockBinding, val callback: IAddLockList)
    : RecyclerView.ViewHolder(binding.root) {

    fun bind(lock: Lock) {
        binding.lock = lock

        binding.root.setOnClickListener {
            callback.onDiscoveredLockClicked(lock)
        }
    }
}
