/*
 * Shows the user's saved locks in a list and opens a settings dialog for a chosen lock.
 * onCreateView inflates the layout, hands the view model to the binding and starts collecting the
 * device manager's saved devices, while onResume creates or reuses the adapter and attaches it to
 * the list. Each emission is reduced to its Lock entries and pushed into the adapter, but only
 * once an adapter exists. Because the adapter is first built in onResume, emissions that arrive
 * before then are not applied.
 */
package com.brimemex.lock.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.brimemex.lock.R
import com.brimemex.lock.bauerDeviceManager
import com.brimemex.lock.ble.device.Lock
import com.brimemex.lock.databinding.FragmentLocksBinding
import com.brimemex.lock.interfaces.ILockList
import com.brimemex.lock.interfaces.SwipeControllerDelegate
import com.brimemex.lock.swipehelpers.SwipeLeftController
import com.brimemex.lock.ui.adapters.LocksAdapter
import com.brimemex.lock.ui.viewmodels.LocksViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class LocksFragment : Fragment(), ILockList, SwipeControllerDelegate {

    /**
     * Created on first access and scoped to this fragment, so the same view model outlives view
     * recreation.
     */
    private val locksViewModel: LocksViewModel by lazy {
        ViewModelProvider(this).get(LocksViewModel::class.java)
    }

    /**
     * Reassigned on every onCreateView; onResume relies on it already being set.
     */
    lateinit var binding: FragmentLocksBinding
    /**
     * Kept on the fragment rather than the view, so it survives the view being destroyed and
     * recreated.
     */
    var adapter: LocksAdapter? = null
    private var swipeController = SwipeLeftController(this)

    /**
     * Collection runs on the main thread so adapter updates touch views safely; this scope belongs
     * to the current view and is cancelled when the view is destroyed.
     */
    private val scope get() = viewLifecycleOwner.lifecycleScope + Dispatchers.Main

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentLocksBinding.bind(inflater.inflate(R.layout.fragment_locks, container, false))
        binding.viewModel = locksViewModel
        // Called after the binding is set; each new view starts its own collection, ended with
        // that view's lifecycle.
        bindObservers()
        return binding.root
    }

    private fun bindObservers() {
        scope.launch {
            // If the device manager is null nothing is collected; non-Lock devices are dropped
            // before the adapter sees the list.
            bauerDeviceManager?.savedBauerDevices?.collect { locks -> adapter?.updateLocks(locks.filterIsInstance<Lock>()) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreateView, so the binding is initialised by this point.
        initList()
    }
    /**
     * Builds the adapter only once; on later resumes the existing adapter is kept and just
     * re-pointed at this fragment for callbacks, and a recreated view's list is given it.
     */
    private fun initList() {
        if (adapter == null) {
            adapter = LocksAdapter(this)
        } else {
            adapter?.updateCallback(this)
        }
        // Reference check: a freshly recreated list has no adapter yet, while one that already
        // shows it is left untouched.
        if (binding.fragmentLocksList.adapter != adapter) {
            binding.fragmentLocksList.layoutManager = LinearLayoutManager(context)
            binding.fragmentLocksList.adapter = adapter
        }
    }

    override fun onSettingsClicked(lock: Lock) {
        // Shown through the child fragment manager, so the dialog is tied to this fragment.
        LockSettingsFragment.newInstance(lock).also { it.show(childFragmentManager, it.tag) }
    }

    override fun onLockClicked(lock: Lock) {
        TODO("Not yet implemented")
    }

    override fun onUnlockClicked(lock: Lock) {
        TODO("Not yet implemented")
    }

    override fun onLeftButtonClicked(position: Int) {
        TODO("Not yet implemented")
    }

    override fun onRightButtonClicked(position: Int) {
        TODO("Not yet implemented")
    }
}
