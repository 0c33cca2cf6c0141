package com.brimemex.lock.model

import java.util.UUID

/**
 * UUIDs BLE del lock.
 */
// Service: Provisioning
val LOCK_UUID_PROVISIONING_SERVICE: UUID      = UUID.fromString("00001000-8186-437B-AEB3-2042C414CF83")
/**
 * The provisioning and control UUIDs share one 128-bit base and differ only in the leading 16
 * bits, so a service and its characteristics must keep the same suffix.
 */
val LOCK_UUID_PROVISIONING_CHARACTERISTIC: UUID = UUID.fromString("00001001-8186-437B-AEB3-2042C414CF83")

// Service: Control
val LOCK_UUID_CONTROL_SERVICE: UUID = UUID.fromString("00002000-8186-437B-AEB3-2042C414CF83")
val LOCK_UUID_STATE_CHARACTERISTIC: UUID         = UUID.fromString("00002001-8186-437B-AEB3-2042C414CF83")
val LOCK_UUID_STATE_REQUEST_CHARACTERISTIC: UUID = UUID.fromString("00002002-8186-437B-AEB3-2042C414CF83")
val LOCK_UUID_PROXIMITY_MODE_CHARACTERISTIC: UUID = UUID.fromString("00002003-8186-437B-AEB3-2042C414CF83")

// Service: Device Information
val LOCK_UUID_DEVICE_INFORMATION_SERVICE: UUID              = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB")
/**
 * These use the Bluetooth SIG base UUID, so the 16-bit assigned numbers 0x2A26, 0x2A27 and 0x2A28
 * are written into bytes two and three.
 */
val LOCK_UUID_CHARACTERISTIC_FIRMWARE_REVISION: UUID        = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB")
val LOCK_UUID_CHARACTERISTIC_HARDWARE_REVISION: UUID        = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB")
val LOCK_UUID_CHARACTERISTIC_SOFTWARE_REVISION: UUID        = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB")

// Service: Battery
val LOCK_BATTERY_SERVICE_UUID: UUID         = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB")
/**
 * Standard Battery Level characteristic; its value is a single byte holding a percentage from 0 to
 * 100.
 */
val LOCK_BATTERY_LEVEL_CHARACTERISTIC_UUID: UUID = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB")
