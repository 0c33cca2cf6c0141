/*
 * A bottom sheet that lists discovered locks and pairs the one the user taps. onCreateView binds
 * the layout and view model, sets the sheet's minimum height once it is shown, and starts
 * collecting the device manager's discovered devices into the adapter. onResume creates or reuses
 * that adapter and attaches it to the list, so on first creation any updates collected before the
 * first resume are skipped by the null-safe call. Tapping a lock shows a non-cancelable
 * "Connecting..." dialog and starts pairing. Success saves the lock and closes the sheet; failure
 * requests rediscovery and shows a failure alert.
 */
package com.brimemex.lock.ui

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.brimemex.lock.R
import com.brimemex.lock.bauerDeviceManager
import com.brimemex.lock.ble.device.Lock
import com.brimemex.lock.databinding.FragmentAddLockBinding
import com.brimemex.lock.interfaces.IAddLockList
import com.brimemex.lock.ui.adapters.AddLocksAdapter
import com.brimemex.lock.ui.viewmodels.AddLockViewModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class AddLockFragment : BottomSheetDialogFragment(), IAddLockList {
    /**
     * Created on first access and scoped to this fragment, so it survives view recreation.
     */
    private val addLockViewModel by lazy { ViewModelProvider(this).get(AddLockViewModel::class.java) }
    // The current view's scope: its collection ends when the sheet's view is destroyed
    private val scope get() = viewLifecycleOwner.lifecycleScope + Dispatchers.Main

    /**
     * Stays null until the first onResume and is then kept for the fragment's lifetime.
     */
    var adapter: AddLocksAdapter? = null

    lateinit var binding: FragmentAddLockBinding

    override fun getTheme(): Int = R.style.BottomSheetDialogTheme

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        binding = FragmentAddLockBinding.bind(inflater.inflate(R.layout.fragment_add_lock, container, false))
        binding.viewModel = addLockViewModel

        dialog?.setOnShowListener { dialog ->
            val bottomSheetDialog = dialog as BottomSheetDialog
            val bottomSheet: View? =
                bottomSheetDialog.findViewById(R.id.design_bottom_sheet)
            // The height comes from the system display metrics; for example, a 2000-pixel-tall
            // display gives a minimum of 1500 pixels.
            bottomSheet?.minimumHeight = (Resources.getSystem().displayMetrics.heightPixels * 0.75).toInt()
        }

        bindObservers()

        return binding.root
    }

    private fun bindObservers() {
        scope.launch {
            // If the manager is null, nothing is collected; other device types are filtered out,
            // so the adapter only ever receives Lock instances.
            bauerDeviceManager?.discoveredBauerDevices?.collect {
                adapter?.updateLocks(it.filterIsInstance<Lock>())

            }
        }
    }


    override fun onResume() {
        super.onResume()

        initList()
    }

    private fun initList() {
        // The adapter is kept across resumes; later resumes only rebind its callback to this
        // fragment, and a recreated view's list is given it.
        if (adapter == null) {
            adapter = AddLocksAdapter(this)
        } else {
            adapter?.updateCallback(this)
        }
        if (binding.discoveredLocksList.adapter != adapter) {
            binding.discoveredLocksList.layoutManager = LinearLayoutManager(context)
            binding.discoveredLocksList.adapter = adapter
        }

    }

    override fun onDiscoveredLockClicked(lock: Lock) {
        var alertDialog: AlertDialog? = null
        val builder = AlertDialog.Builder(requireContext())
            .setCancelable(false)
            .setMessage("Connecting...")
        // Showing and cancelling are both posted to the same view, so they run in posting order
        // and the cancel cannot run before the show.
        binding.root.post {
            alertDialog = builder.show()
            println("Showing dialog")

        }

        // The callback's Boolean tells whether pairing succeeded; both branches hide the
        // connecting dialog first.
        lock.pair {
            binding.root.post {
                alertDialog?.cancel()
                println("Hiding dialog")
            }
            if (it) {
                println("Pairing successful")
                bauerDeviceManager?.saveLock(lock)

                dismiss()
            } else {
                println("Pairing failed")
                // The failed lock's id is handed back to the manager's forceRediscoverDevice.
                bauerDeviceManager?.forceRediscoverDevice(lock.data.id)

                binding.root.post {
                    // requireContext throws if the fragment is no longer attached when this posted
                    // block runs.
                    AlertDialog.Builder(requireContext())
                        .setTitle("Pairing failed")
                        .setMessage("Make sure your lock has been properly placed in pairing mode")
                        .setPositiveButton("OK") { _, _ -> }
                        .show()
                    // The sheet closes right after the alert is shown, so the alert is the only
                    // feedback left on screen.
                    dismiss()
                }
            }
        }
    }
}
