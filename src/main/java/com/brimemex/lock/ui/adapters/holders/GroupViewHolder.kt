/*
 * Holds a group row's binding, and bind sets the row's group variable, replacing any group a
 * recycled row showed.
 */
package com.brimemex.lock.ui.adapters.holders

import androidx.recyclerview.widget.RecyclerView
import com.brimemex.lock.databinding.ListGroupBinding
import com.brimemex.lock.model.Group

class GroupViewHolder(val binding: ListGroupBinding) : RecyclerView.ViewHolder(binding.root) {

    fun bind(group: Group) {
        binding.group = group
    }
}
