/*
 * Declares a WebPageViewModel with no fields, methods or state.
 */
package com.brimemex.lock.ui.viewmodels

import androidx.lifecycle.ViewModel

class WebPageViewModel : ViewModel() {

}
