package com.brimemex.lock.ble.gatt.characteristics

// Groups the values that may change in the lock into a single object.
class LockState(val locked: Boolean, val date: String, val time: String ) {

}
