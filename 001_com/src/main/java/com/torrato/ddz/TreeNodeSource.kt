package com.torrato.ddz

import m.u440j_2
import u445u131.mu3bd_2

/**
 * 屏幕树节点列表，可按「能否点击 / 有没有文字 / box 是否为空」筛选。
 */
class TreeNodeSource(
    val nodes: List<ScreenNode>,
) : u440j_2 {

    /**
     * 可点击且 box 为空的节点。
     */
    fun collectLeafNodes(): ArrayList<ScreenNode> {
        val out = ArrayList<ScreenNode>()
        for (n in nodes) {
            if (n.clickable && n.box.isEmpty()) out.add(n)
        }
        return out
    }

    /**
     * 可点击、desc 和 text 都空白但 box 不为空的节点。
     */
    fun collectBlankLabelNodes(): ArrayList<ScreenNode> {
        val out = ArrayList<ScreenNode>()
        for (n in nodes) {
            if (!n.clickable) continue
            // A non-blank desc takes priority, and text is used only when desc is blank. Both
            // values are trimmed.
            val content = n.desc.trim().ifBlank { n.text.trim() }
            if (content.isBlank() && !n.box.isEmpty()) out.add(n)
        }
        return out
    }

    override fun tb(): Int = 1
    /**
     * Negative ids map to 0, and all others map to -1.
     */
    override fun βιп(id: Long): Int = if (id < 0L) 0 else -1
    /**
     * Any non-negative viewType returns the whole list, and a negative one returns an empty list.
     */
    override fun βаμ(viewType: Long): List<ScreenNode> = if (viewType >= 0L) nodes else emptyList()
    override fun υγ(pos: Int): Long { mu3bd_2.γ(pos == 0); return 0L }
}
