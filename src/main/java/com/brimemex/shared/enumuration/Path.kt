/*
 * Three fixed path strings, all under the "/lock/" prefix.
 */
package com.brimemex.shared.enumuration

enum class Path(val raw: String) {
    FromHandheld("/lock/fromHandheld"),
    FromWear("/lock/fromWear"),
    Initial("/lock/initial")
}
