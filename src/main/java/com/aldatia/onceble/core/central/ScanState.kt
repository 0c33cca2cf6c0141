/*
 * Lists the states a scan can be in: idle, scanning, stopped or unknown.
 */
package com.aldatia.onceble.core.central

enum class ScanState
{
    Idle,
    Scanning,
    Stopped,
    Unknown,
}
