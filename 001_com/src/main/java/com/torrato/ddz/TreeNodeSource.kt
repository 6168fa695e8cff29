package com.torrato.ddz

/**
 * 屏幕树节点列表，可按「能否点击 / 有没有文字 / box 是否为空」筛选。
 */
class TreeNodeSource(
    val nodes: List<ScreenNode>,
) {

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

    // (tb, βιп, βаμ, υγ: a paging library's list-source interface merged in by R8, no caller in the app; dropped)
}
