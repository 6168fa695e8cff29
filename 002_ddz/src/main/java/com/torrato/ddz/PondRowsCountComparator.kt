/*
 * Sorts map entries by their Int value, largest first; entries with equal counts compare as equal.
 */
package com.torrato.ddz

import kotlin.comparisons.compareValues

class PondRowsCountComparator : Comparator<Map.Entry<String, Int>> {
    override fun compare(o1: Map.Entry<String, Int>, o2: Map.Entry<String, Int>): Int = compareValues(o2.value, o1.value)
}
