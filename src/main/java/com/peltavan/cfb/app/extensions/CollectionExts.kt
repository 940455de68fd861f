/*
 * Returns true only for a non-empty array whose every element equals num, so an empty array gives
 * false.
 */
package com.peltavan.cfb.app.extensions

fun IntArray.containsOnly(num: Int): Boolean {
    return this.isNotEmpty() && this.all { it == num }
}
