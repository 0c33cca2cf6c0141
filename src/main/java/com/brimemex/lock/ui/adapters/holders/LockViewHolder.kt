/*
 * Keeps one lock row in step with its lock. bind shows signal and battery, animates the lock and
 * unlock progress bars, and wires the settings, OTA, lock and unlock controls. A property callback
 * on the lock's data then routes each changed value to the matching view, and the next bind
 * detaches it. The animation flags drop repeated requests for a state already in motion, and the
 * in-range border pulses by reposting proxRunnable while inRange is true.
 */
package com.brimemex.lock.ui.adapters.holders

import android.animation.ObjectAnimator
import android.os.Handler
import androidx.appcompat.app.AlertDialog
import androidx.databinding.Observable
import androidx.recyclerview.widget.RecyclerView
import com.brimemex.lock.BR
import com.brimemex.lock.ble.device.Lock
import com.brimemex.lock.databinding.ListLockBinding
import com.brimemex.lock.interfaces.ILockList
import com.brimemex.lock.model.LockData
import com.brimemex.lock.model.PowerMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LockViewHolder(val binding: ListLockBinding, val callback: ILockList)
    : RecyclerView.ViewHolder(binding.root) {
    // Animation stuff
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Set when a lock animation starts and cleared 1200 ms later; lockAnimationLocked holds the
     * state it is moving toward.
     */
    var lockAnimationInProgress = false
    var lockAnimationLocked : Boolean = false
    val proxModeHandler = Handler()
    val proxRunnable = Runnable { updateInRangeAnimation() }
    private var inRange = false
    // The lock data this row last listened to, and its callback
    private var dataCallback: Pair<LockData, Observable.OnPropertyChangedCallback>? = null

    fun bind(lock: Lock) {
        dataCallback?.let { (data, callback) -> data.removeOnPropertyChangedCallback(callback) }
        binding.lock = lock
        // The rssi is shifted by 127 to make an image level, so an rssi of -60 becomes level 67.
        binding.signalView.setImageLevel(lock.data.rssi + 127)
        binding.batteryLevel.setImageLevel(lock.data.batteryLevel)

        if(lock.data.isConnected) {
            playLockAnimation(lock.data.lastStatusLocked)
        }

        // The callback of the previous bind was removed above, so a recycled holder reacts only to
        // the lock it shows.
        lock.data.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                when(propertyId){
                    BR.lastStatusLocked -> playLockAnimation(lock.data.lastStatusLocked)
                    BR.batteryLevel -> binding.batteryLevel.setImageLevel(lock.data.batteryLevel)
                    BR.rssi -> binding.signalView.setImageLevel(lock.data.rssi + 127)
                    BR.proxInRange ->
                        if(lock.data.proxInRange) {
                            // inRange is set before posting so the pulse keeps rescheduling; once
                            // it is false, the next tick fades the border to 0 and posts nothing
                            // more.
                            inRange = true
                            playInRangeAnimation()
                        } else {
                            inRange = false
                        }

                }
            }
        }.also { dataCallback = lock.data to it })
        binding.settingsButton.setOnClickListener { callback.onSettingsClicked(lock) }
        binding.otaLayout.setOnClickListener {
            // A repeat tap while an update is active or starting does not call startDFU again.
            if(!lock.data.otaActive && !lock.data.otaStarting) {
                lock.startDFU()
            }
        }
        binding.lockButton.setOnClickListener {
            // A lock in storage mode gets a dialog instead. Otherwise the tap does nothing unless
            // the lock is connected, and the bars animate to the requested state before the
            // command is sent.
            if(lock.data.powerMode != PowerMode.STORAGE.ordinal) {
                if(lock.data.isConnected) {
                    playLockAnimation(true)
                    lock.lock()
                }
            } else {
                showStorageModeDialog()
            }
        }
        binding.unlockButton.setOnClickListener {
            if(lock.data.powerMode != PowerMode.STORAGE.ordinal) {
                if(lock.data.isConnected) {
                    playLockAnimation(false)
                    lock.unlock()
                }
            } else {
                showStorageModeDialog()
            }
        }
    }

    private fun showStorageModeDialog() {
        binding.root.post {
            val builder = AlertDialog.Builder(binding.root.context)
            builder.setTitle("Change Power Mode")
            builder.setMessage("Lock and unlock operations may not be performed while the lock is in " +
                                "storage mode. Change the power mode to continue.")
            builder.setPositiveButton("OK") { _, _ -> }
            builder.show()
        }
    }

    private fun playInRangeAnimation() {
        proxModeHandler.post(proxRunnable)
    }

    private fun updateInRangeAnimation() {
        var alpha =  0f
        if(inRange) {
            // Each tick flips the target: a border at alpha 0.2 fades to 1, and one at 1 fades to
            // 0, over 750 ms, with the next tick posted 750 ms later.
            alpha = if(binding.inRangeBorder.alpha < .5) 1f else 0f
            proxModeHandler.postDelayed(proxRunnable, 750)
        }

        ObjectAnimator.ofFloat(binding.inRangeBorder, "alpha", binding.inRangeBorder.alpha, alpha)
            .setDuration(750).start()
    }

    private fun playLockAnimation(locked: Boolean) {
        // A request runs if nothing is animating or if it asks for the other state. Example: lock,
        // then lock again within 1200 ms, plays once; lock then unlock plays both.
        if(!lockAnimationInProgress || lockAnimationLocked != locked) {
            lockAnimationInProgress = true
            lockAnimationLocked = locked
        } else {
            return
        }

        var lockProgressDest = 0
        var unlockProgressDest = 0

        if(locked) {
            lockProgressDest = 100
            unlockProgressDest = 0
        } else {
            lockProgressDest = 0
            unlockProgressDest = 100
        }

        scope.launch {
            ObjectAnimator.ofInt(binding.lockProgressBar, "progress", binding.lockProgressBar.progress, lockProgressDest)
                .setDuration(1000).start()
            ObjectAnimator.ofInt(binding.unlockProgressBar, "progress", binding.unlockProgressBar.progress, unlockProgressDest)
                .setDuration(1000).start()
            // Handler() here takes the main looper, since the coroutine runs on Dispatchers.Main;
            // 1200 ms keeps the flag set until the 1000 ms animations have ended.
            Handler().postDelayed({ lockAnimationInProgress = false }, 1200)
        }
    }
}
