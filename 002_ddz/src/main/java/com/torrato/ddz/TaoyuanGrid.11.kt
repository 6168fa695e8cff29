package com.torrato.ddz

// ── 桃源乡格子 ─────────────────────────────────────────
internal class TaoyuanGrid {

    private fun rect(x: Float, y: Float, w: Float, h: Float, c: Int, r: Float = 0f): Ink =
        Ink.Rect(x, y, w, h, c, r)

    private fun oval(cx: Float, cy: Float, rx: Float, ry: Float, c: Int): Ink =
        Ink.Oval(cx, cy, rx, ry, c)

    private fun line(x1: Float, y1: Float, x2: Float, y2: Float, c: Int, w: Float, cap: Int = 1): Ink =
        Ink.Line(x1, y1, x2, y2, c, w, cap)

    private fun poly(c: Int, vararg pts: Float): Ink = Ink.Poly(pts, c)

    /** 名字的稳定非负哈希。 */
    private fun nameHash(n: String): Int {
        var h = 7
        for (i in 0 until n.length) {
            h = h * 31 + n[i].code
        }
        // The product wraps on overflow; masking the sign bit keeps the hash non-negative.
        return 0x7fffffff and h
    }

    /** RGB 各通道乘以 k（夹在 0~255），保留 alpha。 */
    private fun mul(c: Int, k: Float): Int {
        val r = ((c shr 16 and 0xff) * k).toInt().coerceIn(0, 255)
        val g = ((c shr 8 and 0xff) * k).toInt().coerceIn(0, 255)
        // Blue is scaled here, and alpha is carried over unscaled.
        return ((c and 0xff) * k).toInt().coerceIn(0, 255) or
            ((c ushr 24 and 0xff) shl 24 or (r shl 16) or (g shl 8))
    }

    // 参数按弧度计算。
    private fun cosD(a: Float): Float = Math.cos(a.toDouble()).toFloat()

    private fun sinD(a: Float): Float = Math.sin(a.toDouble()).toFloat()

    fun isGrid(scene: Int): Boolean = when (scene) {
        0, 1, 2, 3, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 19, 20, 21 -> true
        else -> false
    }

    /** 田地一格的显示数据。 */
    class Cell(
        val kind: Int = 0,
        val name: String = "",
        val badge: String = "",
        val prog: Float = -1f,       // 成熟进度；默认 -1
        val wet: Boolean = false,
        val ready: Boolean = false,
        val seed: Int = 0,
        val icon: Int = 0,
    )

    /** 田地网格几何：列数、格子尺寸、间距、文字高度、起点与格数。 */
    class Layout(
        val cols: Int,
        val size: Float,
        val gap: Float,
        val textH: Float,
        val x0: Float,
        val y0: Float,
        val count: Int = 9,          // 默认 9
    ) {
        val unitH: Float get() = size + textH
        /**
         * Ceiling division, so a count below 1 still gives one row; 9 cells in 4 columns make 3
         * rows.
         */
        val rows: Int get() = ((count.coerceAtLeast(1)) + cols - 1) / cols

        /** 第 i 格左边；不满的一行居中。 */
        fun leftOf(i: Int): Float {
            val rowStart = (i / cols) * cols
            val c = (count - rowStart).coerceIn(1, cols)
            // Centers a short last row: with cols=4, count=9, size=10 and gap=2, cell 8 is alone
            // and shifts right by (4-1)*12/2 = 18.
            return x0 + (i % cols) * (size + gap) + (cols - c) * (size + gap) / 2f
        }
        fun topOf(i: Int): Float = y0 + (i / cols) * (unitH + gap)
    }

}
