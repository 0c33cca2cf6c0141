package com.aldatia.onceble

import android.util.Log

/**
 * When enabled is false every call is a no-op; tags are prefixed with "onceBLE:".
 */
class OBLog(val enabled: Boolean) {

    fun i(tag: String, message: String) {
        if (enabled)
            Log.i("onceBLE:$tag", message)
    }

    fun e(tag: String, message: String, exception: Exception? = null) {
        if (enabled)
            Log.e("onceBLE:$tag", message, exception)
    }

    fun w(tag: String, message: String) {
        if (enabled)
            Log.w("onceBLE:$tag", message)
    }

    fun d(tag: String, message: String) {
        if (enabled)
            Log.d("onceBLE:$tag", message)
    }
}
