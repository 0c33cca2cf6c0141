/*
 * Holds one Lock in public MutableLiveData; data(lock) replaces it and notifies observers.
 */
package com.brimemex.lock.ui.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brimemex.lock.ble.device.Lock

class LockSettingsViewModel : ViewModel() {

    val data = MutableLiveData<Lock>()

    fun data(lock: Lock) {
        // Assigning value must happen on the main thread.
        data.value = lock
    }
}
