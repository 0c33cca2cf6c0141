/*
 * Application subclass whose onCreate only calls the platform implementation and adds no setup of
 * its own.
 */
package com.brimemex.lock

import android.app.Application

class LockApplication : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
