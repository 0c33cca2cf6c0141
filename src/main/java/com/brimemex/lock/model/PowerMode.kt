/*
 * Lists the three power modes a lock can run in.
 */
package com.brimemex.lock.model

enum class PowerMode {
    NORMAL,
    LOW_POWER,
    STORAGE
}
