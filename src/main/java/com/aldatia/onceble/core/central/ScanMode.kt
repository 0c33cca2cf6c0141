/*
 * Names the two scan modes; the constants carry no data.
 */
package com.aldatia.onceble.core.central

enum class ScanMode {
    DefaultScan,
    ProximityScan;
}
