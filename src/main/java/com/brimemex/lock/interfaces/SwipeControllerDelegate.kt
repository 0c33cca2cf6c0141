/*
 * Callbacks for the left and right swipe buttons, identified by list position.
 */
package com.brimemex.lock.interfaces

interface SwipeControllerDelegate {

    fun onLeftButtonClicked(position: Int)

    fun onRightButtonClicked(position: Int)
}
