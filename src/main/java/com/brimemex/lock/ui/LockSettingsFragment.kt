package com.brimemex.lock.ui

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.RadioButton
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.brimemex.lock.R
import com.brimemex.lock.bauerDeviceManager
import com.brimemex.lock.ble.device.Lock
import com.brimemex.lock.databinding.FragmentLockSettingsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * Displays all lock settings configurable through the app
 */
class LockSettingsFragment : DialogFragment() {
    lateinit var binding: FragmentLockSettingsBinding
    private lateinit var lock: Lock
    // Cancelled when the fragment is destroyed, so a pending power mode read cannot outlive it
    val scope get() = lifecycleScope + Dispatchers.Main

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Recreated by the system (e.g. after a rotation): the lock is found again by its id, and
        // without it the dialog closes
        if (!::lock.isInitialized) lock = bauerDeviceManager?.savedBauerDevices?.value
            ?.firstOrNull { (it as Lock).id == arguments?.getString(EXTRA_LOCK_ID) } as? Lock
            ?: return super.onCreateDialog(savedInstanceState).also { dismissAllowingStateLoss() }
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        builder.setView(requireActivity().layoutInflater.inflate(R.layout.fragment_lock_settings, null).also {
            binding = FragmentLockSettingsBinding.bind(it)
            binding.lock = lock

            // call suspend setup functions
            scope.launch {
                // The radio buttons' child order must match the power mode ordinals, since the
                // ordinal picks the child to check. If the lock cannot report a mode, the stored
                // lock.data.powerMode is used instead.
                val selectedMode = lock.getPowerMode()?.ordinal ?: lock.data.powerMode
                (binding.powerModeRadioGroup.getChildAt(selectedMode) as RadioButton).isChecked = true

                // The listener is attached only after the initial check, so the first selection
                // does not reset the proximity switch or overwrite its state.
                binding.powerModeRadioGroup.setOnCheckedChangeListener { _, _ ->
                    if(binding.powerModeStorage.isChecked) {
                        binding.proximityEnableContainer.alpha = 0.35F
                        binding.proximityModeTitle.alpha = 0.35F
                        // Storage mode forces proximity off and makes the switch unclickable.
                        // Leaving storage mode restores the switch from lock.data.proxModeEnabled,
                        // not from the value it had before.
                        binding.proximityModeEnableSwitch.isChecked = false
                        binding.proximityModeEnableSwitch.isClickable = false
                    } else {
                        binding.proximityEnableContainer.alpha = 1F
                        binding.proximityModeTitle.alpha = 1F
                        binding.proximityModeEnableSwitch.isClickable = true
                        binding.proximityModeEnableSwitch.isChecked = lock.data.proxModeEnabled
                    }
                    updateProxView()
                }
            }

            // This sets the distance controls to match the initial switch state before any
            // listener fires.
            updateProxView()
            binding.proximityModeEnableSwitch.setOnCheckedChangeListener { button, isChecked ->
                binding.proximityEnableLabel.text =
                    if(isChecked) resources.getText(R.string.prox_mode_label_enabled)
                    else resources.getText(R.string.prox_mode_label_disabled)

                // if the user turned proximity mode on, permissions must be granted;
                // otherwise the switch is turned back off
                if(button.isPressed && button.isChecked && !checkProxPermissions()) button.isChecked = false

                updateProxView()
            }

            binding.settingsTrashButton.setOnClickListener {
                println("Showing delete prompt dialog")
                androidx.appcompat.app.AlertDialog.Builder(requireContext()).apply {
                    setTitle("Delete Lock")
                    setMessage("Are you sure you want to delete this lock?")

                    setPositiveButton("Delete") { _, _ ->
                        bauerDeviceManager?.deleteLock(lock)
                        // This closes the settings dialog after the lock is deleted, so nothing
                        // can be saved for a lock that no longer exists.
                        dismiss()
                    }

                    setNegativeButton("Cancel") { _, _ -> }

                    show()
                }
            }
        })
            .setPositiveButton("Save") { _, _ -> // Apply changes to lock settings
                // write name and lock settings data to the lock data
                lock.data.name = binding.lockName.text.toString()

                val checkId = binding.powerModeRadioGroup.checkedRadioButtonId
                // This expects exactly one radio button to be checked. If checkId is -1,
                // findViewById returns no view.
                val selectedButton: RadioButton = binding.root.findViewById(checkId)

                // if current power mode different from set power mode
                // set new power mode as the current power mode
                if(lock.data.powerMode != binding.powerModeRadioGroup.indexOfChild(selectedButton)) {
                    lock.data.powerMode = binding.powerModeRadioGroup.indexOfChild(selectedButton)
                }

                lock.data.proxModeEnabled = binding.proximityModeEnableSwitch.isChecked
                // The slider value is truncated to an Int. For example, 2.7 is stored as 2.
                lock.data.proxModeActivationDistance = binding.proximityModeDistance.value.toInt()

                bauerDeviceManager?.saveLock(lock)
            }
            .setNegativeButton("Cancel") { _, _ -> }
        return builder.create()
    }

    private fun updateProxView() {
        // check if user enabled proximity mode
        //      if false           then disable parts of the view related to proximity mode
        //      otherwise          then enable parts of the view related to proximity mode
        if(!binding.proximityModeEnableSwitch.isChecked) {
            binding.activationDistanceTitle.alpha = 0.35F
            binding.activationDistanceSelectorContainer.alpha = 0.35F
            binding.proximityModeDistance.isEnabled = false
        } else {
            binding.activationDistanceTitle.alpha = 1F
            binding.activationDistanceSelectorContainer.alpha = 1F
            binding.proximityModeDistance.isEnabled = true
        }
    }



    /**
     * Needed to fully configure size/position and behavior of the DialogFragment
     */
    override fun onResume() {
        // The window is sized here rather than in onCreateDialog because it exists only once the
        // dialog is shown. It fills the full physical display width and wraps its height.
        val window = dialog!!.window
        val size = Point()

        window!!.windowManager.defaultDisplay.getRealSize(size)

        // Assign window properties to fill the parent
        window.setLayout(size.x, WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
        // Call super onResume after sizing
        super.onResume()
    }

    companion object {
        private const val EXTRA_LOCK_ID = "lock_id"

        /**
         * Always create the fragment through newInstance. The lock's id goes into the arguments,
         * from which a fragment that the system recreates finds the lock again.
         */
        fun newInstance(lock: Lock): LockSettingsFragment {
            return LockSettingsFragment().also {
                it.lock = lock
                it.arguments = bundleOf(EXTRA_LOCK_ID to lock.id)
            }
        }
    }


    /**
     * Checks permissions and requests from the user. Should only be checked when prox mode is
     * turned on.
     */
    fun checkProxPermissions(): Boolean {
        val permissionsArray = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        // Below Android Q this returns true without checking the permission, so the switch stays
        // on.
        if((ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
            androidx.appcompat.app.AlertDialog.Builder(requireContext()).apply {
                setTitle("Proximity Permissions")
                setMessage("Proximity mode requires location access to function properly. Allow permission on the following screen.")
                setPositiveButton("OK") { _, _ ->
                    // Request code 1 must match the check in onRequestPermissionsResult, or
                    // the switch is never updated after the user answers.
                    requestPermissions(permissionsArray,1)
                }
                // The dialog cannot be dismissed without pressing OK, so every path that reaches
                // this dialog leads to the permission request.
                setCancelable(false)
                show()
            }

            println("Permissions are not granted")
            // The switch is turned off right away. It is turned back on only when the permission
            // result comes back granted.
            return false
        }

        println("Permissions are already granted")
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if(requestCode==1){
            // An empty result array counts as a denial and leaves the switch off.
            if(grantResults.isNotEmpty() && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                println("Permissions have been granted")
                binding.proximityModeEnableSwitch.isChecked = true
            } else {
                println("Permissions have been DENIED")
                binding.proximityModeEnableSwitch.isChecked = false
            }
        }
    }

}
