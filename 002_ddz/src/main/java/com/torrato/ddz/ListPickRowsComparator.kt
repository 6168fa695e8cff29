/*
 * Orders triples descending by third times second, so ("a", 5, 2) with 10 comes before ("b", 3, 3)
 * with 9.
 */
package com.torrato.ddz

import kotlin.comparisons.compareValues

class ListPickRowsComparator : Comparator<Triple<String, Long, Int>> {
    override fun compare(o1: Triple<String, Long, Int>, o2: Triple<String, Long, Int>): Int = compareValues(o2.third * o2.second, o1.third * o1.second)
}
