package com.brirarix.onceble

import java.util.UUID

// Client Characteristic Configuration descriptor
private val CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID: UUID =
    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
