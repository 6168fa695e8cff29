/*
 * Holds the volatile row state that TaoyuanList reads. cellsAt maps a visible index i to
 * rows[first + i] and returns null past the end or when the row has no columns, which the painter
 * draws as plain label text.
 */
package com.torrato.ddz

object TaoyuanRows {
    // 布局模式
    const val LIST = 1                       // 列表
    const val CARD = 0                       // 卡片
    const val GRID = 2                       // 格子
    @Volatile var layout: Int = 0

    // 行种
    const val R_PLAIN = 0
    const val R_GROUP = 1
    const val R_DETAIL = 2
    const val R_MAIN = 3
    const val R_STAT = 4

    /** 首行偏移，cellsAt 以此为基准 */
    @Volatile var first: Int = 0

    /** 当前全部行 */
    @Volatile var rows: List<TaoyuanGame.Row> = emptyList()

    /**
     * Searches all rows regardless of first and returns -1 when no key matches.
     */
    fun indexOfKey(key: String): Int = rows.indexOfFirst { it.key == key }
    fun cellsAt(i: Int): Cells? {
        val r = rows.getOrNull(first + i) ?: return null
        if (r.cols.isEmpty()) return null
        return Cells(r.cols, r.tag, r.kind, r.fold)
    }
    /** 调试文本：布局名与行数 */
    fun debugText(): String = "${when (layout) { LIST -> "列表"; GRID -> "格子"; else -> "卡片" }}，共 ${rows.size} 行"

    class Cells(
        val cols: List<String>,      // 列；1 = 整段，>=2 = 表格
        val tag: String,             // 行末标签
        val kind: Int,               // 行种 R_*
        val fold: Boolean,           // 分组 true = 折叠
    )
}
