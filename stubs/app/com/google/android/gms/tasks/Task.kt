/*
 * Stand-in for Google Play services' tasks API (see README, "Stand-ins"). Listeners are called on
 * the main thread once the task completes.
 */
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> internal constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<(Task<T>) -> Unit>()
    private var complete = false

    var isSuccessful = false
        private set
    /**
     * Null before completion or after failure in this stub, whereas Play services' getResult
     * throws (IllegalStateException while incomplete, RuntimeExecutionException after failure).
     */
    var result: T? = null
        private set
    var exception: Exception? = null
        private set

    fun addOnCompleteListener(listener: OnCompleteListener<T>) = listen { listener.onComplete(it) }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in T>) = listen { if (it.isSuccessful) listener.onSuccess(it.result as T) }

    fun addOnFailureListener(listener: OnFailureListener) = listen { task -> task.exception?.let { listener.onFailure(it) } }

    @Synchronized
    private fun listen(listener: (Task<T>) -> Unit): Task<T> {
        if (complete) mainHandler.post { listener(this) } else listeners += listener
        return this
    }

    @Synchronized
    internal fun succeed(value: T) {
        result = value
        isSuccessful = true
        finish()
    }

    @Synchronized
    internal fun fail(e: Exception) {
        exception = e
        finish()
    }

    private fun finish() {
        complete = true
        listeners.forEach { listener -> mainHandler.post { listener(this) } }
        listeners.clear()
    }
}
