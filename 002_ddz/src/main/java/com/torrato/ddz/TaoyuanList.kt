/*
 * Lays out a list of text lines as card rows and emits only Ink and UiText draw ops into the
 * caller's list, along with per-row hit rectangles. paint reads each row's Cells from
 * TaoyuanRows.cellsAt to get its kind. It sizes fixed and adaptive rows, measures wrapping with
 * the textW/linesOf width estimate, and shrinks wrap extras when the page overflows. It then walks
 * the rows downward, calling rowBg and then the painter for that row kind. shortName and
 * splitLoose derive titles and stat columns from raw labels when cells are missing or too short.
 */
package com.torrato.ddz

// ===========================================================
//  桃源列表绘制
//
//  把一串文字行排成卡片列表，只输出 Ink / UiText 绘制指令。
//   · 普通行高按页高均分，钳在 ROW_MIN..ROW_MAX 之间。
//   · 分组 / 详情 / 统计行定高；普通行折行时额外加高。
//   · 总高超出页面时按比例压缩折行额外量（最多压掉 55%）。
//   · 内容不满一页时向下居中，偏移不超过页高的 12%。
// ===========================================================
object TaoyuanList {

    /** 默认行高的上下界（dp）。 */
    private const val ROW_MIN = 46f
    private const val ROW_MAX = 56f
    // 分组头 / 详情行的定高（dp）
    private const val GROUP_H = 40f
    private const val DETAIL_H = 96f

    /**
     * @param ops 输出
     * @param rects 4/项 (左,顶,右,底) 命中区
     * @param labels 每行文字
     * @param sel 选中行
     * @return 行数
     */
    fun paint(
        ops: MutableList<UiOp>, rects: FloatArray,
        ls: TaoyuanSkin.Box, pad: Float, dp: Float,
        labels: List<String>, sel: Int, first: Int
    ): Int {
        val total = labels.size
        // An empty label list emits nothing and leaves rects untouched.
        if (total <= 0) return 0

        val left = ls.x + pad
        val right = ls.right - pad
        val rowW = (right - left).coerceAtLeast(40f * dp)
        // pageH drives the overflow and centering checks; avail, floored at 120dp, is only used to
        // share height among the plain rows.
        val pageH = ls.h - 8f * dp
        val avail = pageH.coerceAtLeast(120f * dp)

        // ① 固定行高行的总高（分组/详情/统计）；非 col 行是"自适应"占位
        val h = FloatArray(total); var fixed = 0f; var usCount = 0
        for (i in 0 until total) {
            val c = TaoyuanRows.cellsAt(i)
            h[i] = when (c?.kind ?: 0) {
                // Kinds 1, 2 and 4 get a fixed height. Kind 3, any other kind, and a null Cells
                // get 0, which marks the row as adaptive.
                1 -> GROUP_H * dp; 2 -> DETAIL_H * dp; 4 -> 44f * dp; else -> 0f
            }
            if (h[i] <= 0f) usCount++ else fixed += h[i]
        }
        // 普通行回填行高，钳在上下界内 —— 这就是要的"默认尺寸"
        val us = if (usCount == 0) ROW_MIN * dp
            else ((avail - fixed) / usCount).coerceIn(ROW_MIN * dp, ROW_MAX * dp)

        // ② 每个普通行测折行额外量（不含 us 那部分）
        val lines = IntArray(total); val extra = FloatArray(total)
        val textMax = rowW - 24f * dp
        for (i in 0 until total) {
            val cl = TaoyuanRows.cellsAt(i)
            // Fixed rows are skipped. Multi-column rows are too, because plainRow draws them on
            // one line, so they keep height us with no extra.
            if (h[i] > 0f || (cl != null && cl.cols.size > 1)) continue
            val tagW = if (cl != null && cl.tag.isNotEmpty()) textW(cl.tag, 10.5f * dp) + 8f * dp else 0f
            val textRoom = (textMax - tagW).coerceAtLeast(60f * dp)
            val ln = linesOf(labels[i], dp * 15f, textRoom).coerceAtLeast(1)
            lines[i] = ln
            // Extra is the wrapped height beyond us. For example, 2 lines with dp=1 and us=50 give
            // 2*21+14-50 = 6; a negative result floors at 0.
            if (ln > 1) extra[i] = (ln * dp * 21f + 14f * dp - us).coerceAtLeast(0f)
        }

        // ③ 总高 + 溢出量
        var total_h = 0f
        for (i in 0 until total) total_h += if (h[i] > 0f) h[i] else us + extra[i]
        val overflow = total_h - pageH
        if (overflow > 0f) {
            // 折行额外量按比例压缩，至少保留 45%
            var extraSum = 0f
            for (i in 0 until total) extraSum += extra[i]
            if (extraSum > 0f) {
                // For example, extraSum 100 with overflow 30 keeps 70/100 = 0.7, while overflow 80
                // hits the 45-floor and gives 0.45. Fixed rows and us are never shrunk, so the
                // result can still exceed the page.
                val scale = (extraSum - overflow).coerceAtLeast(0.45f * extraSum) / extraSum
                for (i in 0 until total) extra[i] *= scale
                total_h = 0f
                for (j in 0 until total) total_h += if (h[j] > 0f) h[j] else us + extra[j]
            }
        }
        // 不满一页时向下居中，偏移不超过页高的 12%
        val base = ls.y + 4f * dp
        // For example, pageH 600 and total_h 400 want an offset of 100, but with ls.h = 608 the
        // cap is 72.96.
        var y = if (total_h < pageH) base + ((pageH - total_h) / 2f).coerceAtMost(ls.h * 0.12f) else base
        for (i in 0 until total) {
            val ln = labels[i]
            val cl = TaoyuanRows.cellsAt(i)
            // A blank label draws nothing, does not advance y and leaves its rects slot as it was,
            // even though its height was counted in total_h.
            if (ln.isBlank()) continue
            val curH = if (h[i] > 0f) h[i] else (us + extra[i])
            val bottom = y + curH - 4f * dp
            // The 4dp cut leaves a visible gap between cards; the 20dp floor keeps very short rows
            // drawable.
            val rh = (bottom - y).coerceAtLeast(20f * dp)
            val onSel = i == sel
            val kind = cl?.kind ?: 0
            rowBg(ops, left, y, rowW, rh, dp, onSel, kind)
            when (kind) {
                1 -> groupHead(ops, left, y, rowW, rh, dp, onSel, ln, cl)
                2 -> detailRow(ops, left, y, rowW, rh, dp, onSel, ln, cl)
                4 -> statRow(ops, left, y, rowW, rh, dp, ln, cl)
                else -> plainRow(ops, left, y, rowW, rh, dp, onSel, ln, cl, kind, lines[i].coerceAtLeast(1))
            }
            // rects needs at least 4*total floats. Each rect spans from left to right, and its
            // bottom excludes the 4dp gap.
            rects[i * 4 + 0] = left
            rects[i * 4 + 1] = y
            rects[i * 4 + 2] = right
            rects[i * 4 + 3] = y + curH - 4f * dp
            y += curH
        }
        return total
    }

    // ======== 行底 / 选中 / 描边 ========
    private fun rowBg(ops: MutableList<UiOp>, x: Float, y: Float, w: Float, rh: Float, dp: Float, selected: Boolean, kind: Int) {
        val isGroup = kind == 1
        val isGold = kind == 3
        val r = 8f * dp
        // The drop shadow sits 1.6dp lower; group headers get no shadow and no top rim.
        if (!isGroup) ops.add(Ink.Rect(x, y + 1.6f * dp, w, rh, TaoyuanSkin.SHADOW_FAR, r))
        val bg = when {
            selected -> TaoyuanSkin.CARD_SEL
            isGroup -> 0xFF221B12.toInt()
            isGold -> 0xFF3A2E12.toInt()
            else -> TaoyuanSkin.CARD
        }
        ops.add(Ink.Rect(x, y, w, rh, bg, r))
        if (!isGroup)
            // The thin top highlight is inset by the corner radius so it stays inside the rounded
            // corners.
            ops.add(Ink.Rect(x + r, y + 0.7f * dp, (w - 16f * dp).coerceAtLeast(10f * dp), 1.0f * dp, TaoyuanSkin.RIM_TOP, 0.5f * dp))
        if (selected)
            // Selected rows and kind-3 rows can get both outlines, and the gold frame is drawn
            // last.
            ops.add(Ink.Frame(x, y, w, rh, TaoyuanSkin.CARD_SEL_LINE, 1.4f * dp, r))
        if (isGold)
            ops.add(Ink.Frame(x, y, w, rh, TaoyuanSkin.GOLD_DARK, 1.2f * dp, r))
    }

    // ======== 普通行：折行+列/标签 ========
    private fun plainRow(ops: MutableList<UiOp>, x: Float, y: Float, w: Float, rh: Float, dp: Float, selected: Boolean, label: String, c: TaoyuanRows.Cells?, kind: Int, maxLines: Int = 1) {
        val cols = c?.cols ?: listOf(label)
        val tag = c?.tag ?: ""
        val bar = 3f * dp
        // The left accent bar takes its colour from the label text through TaoyuanSkin.rowAccent.
        ops.add(Ink.Rect(x + 4f * dp, y + 5f * dp, bar, (rh - 10f * dp).coerceAtLeast(4f * dp), TaoyuanSkin.rowAccent(label), bar / 2))
        val tx = x + 12f * dp
        val right = x + w - 12f * dp
        // 标签+次列宽之和先约束住，主列只用剩下的宽度
        val extras = ArrayList<Pair<String, Float>>(4)
        var extraSum = 0f
        // After the main column, at most 3 non-empty secondary columns are kept; empty ones do not
        // use up the cap.
        var cap = 3                      // 最多 3 列
        for (i in 1 until cols.size) {
            if (cap <= 0) break
            val s = cols[i]; if (s.isEmpty()) continue
            // Each secondary column's estimated width is capped at 34% of the row width.
            val ew = textW(s, 13f * dp).coerceAtMost(w * 0.34f)
            extras.add(s to ew); extraSum += ew + 10f * dp; cap--
        }
        if (tag.isNotEmpty()) {
            val tw = textW(tag, 10.5f * dp); extras.add(tag to tw); extraSum += tw + 8f * dp
        }
        // All secondaries and the tag together may take at most 66% of the row width, and the main
        // column gets the rest.
        val widthCol = right - tx - extraSum.coerceAtMost(w * 0.66f)
        val mainRoom = (widthCol - 6f * dp).coerceAtLeast(40f * dp)
        val mainText = cols[0]
        val subColor = if (selected) TaoyuanSkin.TEXT_SEL else if (kind == 3) TaoyuanSkin.GOLD else TaoyuanSkin.TEXT
        // The main text may wrap to maxLines only when the row has a single column; table rows are
        // forced to one line.
        ops.add(UiText(
            tx, y + rh * 0.5f, mainText, 15f * dp, subColor,
            selected || kind == 3, 0, 1, mainRoom, if (cols.size > 1) 1 else maxLines
        ))
        // 次列 / 标签 自右向左逐个画
        var rightEdge = right
        // Extras are drawn right to left. The tag, appended last, is drawn first at the far right
        // edge.
        for (i in extras.indices.reversed()) {
            val (s, sw) = extras[i]
            val isTag = tag.isNotEmpty() && i == extras.lastIndex
            val c2 = if (isTag) { if (selected) TaoyuanSkin.ACCENT else TaoyuanSkin.TEXT_DIM }
                     else { if (s.contains("文")) if (selected) TaoyuanSkin.GOLD else TaoyuanSkin.ACCENT_MONEY else if (selected) TaoyuanSkin.TEXT_SEL else TaoyuanSkin.TEXT_DIM }
            val sz = if (isTag) 10.5f * dp else 13f * dp
            ops.add(UiText(rightEdge, y + rh * 0.5f, s, sz, c2, false, 2, 1, sw.coerceAtLeast(28f * dp) + 6f * dp, 1))
            rightEdge -= sw + (if (isTag) 8f * dp else 10f * dp)
        }
    }

    // ======== 分组头 ========
    private fun groupHead(ops: MutableList<UiOp>, x: Float, y: Float, w: Float, rh: Float, dp: Float, selected: Boolean, label: String, c: TaoyuanRows.Cells?) {
        // A missing Cells counts as expanded.
        val expanded = !(c?.fold ?: false)
        ops.add(Ink.Rect(x + 2f * dp, y + 4f * dp, 2f * dp, rh - 8f * dp, if (selected) TaoyuanSkin.GOLD else 0xFF6B5636.toInt(), 1f * dp))
        val arrow = if (expanded) "▾" else "▸"
        ops.add(UiText(x + 12f * dp, y + rh * 0.5f, arrow, 12f * dp,
            if (selected) TaoyuanSkin.GOLD else TaoyuanSkin.TEXT_DIM, false, 0, 1, 16f * dp, 1))
        // The title is the first cell if there is one; otherwise it is the label cut by shortName.
        val title = (c?.cols?.firstOrNull() ?: shortName(label))
        val tag = c?.tag ?: ""
        val tagW = textW(tag, 11f * dp).coerceAtMost(w * 0.3f)
        ops.add(UiText(x + 12f * dp + 16f * dp, y + rh * 0.5f, title, 13.5f * dp,
            if (selected) TaoyuanSkin.TEXT_SEL else TaoyuanSkin.TEXT_DIM, selected, 0, 1,
            (w - 42f * dp - tagW).coerceAtLeast(30f * dp), 1))
        if (tag.isNotEmpty())
            ops.add(UiText(x + w - 10f * dp, y + rh * 0.5f, tag, 11f * dp,
                if (selected) TaoyuanSkin.ACCENT else TaoyuanSkin.TEXT_DIM, false, 2, 1, tagW, 1))
    }

    // ======== 统计行 ========
    private fun statRow(ops: MutableList<UiOp>, x: Float, y: Float, w: Float, rh: Float, dp: Float, label: String, c: TaoyuanRows.Cells?) {
        val cols = c?.cols?.takeIf { it.size >= 2 } ?: splitLoose(label)
        // Stat columns share the width equally and are centred, each with 10dp of padding.
        val colW = w / cols.size.coerceAtLeast(1)
        for (i in cols.indices)
            ops.add(UiText(colW / 2 + (x + colW * i), y + rh * 0.42f, cols[i],
                14f * dp, TaoyuanSkin.TEXT, true, 1, 1, colW - 10f * dp, 1))
    }

    // ======== 详情文 ========
    private fun detailRow(ops: MutableList<UiOp>, x: Float, y: Float, w: Float, rh: Float, dp: Float, selected: Boolean, label: String, c: TaoyuanRows.Cells?) {
        val cols = c?.cols ?: listOf(label)
        val pad = 12f * dp
        ops.add(UiText(x + pad, y + 22f * dp, cols[0], 16f * dp,
            if (selected) TaoyuanSkin.TEXT_SEL else TaoyuanSkin.TEXT,
            true, 0, 1, (w - pad * 2).coerceAtLeast(40f * dp), 2))
        if (cols.size > 1) {
            // The remaining columns are joined with a full-width space into one dimmer line; its
            // font size reuses pad, which is 12dp.
            val rest = cols.drop(1).joinToString("　")
            ops.add(UiText(x + pad, y + rh - 20f * dp, rest, pad,
                TaoyuanSkin.TEXT_DIM, false, 0, 1, (w - pad * 2).coerceAtLeast(40f * dp), 1))
        }
        c?.takeIf { it.tag.isNotEmpty() }?.let { cl ->
            ops.add(UiText(x + w - pad, y + 20f * dp, cl.tag, 11f * dp,
                TaoyuanSkin.ACCENT, false, 2, 1, w * 0.4f, 1))
        }
    }

    // ======== 测量工具 ========
    /** 字宽估算：汉 =size,半角=0.56*size */
    fun textW(s: String, size: Float): Float {
        var w = 0f
        // This is an estimate only: ASCII counts as 0.56×size and every other character as a full
        // size.
        for (ch in s) w += if (ch.code < 0x80) size * 0.56f else size
        return w
    }

    /** 按宽度折成几行，最多 3 行 */
    fun linesOf(s: String, size: Float, room: Float): Int {
        if (s.isEmpty() || room <= 0f) return 1
        var l = 1; var used = 0f
        for (ch in s) {
            val w = if (ch.code < 0x80) size * 0.56f else size
            if (used + w > room) { l++; if (l >= 3) return 3; used = 0f }
            used += w
        }
        return l
    }

    /** 简名：取第一个分隔符前，太长再截断 */
    fun shortName(label: String): String {
        var t = label
        val k = t.indexOfFirst { it == '，' || it == '：' || it == '。' || it == '｜' }
        // A separator at index 0 (k == 0) leaves the label whole; the result is then cut to 14
        // characters.
        if (k > 0) t = t.substring(0, k)
        if (t.length > 14) t = t.substring(0, 14)
        return t
    }

    /** 按中文标点切段，最多 4 段；切不出时整段返回 */
    private fun splitLoose(s: String): List<String> {
        val out = ArrayList<String>(4); val sb = StringBuilder()
        // Consecutive separators produce no empty pieces. The loop stops after 4 pieces and drops
        // the rest of the string.
        for (ch in s) { if (ch == '，' || ch == '。' || ch == '；' || ch == '、') { if (sb.isNotEmpty()) { out.add(sb.toString()); sb.clear() }; if (out.size >= 4) break } else sb.append(ch) }
        if (sb.isNotEmpty() && out.size < 4) out.add(sb.toString())
        // A string made only of separators, or an empty string, returns itself as the single
        // piece.
        if (out.isEmpty()) out.add(s)
        return out
    }
}
