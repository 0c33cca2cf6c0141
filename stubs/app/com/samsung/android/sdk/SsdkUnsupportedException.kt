/*
 * Stand-in for Samsung's accessory SDK (see README, "Stand-ins").
 */
package com.samsung.android.sdk

class SsdkUnsupportedException(message: String, val type: Int) : Exception(message)
