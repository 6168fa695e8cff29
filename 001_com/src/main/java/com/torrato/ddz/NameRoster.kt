/*
 * Holds two fixed lists of twelve names each and two deterministic hashes over a name's
 * characters.
 */
package com.torrato.ddz

object NameRoster {
    val maleNames = listOf(
        "阿亮", "大牛", "老周",
        "铁柱", "二虎",
        "老陈", "小马", "阿凯",
        "大志", "老孟",
        "阿海", "石头",
    )
    val femaleNames = listOf(
        "小满", "叮当", "小雅",
        "小芸", "阿珍", "小翠",
        "二丫", "小月", "阿英",
        "小桃", "丁香", "晓晓",
    )

    val allNames: List<String> = maleNames + femaleNames

    fun hashBucket(seed: Int, name: String): Int {
        if (seed <= 0) return 0
        var h = 0
        for (ch in name) h = h * 31 + ch.code
        // Adding seed and taking the remainder again keeps the bucket in 0 until seed even when h
        // overflowed negative.
        return ((h % seed) + seed) % seed
    }

    fun nameScale(name: String): Double {
        var h = 7
        for (ch in name) h = h * 17 + ch.code
        val norm = ((h % 51) + 51) % 51
        // norm is in 0..50, so the scale runs from 0.8 to 1.3.
        return 0.8 + norm * 0.01
    }
}
