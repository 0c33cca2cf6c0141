/*
 * Shows a list of groups in a RecyclerView, inflating each row from list_group and letting
 * GroupViewHolder fill it from the group at that position. The whole list is replaced by assigning
 * groups, and that assignment sends no change notice to the RecyclerView.
 */
package com.brimemex.lock.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brimemex.lock.R
import com.brimemex.lock.databinding.ListGroupBinding
import com.brimemex.lock.model.Group
import com.brimemex.lock.ui.adapters.holders.GroupViewHolder

class GroupsAdapter: RecyclerView.Adapter<GroupViewHolder>() {
    var groups: List<Group> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val itemBinding = ListGroupBinding.bind(LayoutInflater.from(parent.context)
            .inflate(R.layout.list_group, parent, false))

        return GroupViewHolder(itemBinding)
    }

    override fun getItemCount() = groups.size

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val group = groups[position]

        holder.bind(group)
    }
}
