/*
 * Formats an entry as key, space, value and " 种", so ("x", 3) becomes "x 3 种".
 */
package com.torrato.ddz

internal object PondRowsLocFn : (Map.Entry<String, Int>) -> CharSequence {
    override fun invoke(e: Map.Entry<String, Int>): CharSequence = e.key + " " + e.value + " 种"
}
