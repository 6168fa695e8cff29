package com.torrato.ddz

import kotlin.math.sin

// TaoyuanGrid turns a cell's label and state into the drawing layers for its tile
// (the board text parsing, the frame and rivets, and the soil, crop and weed drawing).
// Members used below that are declared elsewhere in the class:
//   class Cell
//   fun goodsIcon(name: String): Int
//   private fun drawBeast(o: List<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long, horse: Boolean)
//   private fun drawGoods(o: List<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long)
//   private fun drawDish(o: List<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long)
//   private fun drawMachine(o: List<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long)
//   private fun drawRelic(o: List<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long)
//   private fun drawShop(o: List<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long)
//   private fun drawPerson(o: List<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long)
//   private fun drawPond(o: List<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long)
//   private fun drawPlain(o: List<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long)
//   private fun rect(x: Float, y: Float, w: Float, h: Float, c: Int, r: Float): Ink
//   private fun oval(cx: Float, cy: Float, rx: Float, ry: Float, c: Int): Ink
//   private fun line(x1: Float, y1: Float, x2: Float, y2: Float, c: Int, w: Float, cap: Int): Ink  (cap has a default)
//   private fun poly(c: Int, vararg pts: Float): Ink
class TaoyuanGrid {

    // ---------------------------------------------------------- board cells

    private fun boardCell(label: String, seed: Int): Cell {
        // Progress entry: name before "：", count in "（n/m）"
        if (label.contains("（") && label.contains("/")) {
            // With no "：" the whole label becomes the name.
            val name = label.substringBefore("：")
            // The first matching group wins, so a name holding both "鱼" and "菜" gets 8. Names
            // matching no group get 13.
            val pack = when {
                name.any { it in "渔钓鱼" } -> 8
                name.any { it in "矿洞石" } -> 9
                name.any { it in "厨菜食烹" } -> 5
                name.any { it in "农收种耕田" } -> 2
                name.any { it in "博鉴藏图" } -> 12
                name.any { it in "村人友" } -> 10
                name.any { it in "钱富财" } -> 1
                else -> 13
            }
            // "已领" takes precedence over the count. Without a "（n/m）" match the tag is left empty.
            val tag = when {
                label.contains("已领") -> "已领"
                else -> Regex("（(\\d+)/(\\d+)）").find(label)
                    ?.let { "${it.groupValues[1]}/${it.groupValues[2]}" } ?: ""
            }
            // Kind 0 falls through to drawPlain in paint.
            return Cell(0, name.take(5), tag, seed = seed, placePack = pack)
        }
        // Plain place: no "×" count in the label
        if (!label.contains("×")) {
            // The progress check runs first, so a label with both "（…/…）" and "×" is read as a
            // progress entry.
            return Cell(0, shortName(label).take(6), "", seed = seed, placePack = 16)
        }
        // Fetch quest: item name, then "× n" wanted and "你有 n" held
        val item = label.substringBefore("×").trim()
        // Empty when no digits follow "×". The sub text below then falls back further.
        val need = Regex("×\\s*(\\d+)").find(label)?.groupValues?.get(1) ?: ""
        val have = Regex("你有\\s*(\\d+)").find(label)?.groupValues?.get(1) ?: ""
        // "已交" takes precedence over the counts. For example, have 3 and need 10 gives "3/10", and
        // need alone gives "要 10".
        val sub = when {
            label.contains("已交") -> "已交"
            have.isNotEmpty() && need.isNotEmpty() -> "$have/$need"
            need.isNotEmpty() -> "要 $need"
            else -> ""
        }
        return Cell(8, item.take(5), sub, seed = seed,
            placePack = goodsIcon(item))
    }

    /**
     * The name is cut at the first of "：", "（" or "，". Only if that leaves nothing (say the label
     * starts with "：") is the raw label used, capped at 5 characters rather than 6.
     */
    fun shortName(label: String): String {
        val main = label.substringBefore("：").substringBefore("（").substringBefore("，")
            .trim()
        return if (main.isEmpty()) label.take(5) else main.take(6)
    }

    // ---------------------------------------------------------------- paint

    fun paint(
        c: Cell,
        x: Float,
        y: Float,
        s: Float,
        sel: Boolean,
        tMs: Long,
    ): List<Ink> {
        // 34 is only a starting capacity. The list grows if a drawer adds more.
        val out = ArrayList<Ink>(34)

        // Selection halo: a frame drawn just outside the tile.
        if (sel) {
            val pad = s * 0.06f
            out += rect(x - pad, y - pad, s + pad * 2, s + pad * 2, TaoyuanSkin.CARD_SEL, s * 0.13f)
        }

        // Order is back to front: halo, shadows, body, rim and rivets, then the selection bars, so
        // each layer paints over the one before.
        chromeUnder(out, x, y, s)
        when (c.kind) {
            1 -> drawLocked(out, x, y, s)
            2 -> drawSoil(out, x, y, s, c, 2)
            3 -> drawSoil(out, x, y, s, c, 3)
            // Kinds 2 and 3 are passed as literals. The result is the same as passing c.kind.
            4, 5, 6 -> drawSoil(out, x, y, s, c, c.kind)
            7 -> drawBeast(out, x, y, s, c, tMs, false)
            8 -> drawGoods(out, x, y, s, c, tMs)
            9 -> drawDish(out, x, y, s, c, tMs)
            10 -> drawMachine(out, x, y, s, c, tMs)
            11 -> drawRelic(out, x, y, s, c, tMs)
            12 -> drawShop(out, x, y, s, c, tMs)
            13 -> drawPerson(out, x, y, s, c, tMs)
            14 -> drawBeast(out, x, y, s, c, tMs, true)
            15 -> drawPond(out, x, y, s, c, tMs)
            else -> drawPlain(out, x, y, s, c, tMs)
        }
        chromeOver(out, x, y, s)

        // The top and bottom bars span s + 2t so they cover the corners, and the side bars span
        // only s. At s = 100, t = 4.5 and the top bar runs from x − 4.5 with width 109.
        if (sel) {
            val t = s * 0.045f
            val bright = TaoyuanSkin.CARD_SEL_LINE
            out += rect(x - t, y - t, s + t * 2, t, bright, t / 2)
            out += rect(x - t, y + s - t, s + t * 2, t, bright, t / 2)
            out += rect(x - t, y, t, s, bright, t / 2)
            out += rect(x + s, y, t, s, bright, t / 2)
        }
        return out
    }

    private fun chromeUnder(out: MutableList<Ink>, x: Float, y: Float, s: Float) {
        // The far shadow sticks out 1.8% of s on each side and sits 3.4% lower. The near one is
        // the tile's own size, shifted 1.4% down.
        val r = s * 0.105f
        // A far shadow offset downward, then a near one.
        out += rect(
            x - s * 0.018f,
            y + s * 0.034f,
            s + s * 0.036f,
            s,
            TaoyuanSkin.SHADOW_FAR,
            r,
        )
        out += rect(x, y + s * 0.014f, s, s, TaoyuanSkin.SHADOW_NEAR, r)
    }

    private fun chromeOver(out: MutableList<Ink>, x: Float, y: Float, s: Float) {
        val r = s * 0.105f
        // Highlights along the upper and the lower rim.
        out += rect(x + r * 0.9f, y + s * 0.011f, s - r * 1.8f, s * 0.012f, TaoyuanSkin.RIM_TOP, s * 0.006f)
        val rv = s * 0.019f
        out += rect(x + r * 0.5f, y + s * 0.965f, s - r, rv, TaoyuanSkin.RIM_BOTTOM, s * 0.009f)
        // Four corner rivets.
        for (fx in floatArrayOf(0.115f, 0.885f)) for (fy in floatArrayOf(0.115f, 0.885f)) {
            val cx = x + s * fx
            val cy = y + fy * s
            // Each rivet is a dark ring at 1.4 rv, the body at rv, and a small highlight shifted
            // up-left.
            out += oval(cx, cy, rv * 1.4f, rv * 1.4f, TaoyuanSkin.RIVET_DARK)
            out += oval(cx, cy, rv, rv, TaoyuanSkin.RIVET)
            out += oval(cx - rv * 0.34f, cy - rv * 0.34f, rv * 0.34f, rv * 0.34f, TaoyuanSkin.RIVET_HI)
        }
    }

    private fun drawLocked(out: MutableList<Ink>, x: Float, y: Float, s: Float) {
        // Dark base with an inset panel, then a padlock.
        out += rect(x, y, s, s, 0xFF2A2119.toInt(), s * 0.11f)
        val inset = s * 0.14f
        out += rect(x + inset, y + inset, s - inset * 2, s - inset * 2, 0xFF3E3327.toInt(), s * 0.07f)
        drawPadlock(out, x + s / 2f, y + s * 0.56f, s * 0.21f)
    }

    private fun drawPadlock(out: MutableList<Ink>, cx: Float, cy: Float, r: Float) {
        // Shackle: an outer ring with a dark hole.
        out += oval(cx, cy - r * 0.55f, r * 0.62f, r * 0.62f, TaoyuanSkin.GOLD_DARK)
        out += oval(cx, cy - r * 0.55f, r * 0.34f, r * 0.34f, 0xFF3A3228.toInt())
        // body
        out += rect(cx - r * 0.85f, cy - r * 0.35f, r * 1.7f, r * 1.25f, 0xFFC99A2E.toInt(), r * 0.3f)
        // body highlight
        out += rect(cx - r * 0.62f, cy - r * 0.24f, r * 0.55f, r * 0.2f, 0x33FFE9A8, r * 0.1f)
        // keyhole
        out += oval(cx, cy + r * 0.22f, r * 0.16f, r * 0.16f, 0xFF3A3228.toInt())
    }

    /** A soil plot; the kind picks weeds (2), bare soil (3), sprout (4), plant (5) or fruiting plant (6). */
    private fun drawSoil(
        out: MutableList<Ink>,
        x: Float,
        y: Float,
        s: Float,
        c: Cell,
        kindInt: Int,
    ) {
        val r = s * 0.10f
        // Base and a darker lower band.
        out += rect(x, y, s, s, 0xFF3F7A2E.toInt(), r)
        val top = y + s * 0.70f
        out += rect(x, top, s, s * 0.30f, 0xFF2F5C22.toInt(), r)
        // Two short grass strokes on the lower band.
        val seam = TaoyuanSkin.GRASS_DARK
        val sw = s * 0.022f
        out += line(x + r, y + s * 0.94f, x + r, y + s * 0.86f, seam, sw)
        out += line(x + s * 0.88f, y + s * 0.94f, x + s * 0.88f, y + s * 0.87f, seam, sw)
        // The plot itself, inset from the base.
        val inset = s * 0.13f
        // Weeds start higher (0.34s). The plot bottom always lands at y + 0.80s, so the plot
        // height is 0.46s for weeds and 0.43s otherwise.
        val py = y + when (kindInt) {
            2 -> s * 0.34f
            else -> s * 0.37f
        }
        val ph = s - (py - y) - s * 0.20f
        val soilColor = when {
            // Weed soil keeps its dark color even when wet.
            kindInt == 2 -> 0xFF6E4A28.toInt()
            c.wet -> 0xFF7A5330.toInt()
            else -> 0xFFA0703E.toInt()
        }
        out += rect(
            x + inset,
            py,
            s - inset * 2,
            ph,
            soilColor,
            s * 0.05f,
        )
        // Hand-laid edge: a front-bank lip.
        out += rect(x + inset, py + ph - s * 0.04f, s - inset * 2, s * 0.04f, 0x30000000, s * 0.02f)
        // Two small mounds on the plot's top edge.
        out += poly(soilColor,
            x + inset + (s - inset * 2) * 0.18f, py - s * 0.028f,
            x + inset + (s - inset * 2) * 0.26f, py + s * 0.01f,
            x + inset + (s - inset * 2) * 0.34f, py - s * 0.03f)
        out += poly(soilColor,
            x + inset + (s - inset * 2) * 0.62f, py - s * 0.036f,
            x + inset + (s - inset * 2) * 0.71f, py + s * 0.008f,
            x + inset + (s - inset * 2) * 0.80f, py - s * 0.024f)
        // furrow rows across the plot: a dark stroke with a light one beside it
        if (kindInt != 2) {
            // The four furrows sit at 14%, 38%, 62% and 86% of the plot width.
            for (row in 0..3) {
                val ry = py + ph - s * 0.03f
                val rx = x + inset + (row * 0.24f + 0.14f) * (s - inset * 2)
                out += line(rx, py + s * 0.06f, rx, ry, 0x55000000, s * 0.03f, 0)
                out += line(rx + s * 0.042f, py + s * 0.06f, rx + s * 0.042f, ry, 0x28FFE8C4, sw, 0)
            }
        }
        // watered: a glint of wet across the soil
        if (c.wet && kindInt != 2) {
            out += oval(x + s * 0.24f, py + ph * 0.34f, s * 0.035f, sw, 0x66BFE8FF)
            out += oval(x + s * 0.62f, py + ph * 0.62f, s * 0.028f, s * 0.018f, 0x66BFE8FF)
        }
        // what grows on the plot, by kind
        val cropY = py + ph * 0.62f
        // Kind 3 is bare soil, so nothing is drawn on it.
        when (kindInt) {
            2 -> drawWeeds(out, x, s, py, ph)
            4 -> drawSprout(out, x + s / 2f, cropY, s * 0.26f, s)
            5 -> drawPlant(out, x + s / 2f, cropY, s * 0.54f, s, false, kindInt)
            6 -> drawPlant(out, x + s / 2f, cropY, s * 0.60f, s, true, kindInt)
        }
        // Ready: gold dots and a badge at top-right.
        if (c.ready) {
            sin(c.seed.toFloat()) // result is not used
            val fx = x + s * 0.16f
            val fy = y + r
            out += oval(fx, fy, sw, sw, TaoyuanSkin.GOLD)
            out += oval(x + s * 0.27f, y + s * 0.05f, s * 0.015f, s * 0.015f, 0xB0FFE9A8.toInt())
            out += oval(x + s * 0.05f, y + s * 0.20f, s * 0.013f, s * 0.013f, 0x90FFE9A8.toInt())
            // badge at top-right
            val ex = x + s * 0.86f
            val ey = y + s * 0.08f
            out += oval(ex, ey, s * 0.05f, s * 0.05f, TaoyuanSkin.ACCENT_READY)
            out += oval(ex, ey, s * 0.026f, s * 0.026f, 0xFFFFFFFF.toInt())
            // The early return skips the droplet badge, which would sit at the same top-right spot
            // as the ready badge.
            return
        }
        if (c.wet) {
            // tiny droplet badge
            val ddx = x + s * 0.86f
            val ddy = y + s * 0.08f
            out += oval(ddx, ddy, s * 0.045f, s * 0.045f, TaoyuanSkin.ACCENT_WATER)
        }
    }

    private fun drawWeeds(out: MutableList<Ink>, x: Float, s: Float, top: Float, h: Float) {
        val green = 0xFF3E6B30.toInt()
        val sw = s * 0.026f
        val base = top + h * 0.95f
        val spots = floatArrayOf(0.14f, 0.3f, 0.5f, 0.7f, 0.86f)
        for (i in 0 until 5) {
            val tx = x + spots[i] * s
            // i * 7 % 3 cycles 0, 1, 2, 0, 1, giving heights of 0.16, 0.21, 0.26, 0.16 and 0.21 of
            // s.
            val ht = s * ((i * 7 % 3) * 0.1f / 2f + 0.16f)
            val lean = if (i % 2 == 0) s * 0.05f else -s * 0.05f
            out += line(tx, base, tx + lean, base - ht, green, sw)
            // The side blade leans the other way at 0.8 of the main lean.
            out += line(tx, base - ht * 0.5f, tx - lean * 0.8f, base - ht * 0.95f, green, sw * 0.8f)
        }
    }

    private fun drawSprout(out: MutableList<Ink>, cx: Float, baseY: Float, h: Float, s: Float) {
        val stem = 0xFF5FAE4A.toInt()
        val sw = s * 0.024f
        out += line(cx, baseY, cx, baseY - h, stem, sw)
        // two opening leaves
        out += line(cx, baseY - h * 0.86f, cx - h * 0.55f, baseY - h * 1.3f, stem, sw)
        out += line(cx, baseY - h * 0.86f, cx + h * 0.55f, baseY - h * 1.3f, stem, sw)
    }

    private fun drawPlant(
        out: MutableList<Ink>,
        cx: Float,
        baseY: Float,
        h: Float,
        s: Float,
        fruit: Boolean,
        kindInt: Int,
    ) {
        val stem = if (kindInt == 6) 0xFF3E8B34.toInt() else 0xFF4E9B3E.toInt()
        val sw = s * 0.026f
        out += line(cx, baseY, cx, baseY - h, stem, sw)
        // paired leaves up the stem
        val steps = floatArrayOf(0.34f, 0.52f, 0.70f)
        for ((i, frac) in steps.withIndex()) {
            val ly = baseY - h * frac
            // Leaf reach shrinks up the stem: 0.30h, 0.25h, then 0.20h.
            val reach = h * (0.30f - i * 0.05f)
            out += line(cx, ly, cx - reach, ly - h * 0.2f, stem, sw * 0.94f)
            out += line(cx, ly, cx + reach, ly - h * 0.2f, stem, sw * 0.94f)
        }
        // canopy
        out += oval(cx - h * 0.16f, baseY - h * 0.92f, h * 0.17f, h * 0.105f, 0xFF5FBF4C.toInt())
        out += oval(cx + h * 0.16f, baseY - h * 0.88f, h * 0.15f, h * 0.095f, 0xFF5FBF4C.toInt())
        if (fruit) {
            // Fruit size scales with the tile s rather than the plant height h, so it stays the
            // same size whatever h is.
            out += oval(cx - h * 0.26f, baseY - h * 0.58f, s * 0.062f, s * 0.062f, TaoyuanSkin.ROOF)
            out += oval(cx + h * 0.24f, baseY - h * 0.50f, s * 0.054f, s * 0.054f, TaoyuanSkin.ROOF)
            out += oval(cx + h * 0.02f, baseY - h * 0.74f, s * 0.046f, s * 0.046f, TaoyuanSkin.GOLD)
        }
    }
}
