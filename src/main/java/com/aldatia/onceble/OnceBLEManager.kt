package com.aldatia.onceble

/**
 * OnceBLEManager - Singleton to be used app side
 * */
object OnceBLEManager {
}
