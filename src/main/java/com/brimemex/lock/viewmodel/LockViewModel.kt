package com.brimemex.lock.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brimemex.lock.repository.HandheldHandler
import com.brimemex.shared.model.SerializableLock
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class LockViewModel: ViewModel() {
    val TAG = "LockViewModel"
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Starts with a default SerializableLock so observers get a value before the handheld sends
     * one.
     */
    val _selectedLock = MutableLiveData(SerializableLock())
    val selectedLock: LiveData<SerializableLock> = _selectedLock

    init {
        observeDeviceManager()
    }

    private fun observeDeviceManager() {
        // This scope is not viewModelScope; onCleared cancels it, which ends the collection.
        scope.launch {
            HandheldHandler.selectedLock.collect { lock ->
                Log.d(TAG, "Updated lock -> $lock")
                _selectedLock.value = lock
            }
        }
    }

    private var isAbleToToggle = true
    // One timer thread for all taps, cancelled with the ViewModel
    private val timer = Timer()
    /**
     * Each call schedules its own 500 ms task, even when the toggle is skipped, so repeated taps
     * keep re-enabling toggling 500 ms after any earlier tap.
     */
    fun toggleLockState() {
        if (isAbleToToggle) {
            HandheldHandler.sendToggledLockToHandheld()
            isAbleToToggle = false
        }
        // Re-enable toggling after a short debounce delay
        timer.schedule(object: TimerTask() {
            override fun run() {
                // Runs on the Timer's background thread, not the main thread that reads this flag.
                isAbleToToggle = true
                Log.d(TAG, "Setting isAbleToToggle to true...")
            }
        }, 500L)

    }

    override fun onCleared() {
        scope.cancel()
        timer.cancel()
    }
}
