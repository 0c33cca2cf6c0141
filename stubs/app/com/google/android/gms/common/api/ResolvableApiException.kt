/*
 * Stand-in for Google Play services' ResolvableApiException (see README, "Stand-ins"): a failure
 * the user can resolve through the screen its intent opens.
 */
package com.google.android.gms.common.api

import android.app.Activity
import android.content.Intent

class ResolvableApiException(private val resolution: Intent, message: String) : Exception(message) {
    @Suppress("DEPRECATION")
    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(resolution, requestCode)
    }
}
