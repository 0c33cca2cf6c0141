/*
 * Sets up an OBGatt in the server role carrying five services, each built once per instance and
 * registered during construction.
 */
package com.aldatia.onceble.core.test

import android.content.Context
import com.aldatia.onceble.core.gatt.OBGatt
import com.aldatia.onceble.core.gatt.OBGattRole

class MobileGatt(context: Context): OBGatt(role = OBGattRole.server, context = context) {

    private val activityService = ActivityService()
    private val motionService = MotionService()
    private val pedometerService = PedometerService()
    private val environmentalService = EnvironmentalService()
    private val microphoneService = MicrophoneService()

    init {
        // The property initializers above run first because they are declared before this block,
        // so every service already exists here.
        addServices(activityService, motionService, pedometerService, environmentalService, microphoneService)
    }

}
