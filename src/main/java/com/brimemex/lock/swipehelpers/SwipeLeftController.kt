package com.brimemex.lock.swipehelpers

import com.brimemex.lock.interfaces.SwipeControllerDelegate

/**
 * Reports the buttons of a row swiped left to its delegate.
 */
class SwipeLeftController(val delegate: SwipeControllerDelegate)
