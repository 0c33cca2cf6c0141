/*
 * An empty abstract class; subclasses inherit no members, state or behavior.
 */
package com.brimemex.lock.swipehelpers

abstract class SwipeControllerActions
