package com.torrato.ddz

/**
 * One page of the on-screen keyboard: its rows of keys and the indexes the view moves focus by.
 * Keys are numbered in reading order (flatItems); rowOf maps a key to its row, and rowStart and
 * rowSize give each row's first key and key count. maxWeight is the widest row's total weight.
 */
class KeyLayout(val rows: List<List<RowItem>>, val name: String) {
    val flatItems: List<RowItem> = rows.flatten()
    val rowOf: IntArray = IntArray(flatItems.size)
    val rowStart: IntArray = IntArray(rows.size)
    val rowSize: IntArray = IntArray(rows.size) { rows[it].size }
    val maxWeight: Float = rows.maxOfOrNull { row -> row.sumOf { it.weight.toDouble() }.toFloat() } ?: 1f

    init {
        var i = 0
        for (r in rows.indices) {
            rowStart[r] = i
            repeat(rows[r].size) { rowOf[i++] = r }
        }
    }
}
