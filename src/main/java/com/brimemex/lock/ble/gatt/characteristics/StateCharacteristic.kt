/*
 * Parses the lock's state and health payload into a LockState. A coroutine started from init
 * collects each emitted array, prints the decoded byte flags to standard output, and publishes
 * only the primary lock state, stamped with the phone's current date and time, through the state
 * StateFlow. Indications are switched on and off with enableNotifications and
 * disableNotifications.
 */
package com.brimemex.lock.ble.gatt.characteristics

import com.aldatia.onceble.core.peripheral.gattClient.OBCharacteristic
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/*
State and Health

Characteristic UUID
00002001-8186-437B-AEB3-2042C414CF83
* */
class StateCharacteristic: OBCharacteristic(UUID.fromString("00002001-8186-437B-AEB3-2042C414CF83")) {

    private val _state = MutableStateFlow<LockState?>(null)
    val state: StateFlow<LockState?> = _state
    private val scope = CoroutineScope(Dispatchers.IO)

    init {
        observeData()
    }

    fun enableNotifications() {
        setIndicationState(true)
        System.out.println("Enabled indications")
    }

    fun disableNotifications() {
        setIndicationState(false)
    }

    private fun observeData() {

        scope.launch { value.collect {
            // Index 8 is the last byte read, so payloads of 8 bytes or fewer are skipped entirely
            // and state keeps its previous value; bytes 0 and 1 are never examined.
            if(it.count() > 8) {
                System.out.print("Processing new state data from lock")

                val operational = if (it[2] == 0.toByte()) "Fully operational" else "Hardware fault"
                System.out.print("Hardware health: $operational")


                val lastRequestSource = if (it[3] == 10.toByte()) "Hardware" else "Phone App"
                System.out.print("Last primary lock request source: $lastRequestSource")

                val lastLockRequest = if (it[4] == 12.toByte()) "Unlock" else "Lock"
                System.out.print("Last pimary lock request: $lastLockRequest")

                val lockState = if (it[5] == 14.toByte()) "Locked" else "Unlocked"
                System.out.print("Primary lock state = $lockState")

                // The inverted test still yields Hardware only for byte value 10, the same rule as
                // the primary source check at index 3.
                val lastSecondaryRequestSource =
                    if (it[6] != 10.toByte()) "Phone App" else "Hardware"
                System.out.print("Last secondary lock request source = $lastSecondaryRequestSource")

                val lastSecondaryLockRequest = if (it[7] == 12.toByte()) "Unlock" else "Lock"
                System.out.print("Last secondary lock request = $lastSecondaryLockRequest")

                // Here byte value 12 means Unlock and any other value means Lock.
                val secondaryLockState = if (it[8] != 12.toByte()) "Lock" else "Unlock"
                System.out.print("Secondary lock state = $secondaryLockState")
                // Locked is true only when byte 5 equals 14; the date and time come from the phone
                // clock at receipt, not from the payload.
                _state.value = LockState(lockState == "Locked", getDateAsString(), getTimeAsString())
            }

        } }
    }

    private fun getDateAsString() : String {
        val calendar = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so January is 0 and prints as 1; the parts are joined with
        // dots and are not zero-padded.
        val m = calendar.get(Calendar.MONTH) + 1
        val d = calendar.get(Calendar.DAY_OF_MONTH)
        val y = calendar.get(Calendar.YEAR)
        return "$m.$d.$y"
    }

    private fun getTimeAsString() : String {
        val calendar = Calendar.getInstance()
        var hour = calendar.get(Calendar.HOUR_OF_DAY)
        val am_pm = when(hour) {
            in 0..11 -> "AM"
            else -> "PM"
        }
        // 12-hour clock: midnight shows as "12:05AM"; noon stays 12 with PM.
        if(hour > 12) hour -= 12
        if(hour == 0) hour = 12
        var min = calendar.get(Calendar.MINUTE).toString()
        // Minutes are padded to two digits, so 14:05 becomes 2:05PM.
        if(min.toInt() < 10) min = "0$min"
        return "${hour}:${min}$am_pm"
    }



}
