/*
 * Extension helpers that run an SmpTransaction's send, onResponse or onFailure directly on the
 * calling thread, or on a given Handler's thread via post.
 */
package io.runtime.mcumgr.ble.callback

import android.os.Handler

private const val SMP_SEQ_NUM_MAX = 255

internal fun SmpTransaction.send(handler: Handler?, data: ByteArray) {
    if (handler == null) {
        send(data)
    } else {
        // post only queues the lambda, so this returns before send runs, and send then runs later
        // on the Handler's thread.
        handler.post {
            send(data)
        }
    }
}

internal fun SmpTransaction.onResponse(handler: Handler?, data: ByteArray) {
    if (handler == null) {
        onResponse(data)
    } else {
        handler.post {
            onResponse(data)
        }
    }
}

internal fun SmpTransaction.onFailure(handler: Handler?, e: Throwable) {
    if (handler == null) {
        onFailure(e)
    } else {
        handler.post {
            onFailure(e)
        }
    }
}
