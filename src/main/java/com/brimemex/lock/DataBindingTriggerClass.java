/*
 * Declares an empty public class with no fields or methods.
 */
package com.brimemex.lock;

public class DataBindingTriggerClass {
}
