/*
 * Stand-in for Google Play services' location settings check (see README, "Stand-ins"): the check
 * reads the device's location providers. High accuracy needs GPS on, any other priority GPS or the
 * network provider; otherwise the check fails with a ResolvableApiException that opens the
 * system's location settings.
 */
package com.google.android.gms.location

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.Task

class LocationRequest private constructor() {
    var interval: Long = 0
    var fastestInterval: Long = 0
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create() = LocationRequest()
    }
}

class LocationSettingsRequest private constructor(val locationRequests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests += request }

        fun build() = LocationSettingsRequest(requests.toList())
    }
}

class LocationSettingsResponse internal constructor()

class SettingsClient internal constructor(private val context: Context) {
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        val highAccuracy = request.locationRequests.any { it.priority == LocationRequest.PRIORITY_HIGH_ACCURACY }
        // Already complete when returned; in Play services the check finishes asynchronously.
        return Task<LocationSettingsResponse>().apply {
            if (gps || (network && !highAccuracy)) succeed(LocationSettingsResponse())
            else fail(ResolvableApiException(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), "Location settings are not satisfied"))
        }
    }
}

object LocationServices {
    @JvmStatic
    fun getSettingsClient(context: Context) = SettingsClient(context)
}
