/*
 * Shows the groups screen by binding its layout to a GroupsViewModel scoped to this fragment.
 * After inflating and binding, onCreateView registers groupsObserver on the view model's groups
 * using the view lifecycle owner. The observation is therefore removed when the view is destroyed
 * and registered again for each new view.
 */
package com.brimemex.lock.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.brimemex.lock.R
import com.brimemex.lock.databinding.FragmentGroupsBinding
import com.brimemex.lock.model.Group
import com.brimemex.lock.ui.adapters.GroupsAdapter
import com.brimemex.lock.ui.viewmodels.GroupsViewModel

class GroupsFragment : Fragment() {

    private val groupsViewModel by lazy { ViewModelProvider(this).get(GroupsViewModel::class.java) }
    lateinit var binding: FragmentGroupsBinding
    private var adapter: GroupsAdapter? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        binding = FragmentGroupsBinding.bind(inflater.inflate(R.layout.fragment_groups, container, false))
        binding.viewModel = groupsViewModel
        bindObservers()
        return binding.root
    }

    /**
     * Held in a field, so each new view registers this same observer instance.
     */
    val groupsObserver = Observer<List<Group>> {

    }

    private fun bindObservers() {
        groupsViewModel.groups.observe(viewLifecycleOwner, groupsObserver)
    }
}
