/*
 * Keeps a list of groups in a private MutableLiveData and exposes it to observers only as
 * read-only LiveData.
 */
package com.brimemex.lock.ui.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brimemex.lock.model.Group
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GroupsViewModel : ViewModel() {

    private val _groups = MutableLiveData<List<Group>>()

    /**
     * Only this class can write _groups; observers get this read-only view.
     */
    val groups: LiveData<List<Group>>
        get() = _groups

    fun getGroups() {
        // viewModelScope cancels this coroutine when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.Default) {

        }
    }
}
