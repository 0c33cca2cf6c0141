package com.aldatia.onceble

import android.util.Log

/**
 * When _enabled is false every call is a no-op; tags are prefixed with "onceBLE:".
 */
class OBLog(val _enabled: Boolean) {

    fun i(tag: String, message: String) {
        if (_enabled)
            Log.i("onceBLE:$tag", message)
    }

    fun e(tag: String, message: String, exception: Exception? = null) {
        if (_enabled)
            Log.e("onceBLE:$tag", message, exception)
    }

    fun w(tag: String, message: String) {
        if (_enabled)
            Log.w("onceBLE:$tag", message)
    }

    fun d(tag: String, message: String) {
        if (_enabled)
            Log.d("onceBLE:$tag", message)
    }
}
