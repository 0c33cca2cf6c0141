/*
 * Declares an AddLockViewModel with no fields, methods or state.
 */
package com.brimemex.lock.ui.viewmodels

import androidx.lifecycle.ViewModel

class AddLockViewModel : ViewModel() {

}
