/*
 * Wraps a set as a predicate whose test is fixed by mode; values and elements are cast, so wrong
 * types throw.
 */
package com.torrato.ddz

// 0 与默认：集合里直接有该字符串，或有元素包含 "字符串#"；1、2：直接包含；3：按牌的 id 查
class SetMatchPredicate(private val mode: Int, private val set: Set<*>) : (Any?) -> Boolean {

    override fun invoke(value: Any?): Boolean = when (mode) {
        // With set {"ab#1"}, value "ab" matches through the "#" search, while "a" does not because
        // "a#" is absent.
        0 -> (value as String).let { v ->
            set.contains(v) || set.any { (it as String).contains("$v#") }
        }
        1 -> (value as String).let { v -> set.contains(v) }
        2 -> (value as String).let { v -> set.contains(v) }
        3 -> (value as Card).id().let { v -> set.contains(v) }
        else -> (value as String).let { v ->
            set.contains(v) || set.any { (it as String).contains("$v#") }
        }
    }
}
