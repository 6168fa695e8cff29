/*
 * Flattens grouped menu entries in one pass in init, recording each item's group and each group's
 * start and size. maxWeight is the largest group's weight sum, never below 1: groups summing 0.5
 * and 3 give 3.
 */
package com.torrato.ddz

/** 小弹窗的分组数据。 */
internal class WeightedRows(
    /** 每组菜单。 */
    val rows: List<List<MenuEntry>>,
    /** 菜单标题。 */
    val name: String,
) {
    /** 所有选项。 */
    val flatItems = rows.flatten()

    /** flatItems 里每个选项属于第几组。 */
    val rowOf = IntArray(flatItems.size)

    /** 每组的第一个选项在 flatItems 里的位置。 */
    val rowStart = IntArray(rows.size)

    /** 每组有几个选项。 */
    val rowSize = IntArray(rows.size)

    /** 分量最大那组的总分量，至少为 1。 */
    val maxWeight: Float

    init {

        var flat = 0

        var longest = 1f

        rows.forEachIndexed { r, group ->

            rowStart[r] = flat

            rowSize[r] = group.size

            var sum = 0f

            for (e in group) {

                rowOf[flat++] = r

                sum += e.weight

            }

            if (sum > longest) longest = sum

        }

        maxWeight = longest

    }
}
