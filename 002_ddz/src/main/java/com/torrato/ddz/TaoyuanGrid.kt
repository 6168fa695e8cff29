/*
 * Turns text labels from a scene into grid tiles and draws them as lists of Ink primitives. cellOf
 * parses one label, according to a scene code, into a Cell carrying a kind, a short name, a badge
 * and an icon code. layout sizes and centres a grid for a box, and Layout's leftOf and topOf place
 * each tile. hit maps a touch back to an index, and yard and paint produce the backdrop and each
 * tile. Drawing depends only on its arguments, so the same Cell, size and tMs always give the same
 * list. Motion comes only from tMs, the cell seed and name hashes.
 */
package com.torrato.ddz

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

/**
 * Keeps no mutable state. Every function reads only its arguments and the immutable constants
 * below, so calls can be repeated every frame and made in any order.
 */
object TaoyuanGrid {

    /**
     * Tile kinds that paint dispatches on through Cell.kind: 1 locked, 2–6 soil stages, 7 and 14
     * animals, 8 goods, 9 dish, 10 machine, 11 relic, 12 shop, 13 person and 15 pond. Any other
     * value, PLAIN included, falls through to the plain tile with an icon.
     */
    const val PLAIN = 0
    const val LOCKED = 1
    const val WASTE = 2
    const val TILLED = 3
    const val SEED = 4
    const val GROW = 5
    const val READY = 6
    const val BEAST = 7
    const val GOODS = 8
    const val DISH = 9
    const val MACHINE = 10
    const val RELIC = 11
    const val SHOP = 12
    const val PERSON = 13
    const val HORSE = 14
    const val POND = 15

    /**
     * Animal codes carried in Cell.icon for kind 7. barnCell produces these numbers from keywords,
     * and drawBeast picks body proportions, colours, tail and head details from them. Any value
     * without its own branch in drawBeast is drawn like B_HORSE.
     */
    const val B_BIRD = 1
    const val B_DUCK = 2
    const val B_RABBIT = 3
    const val B_PEACOCK = 4
    const val B_COW = 5
    const val B_SHEEP = 6
    const val B_PIG = 7
    const val B_DEER = 8
    const val B_DONKEY = 9
    const val B_CAMEL = 10
    const val B_HORSE = 11

    /**
     * Goods icon codes returned by goodsIcon and stored in Cell.icon for kind 8. drawGoods has a
     * dedicated picture for 2 through 20, while G_FRUIT and any other value take its hashed fruit
     * fallback.
     */
    const val G_FRUIT = 1
    const val G_SEED = 2
    const val G_FISH = 3
    const val G_ORE = 4
    const val G_WOOD = 5
    const val G_HAY = 6
    const val G_EGG = 7
    const val G_MILK = 8
    const val G_FUR = 9
    const val G_FLOWER = 10
    const val G_CLOTH = 11
    const val G_POTION = 12
    const val G_BREAD = 13
    const val G_LOG = 14
    const val G_BASKET = 15
    const val G_PACKET = 16
    const val G_CRATE = 17
    const val G_SATCHEL = 18
    const val G_LEAF = 19
    const val G_ROOT = 20

    /**
     * Pond icon codes. pondCell sets 2 for a bite, 1 for casting or waiting, and 3 otherwise.
     * drawPond draws a rod, a float with a splash, or a fish for them, and other values leave only
     * the water.
     */
    const val P_ROD = 1
    const val P_BITE = 2
    const val P_FISH = 3

    /**
     * Icon codes for plain tiles (kind 0). drawIcon draws one picture for each value from 1 to 21
     * and a short bar for ICO_NONE or anything else. The cell builders write these numbers as bare
     * literals, for example 16 (ICO_BOOK) or 17 (ICO_BUY).
     */
    const val ICO_NONE = 0
    const val ICO_MONEY = 1
    const val ICO_FIELD = 2
    const val ICO_BAG = 3
    const val ICO_SHOP = 4
    const val ICO_KITCHEN = 5
    const val ICO_MACHINE = 6
    const val ICO_BARN = 7
    const val ICO_POND = 8
    const val ICO_MINE = 9
    const val ICO_PERSON = 10
    const val ICO_ORDER = 11
    const val ICO_MUSEUM = 12
    const val ICO_TROPHY = 13
    const val ICO_CLOCK = 14
    const val ICO_BED = 15
    const val ICO_BOOK = 16
    const val ICO_BUY = 17
    const val ICO_MARKET = 18
    const val ICO_FORAGE = 19
    const val ICO_BASKET = 20
    const val ICO_TOOL = 21

    // 园地底色
    private val YARD = 0xFF26451B.toInt()

    /** 按货名里的关键字取货品图标（G_*），按顺序先命中者为准。 */
    fun goodsIcon(name: String): Int = when {
        "积分" in name || "换钱" in name -> G_SATCHEL
        "食材" in name -> G_BASKET
        "加工品" in name -> G_PACKET
        "工具" in name || "杂货" in name -> G_CRATE
        "浮木" in name || "原木" in name || "木料" in name || "木桩" in name -> G_LOG
        "种子" in name || "苗" in name -> G_SEED
        "萝卜" in name || "土豆" in name || "薯" in name || "胡萝卜" in name || "甜菜" in name ||
            "芋" in name || "姜" in name || "蒜" in name || "葱" in name -> G_ROOT
        "菜" in name || "菠菜" in name || "生菜" in name || "白菜" in name || "甘蓝" in name ||
            "芹" in name -> G_LEAF
        "鱼" in name || "虾" in name || "蟹" in name -> G_FISH
        "矿" in name || "石" in name || "铁" in name || "铜" in name || "金" in name || "晶" in name -> G_ORE
        "柴" in name || "木" in name || "枝" in name || "竹" in name -> G_WOOD
        "草" in name || "干草" in name || "饲料" in name -> G_HAY
        "蛋" in name -> G_EGG
        "奶" in name || "酪" in name -> G_MILK
        "毛" in name || "羽" in name || "皮" in name -> G_FUR
        "花" in name || "瓣" in name -> G_FLOWER
        "布" in name || "丝" in name || "线" in name || "绸" in name -> G_CLOTH
        "药" in name || "剂" in name || "露" in name -> G_POTION
        "面包" in name || "饼" in name || "糕" in name || "饭" in name || "面" in name -> G_BREAD
        else -> G_FRUIT
    }

    /**
     * 自适应排布：在可用区域里挑列数（2–5）与方格边长，把 [count] 格居中摆放。
     * [minSide] = 方格像素下限。
     */
    fun layout(
        box: TaoyuanSkin.Box,
        pad: Float,
        dp: Float,
        minSide: Float = 84f * dp,
        count: Int = 9,
    ): Layout {
        // All spacing scales with dp: 9dp between tiles and 32dp under each tile for its caption.
        // The caption band counts toward a row's height but not toward a column's width.
        val gap = 9f * dp
        val capH = 32f * dp
        val ax = box.w - 2 * pad
        val ay = box.h - 2 * pad
        // When the padding eats the whole box, fit would produce negative sizes. In that case a
        // fixed 3-column, 80dp layout anchored at the padded corner is returned instead.
        if (ax <= 0f || ay <= 0f) return Layout(3, 80f * dp, gap, capH, box.x + pad, box.y + pad, count)

        // The aspect ratio uses the whole box, padding included. Only the starting column count
        // depends on it; the loops below can move away from that start.
        val aspect = box.w / box.h
        // 宽扁区先试 5 列、其余先试 3 列
        var cols = if (aspect >= 1.2f) 5 else 3
        // fit gives the largest square side for c columns and r rows. It compares the width left
        // after c−1 gaps, split c ways, with the height left after r−1 gaps, split r ways, minus
        // the caption band. The smaller of the two wins.
        fun fit(c: Int, r: Int): Float =
            minOf((ax - (c - 1) * gap) / c, (ay - (r - 1) * gap) / r - capH)
        // 宽度放不下 → 减列，最少 2 列
        while (cols > 2 && cols * minSide + (cols - 1) * gap > ax) cols--
        // 按 9 格算方格小于 minSide → 加列，最多 5 列
        while (cols < 5) {
            // (cols + 8) / cols is the ceiling of 9 / cols, so this probe always sizes for nine
            // tiles whatever count is: 3 or 4 columns give 3 rows, and 5 columns give 2. For a box
            // of 300×600 with dp 1 and pad 10, fit(3, 3) = min(87.3, 155.3) = 87.3 ≥ 84, so 3
            // columns stay.
            if (fit(cols, (cols + 8) / cols) >= minSide) break
            cols++
        }

        // The row count is the ceiling of count / cols, with count first clamped to 1..99, so a
        // zero or negative count still gets one row. Worked example with dp = 1, a 600×400 box and
        // pad 10: ax = 580, ay = 380, and an aspect of 1.5 starts at 5 columns. Since 5·84 + 36 =
        // 456 fits in 580, 5 columns stay, and count 9 gives 2 rows.
        val rows = ((count.coerceIn(1, 99) + cols - 1) / cols).coerceAtLeast(1)
        // 方格尺寸 = min(按宽, 按剩余高)，夹在 56dp..150dp
        var size = fit(cols, rows)
        // Continuing the example, fit(5, 2) = min((580 − 36)/5, (380 − 9)/2 − 32) = min(108.8,
        // 153.5) = 108.8, which the 56–150dp clamp leaves unchanged. The clamp runs after fit, so
        // in a very small box the 56dp floor can make the grid larger than the box.
        size = size.coerceAtLeast(56f * dp)
        size = size.coerceAtMost(150f * dp)

        // 实际占用宽高，居中
        val usedW = cols * size + (cols - 1) * gap
        val usedH = rows * (size + capH) + (rows - 1) * gap
        // Continuing the example: usedW = 5·108.8 + 36 = 580 and usedH = 2·(108.8 + 32) + 9 =
        // 290.6. That gives originX = box.x + 10 and originY = box.y + 54.7. Padding only limits
        // the fit, and centring uses the full box.
        val originX = box.x + (box.w - usedW) / 2f
        val originY = box.y + (box.h - usedH) / 2f
        return Layout(cols, size, gap, capH, originX, originY, count)
    }

    /**
     * 底板层：园地底色 + 顶/底渐变 + 三块土色明暗 + 格子之外的几丛杂草。
     */
    fun yard(
        box: TaoyuanSkin.Box,
        pad: Float,
        dp: Float = 0f,
        lay: Layout? = null,
        count: Int = 0,
    ): List<Ink> {
        // The initial capacity of 28 only presizes the list; it grows as needed.
        val o = ArrayList<Ink>(28)
        // The base fill is added before the size check, so even an empty box returns one
        // rectangle. pad doubles as its corner radius.
        o += rect(box.x, box.y, box.w, box.h, YARD, pad)
        if (box.w <= 0f || box.h <= 0f) return o

        // 顶部一道暗渐变（深过渡到透明）
        val glow = (box.h * 0.16f).coerceAtMost(46f * dp)
        // The glow height is 16% of the box height, capped at 46dp. With the default dp = 0 the
        // cap is 0, so both gradients get zero height, and the earth patches below are skipped as
        // well.
        o += Ink.Grad(box.x, box.y, box.w, glow, 0x55000000, 0)
        // 底部薄暗（透明过渡到深）
        o += Ink.Grad(box.x, box.bottom - glow, box.w, glow, 0, 0x44000000)

        // 三处大块土色明暗
        if (dp > 0f) {
            // The earth patches sit at fixed fractions of the box and share one colour with
            // decreasing alpha, so they move and stretch with the box. Only their vertical radii
            // are fixed in dp.
            o += oval(box.x + box.w * 0.22f, box.y + box.h * 0.30f, box.w * 0.16f, 7f * dp, 0x22A8874E)
            o += oval(box.x + box.w * 0.74f, box.y + box.h * 0.58f, box.w * 0.13f, 5.5f * dp, 0x1EA8874E)
            o += oval(box.x + box.w * 0.42f, box.y + box.h * 0.82f, box.w * 0.19f, 6f * dp, 0x1AA8874E)
        }

        // 杂草只画在格子之间的空地，落在格子（含间距）内的点跳过
        for (i in 0 until 16) {
            // fx and fy step through multiples of 37 and 61 modulo 100, spreading 16 points over
            // the padded area without randomness, so weeds do not jump between frames. For
            // example, i = 1 gives (0.37, 0.61) and i = 2 gives (0.74, 0.22), while i = 0 sits
            // exactly on the padded top-left corner.
            val fx = ((i * 37) % 100) / 100f
            val fy = ((i * 61) % 100) / 100f
            val px = box.x + pad + fx * (box.w - pad * 2)
            val py = box.y + pad + fy * (box.h - pad * 2)
            // The skip margin is a full gap, wider than hit's half gap, so a tuft never touches a
            // tile or its caption. Without a layout, or with count ≤ 0, no point is skipped.
            if (insideCell(lay, count, px, py, (lay?.gap ?: 0f))) continue
            // The tuft height is 7dp or 1.2% of the box width, whichever is larger.
            tuft(o, px, py, (dp * 7f).coerceAtLeast(box.w * 0.012f))
        }
        return o
    }

    /** 点 (px,py) 是否落在前 [count] 格中某格（四周外扩 [m]）内。 */
    private fun insideCell(lay: Layout?, count: Int, px: Float, py: Float, m: Float): Boolean {
        // Tests each of the first count tiles, caption band (unitH) included, using the same
        // leftOf and topOf as painting, so the centred short last row is respected. The cost is
        // linear in count for each point tested.
        if (lay == null || count <= 0) return false
        for (i in 0 until count) {
            val l = lay.leftOf(i); val t = lay.topOf(i)
            if (px >= l - m && px <= l + lay.size + m && py >= t - m && py <= t + lay.unitH + m) return true
        }
        return false
    }

    /** 一丛杂草：三撮深浅绿椭圆，点在 (x,y) 地面处，高约 h。 */
    private fun tuft(o: MutableList<Ink>, x: Float, y: Float, h: Float) {
        // Each blob is an oval centred above the ground point, so the tuft grows upward from (x,
        // y). The middle blob reaches highest, at 0.42h + 0.44h = 0.86h above the ground.
        val deep = 0x4A7FB04E
        val mid = 0x3A6B9A3E
        val pale = 0x4A7FB04E
        o += oval(x - h * 0.20f, y - h * 0.26f, h * 0.10f, h * 0.30f, deep) // 左撮
        o += oval(x + h * 0.02f, y - h * 0.42f, h * 0.10f, h * 0.44f, mid)  // 主撮（高）
        o += oval(x + h * 0.24f, y - h * 0.22f, h * 0.09f, h * 0.26f, pale) // 右撮
    }

    /** 命中：返回 (px,py) 落在前 [n] 格中的第几格（四周加半个间距），没有则 -1。 */
    fun hit(lay: Layout, n: Int, px: Float, py: Float): Int {
        // Indices are checked in order and the first match is returned. Half a gap on each side
        // makes neighbouring hit boxes meet in the middle of the gap, so a tap between tiles
        // selects the nearer one. A tap exactly on that midline goes to the lower index, and
        // captions count as part of their tile.
        for (i in 0 until n) {
            val l = lay.leftOf(i); val t = lay.topOf(i)
            if (px >= l - lay.gap / 2 && px <= l + lay.size + lay.gap / 2 &&
                py >= t - lay.gap / 2 && py <= t + lay.unitH + lay.gap / 2) return i
        }
        // Also reached at once when n ≤ 0.
        return -1
    }

    /** 取场景 [scene] 第 [index] 格（[label] 是该格的原文）。 */
    fun cellOf(scene: Int, label: String, index: Int): Cell {
        // seed depends only on the index and the label's length and always lies in 0..255. For
        // example, index 2 with a 10-character label gives (142 + 130) and 0xFF = 16. drawBeast
        // adds it to its phase, so animals on different tiles sway out of step.
        val seed = (index * 71 + label.length * 13) and 0xFF
        // Each scene code selects one parser, and some parsers serve several codes: 7 and 15–18
        // use the market parser, and 9 and 13 use the person parser. Any other scene gets a kind-0
        // tile titled by shortName with no badge and no icon.
        return when (scene) {
            1 -> fieldCell(label, index, seed)
            2 -> barnCell(label, index, seed)
            3 -> pondCell(label, seed)
            7, 15, 16, 17, 18 -> marketCell(label, index, seed)
            11 -> bagCell(label, index, seed)
            5 -> dishCell(label, index, seed)
            6 -> machineCell(label, index, seed)
            8 -> relicCell(label, index, seed)
            9, 13 -> personCell(label, index, seed)
            0 -> menuCell(label, seed)
            10 -> boardCell(label, seed)
            20 -> fairCell(label, seed)
            21 -> forageCell(label, seed)
            else -> Cell(0, shortName(label), "", seed = seed)
        }
    }

    // Private helpers that turn a grid label into a Cell for fields, barns, markets, bags,
    // ponds, dishes, machines and relics, plus a helper that reads the growth fraction of a field.


    const val T_EMPTY = 0

    /**
     * The T_* values reuse paint's kind numbers. T_LOCKED to T_HARVEST equal LOCKED, WASTE,
     * TILLED, SEED, GROW and READY, so fieldCell's kinds go straight to drawLocked or to
     * drawSoil's weeds, bare soil, sprout, plant and fruiting plant.
     */
    const val T_LOCKED = 1

    const val T_BRUSH = 2

    const val T_DIRT = 3

    const val T_GROW = 4

    const val T_RIPE = 5

    const val T_HARVEST = 6

    // 畜舍：买动物格的小图
    const val ICON_BUY = 17 // 买动物 + 号

    /**
     * Reads one field label and classifies it, testing the most specific state first: locked (with
     * the price taken from "n 文"), wasteland, empty plot, then planted. Every tile is titled "i+1
     * 号地" except planted ones, which show up to five characters of the crop name.
     */
    private fun fieldCell(raw: String, i: Int, seed: Int): Cell {
        val pre = "${i + 1} 号"
        // substringAfter falls back to raw, so a label without "：" is parsed whole.
        val body = raw.substringAfter("：", raw)
        // The locked test looks at the whole label rather than body, so the marker may also appear
        // before the "：".
        if (raw.contains("未开垦")) {
            val n = Regex("""(\d+)\s*文""").find(raw)?.groupValues?.get(1) ?: ""
            val desc = if (n.isNotEmpty()) "$n 文" else "未开垦"
            return Cell(T_LOCKED, "${pre}地", desc, 0f, false, false, seed)
        }
        if (body.contains("荒地")) {
            return Cell(T_BRUSH, "${pre}地", "要耕", 0f, false, false, seed)
        }
        if (body.contains("空地")) {
            val wet = body.contains("已浇水")
            return Cell(T_DIRT, "${pre}地", if (wet) "已浇水" else "可播种", 0f, wet, false, seed)
        }
        // 种植中：按"第N天/共M天"算进度
        val crop = body.substringBefore("，")
        // Worked example: body "小麦，第3天，共5天，已浇水" gives crop "小麦" and growth 3/5 = 0.6. That passes
        // the 0.58 threshold, so the kind is T_RIPE. With "第2天，共4天" the growth would be 0.5 and
        // the kind T_GROW, and "可以收" overrides both.
        val harv = body.contains("可以收")
        val wet = body.contains("已浇水")
        val g = growth(body)
        val t = when {
            harv -> T_HARVEST
            g >= 0.58f -> T_RIPE
            else -> T_GROW
        }
        // The status ranks harvestable above dry above watered, so a ripe, dry plant shows 可以收
        // rather than 要浇水.
        val status = when {
            harv -> "可以收"
            !wet -> "要浇水"
            else -> "已浇水"
        }
        // wet and harv become Cell.wet and Cell.ready, which drawSoil reads for the soil colour,
        // the wet glints and the corner badge. The growth fraction goes into prog.
        return Cell(t, crop.take(5), status, g, wet, harv, seed)
    }

    // 由"第N天，共M天"算生长进度；取不到数或总天数不为正时给 0
    private fun growth(body: String): Float {
        // Matches "第3天，共5天", "第3天,5天" or "第3天/5天" with optional spaces, and only the first match
        // counts. For example, 3 and 5 give 0.6. Days past the total clamp to 1, so 7/5 gives 1.
        val m = Regex("""第\s*(\d+)\s*天\s*[，,/]\s*(?:共\s*)?(\d+)\s*天""").find(body) ?: return 0f
        val n = m.groupValues[1].toFloatOrNull() ?: return 0f
        val tot = m.groupValues[2].toFloatOrNull() ?: return 0f
        if (tot <= 0f) return 0f
        return (n / tot).coerceIn(0f, 1f)
    }

    // ── 畜舍 · 按动物种类选小图 ──
    private fun barnCell(raw: String, i: Int, seed: Int): Cell {
        // The buy slot keeps kind T_EMPTY (0), so paint draws it as a plain tile. Its icon 17 is
        // the same number as ICO_BUY.
        if (raw.contains("买动物")) {
            return Cell(T_EMPTY, "买动物", "", 0f, false, false, seed, ICON_BUY)
        }
        // The animal name is the text before the first "，", and the status tests look only at the
        // text after it. With no "，", rest is empty and no feeding or ready state is detected.
        val label = raw.substringBefore("，")
        val rest = raw.substringAfter("，", "")
        val ready = rest.contains("可以收")
        val fed = rest.contains("喂过")
        // Tests run top to bottom and the first hit wins. Names matching nothing get 1 (B_BIRD),
        // the same code as 鸡, 鹑 and 鸽, and drawBeast later tints that code by name.
        val type = when {
            label.contains("孔雀") -> 4
            label.contains("鸭") || label.contains("鹅") || label.contains("鸵鸟") -> 2
            label.contains("兔") -> 3
            label.contains("骆驼") -> 10
            label.contains("羊驼") -> 6
            label.contains("牛") -> 5
            label.contains("羊") -> 6
            label.contains("猪") -> 7
            label.contains("鹿") -> 8
            label.contains("驴") -> 9
            label.contains("马") -> 11
            label.contains("鸡") || label.contains("鹑") -> 1
            label.contains("鸽") -> 1
            else -> 1
        }
        // The price "n 文" is shown only when neither a ready nor a feeding state applies. It is
        // searched across the whole label, name included.
        val status = when {
            ready -> "可以收"
            fed -> "已喂"
            rest.contains("没喂") -> "要喂"
            else -> { val n = Regex("""(\d+)\s*文""").find(raw)?.groupValues?.get(1) ?: ""; if (n.isNotEmpty()) "$n 文" else "" }
        }
        // Kind 7 routes to drawBeast, which reads type as its icon. ready also lights the
        // top-right badge there.
        return Cell(7, label.take(5), status, 0f, false, ready, seed, type)
    }

    // ── 集市 · 摊位与商品 ──
    private fun marketCell(raw: String, i: Int, seed: Int): Cell {
        // 摊位：营业中 / 关门
        if (raw.contains("营业中") || raw.contains("关门")) {
            // Stall rows are recognised by the open and closed words. ready mirrors open, and
            // drawShop uses it for the roof and window colours and to decide whether to draw the
            // closed bar.
            val name = raw.substringBefore("（").substringBefore("：").take(5)
            val open = raw.contains("营业中")
            return Cell(12, name, if (open) "营业中" else "关门", 0f, false, open, seed)
        }
        val name = raw.substringBefore("，").take(5)
        // n is the first "digits 文" anywhere in the row, and hold is the number after 你有. With
        // both present, "萝卜，12 文，你有 3" gives the badge "12 文 · 有3".
        val n = Regex("""(\d+)\s*文""").find(raw)?.groupValues?.get(1) ?: ""
        val hold = Regex("""你有\s*(\d+)""").find(raw)?.groupValues?.get(1) ?: ""
        var desc = ""
        if (hold.isNotEmpty()) desc = "$n 文 · 有$hold"
        else if (n.isNotEmpty()) desc = "$n 文"
        // 积分换钱行或"："后带数字的行：按分类选小图
        val isPointsRow = raw.contains("积分换钱")
        // A "：" followed somewhere by a digit marks a summary row. For example, "种子：12 样" becomes
        // a kind-0 plain tile titled "种子" with icon 20. Such rows never reach goodsIcon.
        val isNum = raw.contains("：") && Regex("\\d+").containsMatchIn(raw.substringAfter("："))
        if (isPointsRow || isNum) {
            // The icon choice scans the whole row, so a row mentioning both 积分 and 种子 gets 1. The
            // numbers follow the ICO_* set because kind 0 is drawn by drawPlain and drawIcon.
            val ic = when {
                raw.contains("积分") || raw.contains("换钱") -> 1
                raw.contains("种子") -> 20
                raw.contains("材料") || raw.contains("矿") -> 9
                raw.contains("食材") -> 5
                raw.contains("加工品") -> 6
                raw.contains("工具") || raw.contains("杂货") -> 21
                else -> 16
            }
            return Cell(0, raw.substringBefore("：").take(6), desc, 0f, false, false, seed, ic)
        }
        // Ordinary goods become kind 8, with a G_* icon chosen from at most the first five
        // characters of the name.
        return Cell(8, name, desc, 0f, false, false, seed, goodsIcon(name))
    }

    // ── 背包 · 账目/技能/种子分类/物品 ──
    private fun bagCell(raw: String, i: Int, seed: Int): Cell {
        // Summary rows are matched by prefix. A missing earnings figure shows as 挣 0 文.
        if (raw.startsWith("累计")) {
            val c = Regex("""挣了\s*(\d+)""").find(raw)?.groupValues?.get(1) ?: "0"
            return Cell(0, "账目", "挣 $c 文", 0f, false, false, seed, 11)
        }
        // The skill row's badge is fixed text, and nothing is parsed from the label.
        if (raw.startsWith("技能")) {
            return Cell(0, "技能", "各 10 次升级", 0f, false, false, seed, 13)
        }
        // 分类行：名称：N 种
        if (raw.contains("：") && raw.contains("种")) {
            // Category rows need both "：" and "种" somewhere, so an item line like "种子 ×3" without
            // "：" still reaches the item branch. For example, "全部：30 种" gives kind 8, badge "30 种"
            // and icon 18. These icons are drawn by drawGoods, so they follow the G_* numbering.
            val name = raw.substringBefore("：").take(5)
            val n = Regex("""(\d+)\s*种""").find(raw)?.groupValues?.get(1) ?: ""
            val ic = when {
                name.contains("种") -> 16
                name.contains("加工") -> 17
                name.contains("全部") -> 18
                else -> 15
            }
            return Cell(8, name, "$n 种", 0f, false, false, seed, ic)
        }
        // 物品：名称 ×数量
        val name = raw.substringBefore("×").trim().take(5)
        val n = Regex("""×\s*(\d+)""").find(raw)?.groupValues?.get(1) ?: ""
        return Cell(8, name, if (n.isNotEmpty()) "×$n" else "", 0f, false, false, seed, goodsIcon(name))
    }

    // ── 养鱼 · 水塘 ──
    private fun pondCell(raw: String, seed: Int): Cell {
        // 取标签里第一个数字：体力或鱼种数
        val num = Regex("""(\d+)""").find(raw)?.groupValues?.get(1) ?: ""
        var st = ""
        // The name and type tests scan the same keywords in the same order, so 咬钩 beats 抛竿 and 等鱼.
        // A 种鱼 row is titled 鱼种 but gets type 3, as does a label with none of the keywords, which
        // keeps its shortName.
        val name = when {
            raw.contains("咬钩") -> "咬钩"
            raw.contains("抛竿") -> "抛竿"
            raw.contains("等鱼") -> "等鱼"
            raw.contains("种鱼") -> "鱼种"
            else -> shortName(raw)
        }
        // Only the first number in the label is used, so "体力 8，种鱼 3" shows "8 体力". The 体力 test
        // runs before the 种鱼 test.
        if (raw.contains("体力") && num.isNotEmpty()) st = "$num 体力" else if (raw.contains("种鱼") && num.isNotEmpty()) st = "有 $num 种"
        val type = when {
            raw.contains("咬钩") -> 2
            raw.contains("抛竿") -> 1
            raw.contains("等鱼") -> 1
            else -> 3
        }
        // Kind 15 routes to drawPond, which reads type as its icon.
        return Cell(15, name, st, 0f, false, false, seed, type)
    }

    // ── 菜谱 · 缺料/体力 ──
    private fun dishCell(raw: String, i: Int, seed: Int): Cell {
        // ready is true unless the label says 不够, and drawDish dims every tile that is not ready.
        // A shortage takes the badge even when a stamina value is also present.
        val name = raw.substringBefore("：").take(5)
        val full = raw.contains("不够").not()  // 带 不够 = 缺料
        val stam = Regex("""体力\+(\d+)""").find(raw)?.groupValues?.get(1) ?: ""
        var st = ""
        if (!full) st = "缺料" else if (stam.isNotEmpty()) st = "体力+$stam"
        return Cell(9, name, st, 0f, false, full, seed)
    }

    // ── 加工作坊 · 槽位 ──
    private fun machineCell(raw: String, i: Int, seed: Int): Cell {
        // working sets ready, so in drawMachine only a running slot spins its gear and shows the
        // corner dot. The name cut at "（" or "：" decides which machine is drawn.
        val name = raw.substringBefore("（").substringBefore("：").take(5)
        val built = raw.contains("已建")
        val working = raw.contains("正在加工")
        val n = Regex("""(\d+)\s*文""").find(raw)?.groupValues?.get(1) ?: ""
        val st = when {
            working -> "加工中"
            built -> "空闲"
            n.isNotEmpty() -> "$n 文"
            else -> ""
        }
        return Cell(10, name, st, 0f, false, working, seed)
    }

    // ── 捐赠 · 文物 ──
    private fun relicCell(raw: String, i: Int, seed: Int): Cell {
        // Rows without 捐 become kind-0 tiles with icon 0, which drawIcon shows as its fallback
        // bar.
        if (!raw.contains("捐")) return Cell(T_EMPTY, shortName(raw), "", 0f, false, false, seed)
        // The relic name is the text after the first 捐 and before "（". For example, "捐铜镜（有 2）"
        // gives "铜镜" with the badge "有2".
        val name = raw.substringAfter("捐").substringBefore("（").take(5)
        val n = Regex("""有\s*(\d+)""").find(raw)?.groupValues?.get(1) ?: ""
        return Cell(11, name, if (n.isNotEmpty()) "有$n" else "", 0f, false, false, seed)
    }



    /** 人物格：「名字，…好感 N」显示名字与好感；否则按人数显示名册或说明。 */
    private fun personCell(label: String, index: Int, seed: Int): Cell {
        // A "，" marks a villager row unless the label ends with "：". The badge prefers "好感 N" and
        // otherwise shows the first four characters of the second "，" segment.
        if (label.contains("，") && !label.endsWith("：")) {
            val name = label.substringBefore("，").take(5)
            val favor = Regex("好感\\s*(\\d+)").find(label)?.groupValues?.get(1) ?: ""
            val note = label.split("，").getOrNull(1)?.take(4) ?: ""
            return Cell(13, name, if (favor.isNotEmpty()) "好感 $favor" else note, seed = seed)
        }
        // Non-villager rows become a book tile (icon 16). It is titled 名册 with "N 位" when a head
        // count is present, and otherwise 说明 with no badge.
        val count = Regex("(\\d+)\\s*位").find(label)?.groupValues?.get(1) ?: ""
        val title = if (count.isNotEmpty()) "名册" else "说明"
        val value = if (count.isNotEmpty()) "$count 位" else ""
        return Cell(0, title, value, seed = seed, icon = 16)
    }

    /** 菜单格：按关键字选图标，数值取价钱、进度或数量。 */
    private fun menuCell(label: String, seed: Int): Cell {
        // The 整点 override tests the raw label, before shortName trims it.
        val short = shortName(label)
        val title = if (label.contains("整点")) "等到整点" else short
        // The first match wins, so overlaps resolve by position. A label with both 卖 and 集市 gets
        // 18, while 上架 or 卖 alone gets 3. 食材 is tested before 加工, so "加工食材" gets 20.
        val icon = when {
            label.contains("买动物") || label.contains("买地") -> 17
            label.startsWith("钱") -> 1
            label.contains("农场") || label.contains("田地") -> 2
            label.contains("仓库") -> 3
            label.contains("商城") || label.contains("商店") || label.contains("万物铺") || label.contains("铺") -> 4
            label.contains("厨房") -> 5
            label.contains("食材") -> 20
            label.contains("加工") -> 6
            label.contains("工具") || label.contains("杂货") -> 21
            label.contains("牧场") || label.contains("畜棚") -> 7
            label.contains("池塘") -> 8
            label.contains("矿洞") -> 9
            label.contains("村民") || label.contains("村里") -> 10
            label.contains("怎么用") || label.contains("玩法") -> 16
            label.contains("集市") || label.contains("我的店") -> 18
            label.contains("上架") || label.contains("卖") -> 3
            label.contains("刷新") -> 14
            label.contains("积分") || label.contains("兑换") -> 1
            label.contains("订单") -> 11
            label.contains("博物馆") -> 12
            label.contains("成就") -> 13
            label.contains("整点") -> 14
            label.contains("睡") -> 15
            label.contains("说明") -> 16
            else -> 0
        }
        // The value falls back in three steps: a price "n 文", else an "n/m" ratio kept as written,
        // else a count followed by one of the listed unit characters. For example, "仓库（12 件）" has
        // neither 文 nor "/", so it shows "12 件".
        val value = Regex("(\\d+)\\s*文").find(label)?.let { "${it.groupValues[1]} 文" }
            ?: Regex("(\\d+\\s*/\\s*\\d+)").find(label)?.value
            ?: Regex("(\\d+)\\s*([块种家个台只张件位])").find(label)
                ?.let { "${it.groupValues[1]} ${it.groupValues[2]}" }
            ?: ""
        return Cell(0, title, value, seed = seed, icon = icon)
    }

    /** 集市格：货物、报价、行情、摊主、他家的地及各类操作。 */
    private fun fairCell(label: String, seed: Int): Cell {
        // head is the label cut at the first "：", "（", "，" or "—", in that order. The keyword
        // branches further down test only head.
        val head = label.substringBefore("：").substringBefore("（").substringBefore("，").substringBefore("—").trim()
        // Listing rows need a × plus 卖 or 件. For example, "萝卜 ×3，卖 20 文" gives the name "萝卜", the
        // badge "×3 · 20 文" and, through goodsIcon, G_ROOT.
        if (label.contains("×") && (label.contains("卖") || label.contains("件"))) {
            val name = label.substringBefore("×").trim().take(5)
            val qty = Regex("×\\s*(\\d+)").find(label)?.groupValues?.get(1) ?: ""
            val price = Regex("(\\d+)\\s*文").find(label)?.groupValues?.get(1)
            val value = when {
                qty.isNotEmpty() && price != null -> "×$qty · $price 文"
                qty.isNotEmpty() -> "×$qty"
                price != null -> "$price 文"
                else -> ""
            }
            return Cell(8, name, value, seed = seed, icon = goodsIcon(name))
        }
        // An offer is "name，price 文，…" at the very start of the label. The trailing "，" is part of
        // the pattern, so a label ending right after 文 does not match here.
        val offer = Regex("^([^，]+)，(\\d+)\\s*文，").find(label)
        if (offer != null) {
            val name = offer.groupValues[1].trim().take(5)
            val price = offer.groupValues[2]
            val value = (if (label.contains("全场最低")) "最低 " else "") + "$price 文"
            return Cell(8, name, value, seed = seed, icon = goodsIcon(name))
        }
        // Example: "行情 · 萝卜：12 到 30 文" gives head "行情 · 萝卜", item "萝卜" and the badge "萝卜 12~30".
        // Without a range only the item remains, and without an item only the range.
        if (head.startsWith("行情")) {
            val item = head.removePrefix("行情 ·").removePrefix("行情").trim().take(4)
            val range = Regex("(\\d+)\\s*到\\s*(\\d+)\\s*文").find(label)
                ?.let { "${it.groupValues[1]}~${it.groupValues[2]}" } ?: ""
            val value = if (item.isNotEmpty()) "$item $range".trim() else range
            return Cell(0, "行情", value, seed = seed, icon = 1)
        }
        // A stall owner row looks like "name：第 N 天，在线". The online word must be present for a
        // match but is not shown; only the day count is.
        val stall = Regex("^([^：]+)：第 (\\d+) 天，(在线|离线)").find(label)
        if (stall != null) {
            val name = stall.groupValues[1].trim().take(4)
            val value = "第 ${stall.groupValues[2]} 天"
            return Cell(0, name, value, seed = seed, icon = 10)
        }
        // Rows whose head does not begin with 他家的地 become action tiles. The one starting with
        // 今天已经帮 gets a fixed title before the keyword table is tried.
        if (head != "他家的地" && !head.startsWith("他家的地")) {
            if (head.startsWith("今天已经帮")) {
                return Cell(0, "已浇过水", "今天", seed = seed, icon = 8)
            }
            // The first keyword hit picks a fixed title and icon, and anything else keeps its
            // shortName with the book icon. The badge is the first "n 件", else "n 文", else empty.
            val (title, icon) = when {
                head.contains("怎么用") || head.contains("玩法") -> "怎么玩" to 16
                head.contains("刷新") -> "刷新" to 14
                head.contains("上架") -> "上架" to 3
                head.contains("积分") || head.contains("兑换") -> "兑换" to 1
                head.contains("我的店") -> "我的店" to 18
                head.contains("集市") -> "集市货架" to 4
                head.contains("浇水") -> "帮浇水" to 8
                head.contains("一件东西") || head.contains("送") -> "送东西" to 3
                else -> shortName(label) to 16
            }
            val value = Regex("(\\d+\\s*件)").find(label)?.groupValues?.get(1)
                ?: Regex("(\\d+\\s*文)").find(label)?.groupValues?.get(1)
                ?: ""
            return Cell(0, title, value, seed = seed, icon = icon)
        }
        // The neighbour's field row shows how many plots are ripe, or 问一句 when no "n 块地熟了"
        // appears.
        val ripe = Regex("(\\d+)\\s*块地熟了").find(label)?.groupValues?.get(1)
        val value = if (ripe != null) "$ripe 块熟" else "问一句"
        return Cell(0, "他家的地", value, seed = seed, icon = 2)
    }

    /** 采集格：「这一季」按顿号计样数。 */
    private fun forageCell(label: String, seed: Int): Cell {
        // Example: "这一季：蘑菇、野莓、竹笋" contains two 、 and so reports 有 3 样. The count covers the whole
        // label, and a list without any 、 reports 1.
        val head = label.substringBefore("：").substringBefore("（").trim()
        if (head.startsWith("采一株")) {
            return Cell(0, "采一株", "3 体力", seed = seed, icon = 19)
        }
        if (head.startsWith("这一季")) {
            val count = label.count { it == '、' } + 1
            return Cell(0, "这一季", "有 $count 样", seed = seed, icon = 20)
        }
        // Any other row is shown as the 都进仓库 button, whatever its text.
        return Cell(0, "都进仓库", "", seed = seed, icon = 16)
    }


    // ---------------------------------------------------------- board cells

    private fun boardCell(label: String, seed: Int): Cell {
        // Progress entry: name before "：", count in "（n/m）"
        if (label.contains("（") && label.contains("/")) {
            // Progress rows need a full-width "（" and a "/" anywhere. The pack icon depends on
            // whether any single character of the name belongs to each set, tested in order:
            // "钓鱼比赛" gives 8 and "老农" gives 2.
            val name = label.substringBefore("：")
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
            // 已领 replaces the count. Otherwise "（3/10）" gives "3/10", and counts not written in
            // that exact full-width form give an empty tag.
            val tag = when {
                label.contains("已领") -> "已领"
                else -> Regex("（(\\d+)/(\\d+)）").find(label)
                    ?.let { "${it.groupValues[1]}/${it.groupValues[2]}" } ?: ""
            }
            return Cell(0, name.take(5), tag, seed = seed, icon = pack)
        }
        // Plain place: no "×" count in the label
        if (!label.contains("×")) {
            // Rows without a × are plain places with the book icon and no badge.
            return Cell(0, shortName(label).take(6), "", seed = seed, icon = 16)
        }
        // Fetch quest: item name, then "× n" wanted and "你有 n" held
        val item = label.substringBefore("×").trim()
        val need = Regex("×\\s*(\\d+)").find(label)?.groupValues?.get(1) ?: ""
        val have = Regex("你有\\s*(\\d+)").find(label)?.groupValues?.get(1) ?: ""
        val sub = when {
            label.contains("已交") -> "已交"
            have.isNotEmpty() && need.isNotEmpty() -> "$have/$need"
            need.isNotEmpty() -> "要 $need"
            else -> ""
        }
        return Cell(8, item.take(5), sub, seed = seed,
            icon = goodsIcon(item))
    }

    /**
     * Cuts the label at the first "：", "（" or "，", trims it and keeps up to six characters. If
     * that leaves nothing, because the label starts with a cut character or is blank, it falls
     * back to the first five characters of the raw label.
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
        // Items are drawn back to front: selection halo, shadows, the kind's body, rim and rivets,
        // then the selection border. Each later item covers the earlier ones.
        val out = ArrayList<Ink>(34)

        // Selection halo: a frame drawn just outside the tile.
        if (sel) {
            // The halo is a rounded square larger by 6% of s on each side. Once the tile body is
            // drawn over it, only its outer band stays visible.
            val pad = s * 0.06f
            out += rect(x - pad, y - pad, s + pad * 2, s + pad * 2, TaoyuanSkin.CARD_SEL, s * 0.13f)
        }

        // x and y are the tile's top-left corner and s is its side. Captions under the tile are
        // not drawn here.
        chromeUnder(out, x, y, s)
        // Kinds 4–6 pass their own value through, so drawSoil can choose a sprout, a plant or a
        // fruiting plant. Kind 14 reuses drawBeast with its horse flag set.
        when (c.kind) {
            1 -> drawLocked(out, x, y, s)
            2 -> drawSoil(out, x, y, s, c, 2)
            3 -> drawSoil(out, x, y, s, c, 3)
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

        if (sel) {
            // Four bars, each 4.5% of s thick, straddle the tile edges. The top and bottom bars
            // span the corners, and the side bars fill the space between them.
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
        // The corner radius of 10.5% of s is the same one chromeOver uses for its rim. The far
        // shadow is 3.6% wider and 3.4% lower, so it shows under the bottom and both sides, while
        // the near shadow is only 1.4% lower.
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
        // rv, 1.9% of s, sets both the bottom rim's height and the rivet size. Rivets sit 11.5% in
        // from each edge, each drawn as a dark ring, a body and a small highlight offset up and to
        // the left.
        val r = s * 0.105f
        // Highlights along the upper and the lower rim.
        out += rect(x + r * 0.9f, y + s * 0.011f, s - r * 1.8f, s * 0.012f, TaoyuanSkin.RIM_TOP, s * 0.006f)
        val rv = s * 0.019f
        out += rect(x + r * 0.5f, y + s * 0.965f, s - r, rv, TaoyuanSkin.RIM_BOTTOM, s * 0.009f)
        // Four corner rivets.
        for (fx in floatArrayOf(0.115f, 0.885f)) for (fy in floatArrayOf(0.115f, 0.885f)) {
            val cx = x + s * fx
            val cy = y + fy * s
            out += oval(cx, cy, rv * 1.4f, rv * 1.4f, TaoyuanSkin.RIVET_DARK)
            out += oval(cx, cy, rv, rv, TaoyuanSkin.RIVET)
            out += oval(cx - rv * 0.34f, cy - rv * 0.34f, rv * 0.34f, rv * 0.34f, TaoyuanSkin.RIVET_HI)
        }
    }

    /**
     * Locked tiles do not look at the Cell, so the name, price and state never change this
     * picture.
     */
    private fun drawLocked(out: MutableList<Ink>, x: Float, y: Float, s: Float) {
        // Dark base with an inset panel, then a padlock.
        out += rect(x, y, s, s, 0xFF2A2119.toInt(), s * 0.11f)
        val inset = s * 0.14f
        out += rect(x + inset, y + inset, s - inset * 2, s - inset * 2, 0xFF3E3327.toInt(), s * 0.07f)
        drawPadlock(out, x + s / 2f, y + s * 0.56f, s * 0.21f)
    }

    /**
     * r sets the scale. The lock spans from 1.17r above cy (top of the shackle ring) to 0.9r below
     * it (bottom of the body), about 2.1r in all.
     */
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
        // Layers go from the bottom up: grass base, darker band, plot, front lip, mounds, furrows,
        // wet glints, crop, then at most one badge.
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
        // Weedy plots (kind 2) start 3% of s higher. The plot always leaves 20% of s below it, so
        // for the other kinds py − y = 0.37s and ph = s − 0.37s − 0.2s = 0.43s.
        val py = y + when (kindInt) {
            2 -> s * 0.34f
            else -> s * 0.37f
        }
        val ph = s - (py - y) - s * 0.20f
        // Weeds always use the darkest soil, regardless of wet. Otherwise wet soil is drawn darker
        // than dry soil.
        val soilColor = when {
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
            // Four furrows sit at 14%, 38%, 62% and 86% of the plot width. Each is a dark stroke
            // with a pale one 4.2% of s to its right, and weedy plots get none.
            for (row in 0..3) {
                val ry = py + ph - s * 0.03f
                val rx = x + inset + (row * 0.24f + 0.14f) * (s - inset * 2)
                out += line(rx, py + s * 0.06f, rx, ry, 0x55000000, s * 0.03f, 0)
                out += line(rx + s * 0.042f, py + s * 0.06f, rx + s * 0.042f, ry, 0x28FFE8C4, sw, 0)
            }
        }
        // watered: a glint of wet across the soil
        if (c.wet && kindInt != 2) {
            // Wet glints are skipped for weeds, following the same rule as the soil colour.
            out += oval(x + s * 0.24f, py + ph * 0.34f, s * 0.035f, sw, 0x66BFE8FF)
            out += oval(x + s * 0.62f, py + ph * 0.62f, s * 0.028f, s * 0.018f, 0x66BFE8FF)
        }
        // what grows on the plot, by kind
        val cropY = py + ph * 0.62f
        // Crops stand on a baseline 62% of the way down the plot. Their heights are 0.26s for a
        // sprout, 0.54s for a plant and 0.60s for a fruiting plant, and kind 3 draws no crop.
        when (kindInt) {
            2 -> drawWeeds(out, x, s, py, ph)
            4 -> drawSprout(out, x + s / 2f, cropY, s * 0.26f, s)
            5 -> drawPlant(out, x + s / 2f, cropY, s * 0.54f, s, false, kindInt)
            6 -> drawPlant(out, x + s / 2f, cropY, s * 0.60f, s, true, kindInt)
        }
        // Ready: gold dots and a badge at top-right.
        if (c.ready) {
            sin(c.seed.toFloat()) // result is not used
            // The ready branch returns early, so the water badge below never appears together with
            // the ready badge. Both badges use the same top-right spot.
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
            return
        }
        // The droplet badge therefore marks only watered plots that are not ready.
        if (c.wet) {
            // tiny droplet badge
            val ddx = x + s * 0.86f
            val ddy = y + s * 0.08f
            out += oval(ddx, ddy, s * 0.045f, s * 0.045f, TaoyuanSkin.ACCENT_WATER)
        }
    }

    /**
     * Draws five weeds at fixed fractions of the tile width. Height follows (i·7 mod 3) = 0, 1, 2,
     * 0, 1, giving 0.16s, 0.21s, 0.26s, 0.16s and 0.21s. Leans alternate right and left, and each
     * weed has a shorter side blade leaning the other way from halfway up.
     */
    private fun drawWeeds(out: MutableList<Ink>, x: Float, s: Float, top: Float, h: Float) {
        val green = 0xFF3E6B30.toInt()
        val sw = s * 0.026f
        val base = top + h * 0.95f
        val spots = floatArrayOf(0.14f, 0.3f, 0.5f, 0.7f, 0.86f)
        for (i in 0 until 5) {
            val tx = x + spots[i] * s
            val ht = s * ((i * 7 % 3) * 0.1f / 2f + 0.16f)
            val lean = if (i % 2 == 0) s * 0.05f else -s * 0.05f
            out += line(tx, base, tx + lean, base - ht, green, sw)
            out += line(tx, base - ht * 0.5f, tx - lean * 0.8f, base - ht * 0.95f, green, sw * 0.8f)
        }
    }

    /**
     * The stem is h tall from baseY. Both leaves start at 0.86h and reach 0.55h sideways up to
     * 1.3h, so the leaf tips rise above the stem tip.
     */
    private fun drawSprout(out: MutableList<Ink>, cx: Float, baseY: Float, h: Float, s: Float) {
        val stem = 0xFF5FAE4A.toInt()
        val sw = s * 0.024f
        out += line(cx, baseY, cx, baseY - h, stem, sw)
        // two opening leaves
        out += line(cx, baseY - h * 0.86f, cx - h * 0.55f, baseY - h * 1.3f, stem, sw)
        out += line(cx, baseY - h * 0.86f, cx + h * 0.55f, baseY - h * 1.3f, stem, sw)
    }

    /**
     * Draws three leaf pairs at 34%, 52% and 70% of h, reaching 0.30h, 0.25h and 0.20h. Fruit
     * positions scale with h, but fruit size scales with s, so a taller plant spreads its fruit
     * without enlarging it.
     */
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
            val reach = h * (0.30f - i * 0.05f)
            out += line(cx, ly, cx - reach, ly - h * 0.2f, stem, sw * 0.94f)
            out += line(cx, ly, cx + reach, ly - h * 0.2f, stem, sw * 0.94f)
        }
        // canopy
        out += oval(cx - h * 0.16f, baseY - h * 0.92f, h * 0.17f, h * 0.105f, 0xFF5FBF4C.toInt())
        out += oval(cx + h * 0.16f, baseY - h * 0.88f, h * 0.15f, h * 0.095f, 0xFF5FBF4C.toInt())
        if (fruit) {
            out += oval(cx - h * 0.26f, baseY - h * 0.58f, s * 0.062f, s * 0.062f, TaoyuanSkin.ROOF)
            out += oval(cx + h * 0.24f, baseY - h * 0.50f, s * 0.054f, s * 0.054f, TaoyuanSkin.ROOF)
            out += oval(cx + h * 0.02f, baseY - h * 0.74f, s * 0.046f, s * 0.046f, TaoyuanSkin.GOLD)
        }
    }

    // 异兽几何组合：躯干半宽 ba·躯干半高 bb·腿长 legLen·腿数 legs·腿宽 legW·颈长 neck·头宽 hw
    //   尾型 tailType: 0 无 / 1..4 各式尾饰
    private fun drawBeast(
        o: MutableList<Ink>, x: Float, y: Float, cs: Float, c: Cell,
        tMs: Long, horse: Boolean,
    ) {
        // horse overrides the cell's icon with 11, so kind 14 draws that form whatever icon the
        // cell carries. d is the tile side.
        val ic = if (horse) 11 else c.icon
        val d = cs
        // 格子底色 + 下半地面
        o.add(rect(x, y, d, d, 0xFF3F7A2E.toInt(), d * 0.1f))
        o.add(rect(x, y + d * 0.6f, d, d * 0.4f, 0xFF356A27.toInt(), d * 0.1f))
        o.add(oval(x + d * 0.22f, y + d * 0.86f, d * 0.1f, d * 0.02f, 0x22000000))
        o.add(oval(x + d * 0.7f, y + d * 0.93f, d * 0.12f, d * 0.022f, 0x22000000))
        o.add(rect(x + d * 0.03f, y + d * 0.52f, d * 0.045f, d * 0.26f, 0xFF6E4E2C.toInt(), d * 0.02f)) // 左竹条
        o.add(rect(x + d * 0.925f, y + d * 0.52f, d * 0.045f, d * 0.26f, 0xFF6E4E2C.toInt(), d * 0.02f)) // 右竹条
        // The rail across 94% of the tile is drawn after the two posts, so it lies on top of them.
        o.add(rect(x + d * 0.03f, y + d * 0.56f, d * 0.94f, d * 0.026f, 0xFF8A5A2E.toInt(), d * 0.013f))

        // phase advances 0.55 rad per second and is offset by 0.37 rad per seed unit, so tiles
        // with different seeds move out of step. breathe shifts the animal sideways by up to 12%
        // of d. step runs 4.2 times faster and lifts it by up to 1%.
        val phase = tMs / 1000f * 0.55f + c.seed * 0.37f
        val breathe = sin(phase)
        val stepPhase = phase * 4.2f
        val step = abs(sin(stepPhase)) * d * 0.010f          // 步态起伏
        // 脚下阴影
        val ax = x + d * 0.5f + breathe * d * 0.12f
        // bottom is the ground line the feet reach. It rises by step, so the whole body bobs with
        // the gait.
        val bottom = y + d * 0.80f - step
        val fw = d * 0.185f
        o.add(oval(ax, bottom + d * 0.010f, fw, d * 0.042f, 0x44000000))

        // 按图标选定的绘制参数；未在分支中赋值的沿用此处默认值
        var legs: Int
        // Kotlin requires every branch below to assign legs, tailType, bb, hw, legW, legc and
        // chest, which have no initial value. ba, legLen, neck and bcol keep these defaults when a
        // branch leaves them alone; for example, codes 8 and 11 keep ba = fw = 0.185d.
        var tailType: Int
        var ba = fw
        var bb: Float
        var legLen = d * 0.1f
        var neck = d * 0.12f
        var hw: Float
        var legW: Float
        var bcol = 0xFFF6EFE2.toInt()
        var legc: Int
        var chest: Int
        // Codes 1, 3, 5, 6 and 7 set neck to 0, so no neck is drawn and the head sits just off the
        // body's front. Code 4 keeps the default neck of 0.12d. Two-legged forms are 1–4 and 7,
        // and the rest have four legs.
        when (ic) {
            1 -> {
                ba = d * 0.16f; bb = d * 0.15f; hw = d * 0.08f; legW = d * 0.03f
                chest = 0xFFF6EFE2.toInt(); legs = 2; tailType = 0; neck = 0f
                legLen = d * 0.15f; legc = 0xFFDCD2C2.toInt()
            }
            2 -> {
                legLen = d * 0.09f; ba = d * 0.21f; neck = d * 0.11f; legW = d * 0.03f; hw = d * 0.075f
                chest = 0xFFF6EFE2.toInt(); legs = 2; tailType = 4; bb = d * 0.125f
                legc = 0xFFDCD2C2.toInt()
            }
            3 -> {
                legLen = d * 0.07f; ba = d * 0.18f; bb = d * 0.155f; hw = d * 0.09f; legW = d * 0.03f
                chest = 0xFFF6EFE2.toInt(); legc = 0xFFD2C6B4.toInt(); bcol = 0xFFEFE4D4.toInt()
                legs = 2; tailType = 0; neck = 0f
            }
            4 -> {
                ba = d * 0.145f; legLen = d * 0.14f; bb = d * 0.125f; legW = d * 0.03f; hw = d * 0.068f
                legc = 0xFF1E5A78.toInt(); bcol = 0xFF2F7A9E.toInt()
                legs = 2; tailType = 0; chest = 0xFFF6EFE2.toInt()
            }
            5 -> {
                ba = d * 0.255f; bb = d * 0.165f; hw = d * 0.1f; legLen = d * 0.17f; legW = d * 0.036f
                chest = 0xFFF6EFE2.toInt(); legc = 0xFFDCD2C2.toInt()
                legs = 4; tailType = 0; neck = 0f
            }
            6 -> {
                legLen = d * 0.13f; legW = d * 0.024f; ba = d * 0.235f; bb = d * 0.165f; hw = d * 0.085f
                chest = 0xFFFBF6EC.toInt(); legc = 0xFFDCD2C2.toInt()
                legs = 4; tailType = 0; neck = 0f
            }
            7 -> {
                ba = d * 0.23f; bb = d * 0.15f; hw = d * 0.1f; legW = d * 0.03f
                chest = 0xFFF6EFE2.toInt(); legc = 0xFFC97C8A.toInt(); bcol = 0xFFE79AA8.toInt()
                legs = 2; tailType = 3; neck = 0f
            }
            8 -> {
                neck = d * 0.1f; legLen = d * 0.21f; legW = d * 0.021f; hw = d * 0.075f
                bcol = 0xFFC08B4E.toInt(); legs = 4; tailType = 1; bb = d * 0.135f
                chest = 0xFFF6EFE2.toInt(); legc = 0xFF96683A.toInt()
            }
            9 -> {
                legLen = d * 0.17f; legW = d * 0.024f; neck = d * 0.06f; hw = d * 0.088f
                bcol = 0xFF9A8A78.toInt(); legs = 4; tailType = 1; ba = d * 0.19f; bb = d * 0.14f
                chest = 0xFFF6EFE2.toInt(); legc = 0xFF75675A.toInt()
            }
            10 -> {
                ba = d * 0.225f; legLen = d * 0.19f; bb = d * 0.125f; neck = d * 0.13f; legW = d * 0.03f
                hw = d * 0.08f; legc = 0xFF9E8458.toInt(); bcol = 0xFFC2A678.toInt()
                legs = 4; tailType = 1; chest = 0xFFF6EFE2.toInt()
            }
            else -> {
                legLen = d * 0.21f; bb = d * 0.15f; neck = d * 0.09f; legW = d * 0.026f; hw = d * 0.082f
                chest = 0xFFF6EFE2.toInt(); bcol = 0xFFB4733C.toInt()
                legs = 4; tailType = 2; legc = 0xFF8E5628.toInt()
            }
        }
        // Only the first matching keyword tints a code-1 animal. chest then copies bcol in every
        // case, so the belly patch matches the body colour.
        if (ic == 1) { // 按名字区分羽色：乌骨/鸽/鹑
            if (c.name.contains("乌骨")) { bcol = 0xFF4A4450.toInt(); legc = 0xFF332E38.toInt() }
            else if (c.name.contains("鸽")) { bcol = 0xFFAEB8C2.toInt(); legc = 0xFF8A96A2.toInt() }
            else if (c.name.contains("鹑")) { bcol = 0xFFC4A882.toInt(); legc = 0xFF9E8458.toInt() }
            chest = bcol
        }

        // Worked example for code 5 with d = 100 and step 0: bottom = y + 80, bodyHalf = 16.5·0.86
        // = 14.19, and cy = y + 80 − 17 − 14.19 = y + 48.81. With neck 0 the head sits 25.5·0.86 =
        // 21.93 left of cx and 12.87 above cy, so animals face left.
        val bodyHalf = bb * 0.86f  // 躯干中心到腿顶的高度
        val cx = x + d * 0.5f + breathe * d * 0.12f
        val cy = bottom - legLen - bodyHalf                    // 躯干中心y
        val hx = cx - ba * 0.86f - neck * 0.4f                 // 头中心
        val hy = cy - bb * 0.78f - neck

        // 腿 ×legs
        val legColor = when { ic == 1 || ic == 2 -> 0xFFE8A33C.toInt(); ic == 6 -> 0xFF4A3E33.toInt(); else -> legc }
        // Legs alternate: even-indexed legs rise by lift while odd ones rise by 1.6% of d minus
        // lift, so one set is up while the other is down. The head-side half of the legs starts
        // 0.10bb below the body centre and the rest 0.55bb below it.
        val lift = abs(sin(stepPhase)) * d * 0.016f
        val lxs = if (legs == 2) floatArrayOf(-0.42f, 0.34f) else floatArrayOf(-0.62f, -0.30f, 0.30f, 0.62f)
        for (i in lxs.indices) {
            val px = cx + ba * lxs[i]
            val phaseBack = i % 2 == 0
            val s = if (phaseBack) lift else (d * 0.016f - lift)
            val topBy = cy + bb * (if (i < lxs.size / 2) 0.10f else 0.55f)
            val botY = bottom - s
            o.add(line(px, topBy, px, botY, legColor, legW))
            // Only four-legged forms get a dark block at each foot.
            if (legs == 4) o.add(rect(px - legW * 0.75f, botY - legW * 0.9f,
                legW * 1.5f, legW * 0.9f, 0xFF2E2519.toInt(), legW * 0.3f)) // 蹄
        }

        // 尾
        val tx = cx + ba * 0.92f
        // The tail starts at 92% of the half width on the right, away from the head. tailType 0
        // draws no tail.
        when (tailType) {
            1 -> {
                o.add(line(tx, cy - bb * 0.2f, tx + d * 0.055f, cy + bb * 0.45f, legc, d * 0.016f))
                o.add(oval(tx + d * 0.058f, cy + bb * 0.55f, d * 0.016f, d * 0.024f, 0xFF2E2519.toInt()))
            }
            2 -> { // 折线尾
                val kx = tx + d * 0.045f
                val ky = cy + bb * 0.3f
                o.add(line(tx, cy - bb * 0.35f, kx, ky, legc, d * 0.034f))
                o.add(line(kx, ky, tx + d * 0.03f, bottom - d * 0.05f, 0xFF6B4726.toInt(), d * 0.03f))
            }
            3 -> { // 短尾 + 尾球
                o.add(line(tx, cy - bb * 0.15f, tx + d * 0.035f, cy - bb * 0.35f, legc, d * 0.018f))
                val bx = tx + d * 0.052f
                val by = cy - bb * 0.5f
                o.add(oval(bx, by, d * 0.022f, d * 0.022f, bcol))
                o.add(oval(bx, by, d * 0.011f, d * 0.011f, 0xFFF7D7DE.toInt()))
            }
            4 -> { // 三角尾羽
                o.add(poly(0xFFE8A33C.toInt(),
                    tx - d * 0.01f, cy - bb * 0.1f,
                    tx + d * 0.075f, cy - bb * 1.05f,
                    tx + d * 0.06f, cy + bb * 0.2f))
            }
        }

        // 躯干投影 + 躯干
        o.add(oval(cx, cy, ba * 1.06f, bb * 1.1f, 0x33000000))
        // The body is drawn after the legs and tail, so it hides their upper ends. The belly patch
        // and the back highlight then go on top.
        o.add(oval(cx, cy, ba, bb, bcol))
        // 腹片
        o.add(oval(cx + ba * 0.1f, cy + bb * 0.3f, ba * 0.74f, bb * 0.52f, chest))
        // 背部高光
        o.add(oval(cx - ba * 0.25f, cy - bb * 0.55f, ba * 0.42f, bb * 0.28f, 0x33FFFFFF))
        // Per-code body markings: dots for 8, dark and pink patches for 5, a fan of seven spokes
        // for 4, puffs for 6, two humps for 10 and three plumes behind the body for 1. The other
        // codes get none.
        if (ic == 8) {
            // 背上斑点
            for (k in 0 until 5) {
                o.add(oval(cx - ba * 0.3f + k * ba * 0.2f, cy - bb * 0.1f + (k % 2) * bb * 0.22f,
                    d * 0.011f, d * 0.011f, 0xFFF6EEDC.toInt()))
            }
        } else if (ic == 5) {
            o.add(oval(cx - ba * 0.35f, cy - bb * 0.2f, ba * 0.3f, bb * 0.34f, 0xFF3A342C.toInt()))
            o.add(oval(cx + ba * 0.4f, cy + bb * 0.05f, ba * 0.24f, bb * 0.26f, 0xFF3A342C.toInt()))
            o.add(oval(cx + ba * 0.1f, cy - bb * 0.55f, ba * 0.16f, bb * 0.16f, 0xFF3A342C.toInt()))
            o.add(oval(cx + ba * 0.32f, cy + bb * 0.62f, ba * 0.2f, bb * 0.24f, 0xFFE8B8B0.toInt()))
            o.add(oval(cx + ba * 0.26f, cy + bodyHalf, d * 0.01f, d * 0.012f, 0xFFC98E88.toInt()))
            o.add(oval(cx + ba * 0.4f, cy + bodyHalf, d * 0.01f, d * 0.012f, 0xFFC98E88.toInt()))
        } else if (ic == 4) {
            // 七条放射枝 + 端点
            for (k in 0 until 7) {
                // Seven angles from −2.15 rad in steps of 0.26 rad, ending near −0.59 rad, fan the
                // spokes upward from a point right of centre. Each spoke is 0.30d long, with a
                // two-tone dot at its end.
                val a = -2.15f + k * 0.26f
                val hxInk = cx + ba * 0.55f + cosD(a) * (d * 0.30f)
                val hyInk = cy + sinD(a) * (d * 0.30f)
                o.add(line(cx + ba * 0.55f, cy, hxInk, hyInk, 0xFF3E9E7A.toInt(), d * 0.022f))
                o.add(oval(hxInk, hyInk, d * 0.030f, d * 0.030f, 0xFF2F7A9E.toInt()))
                o.add(oval(hxInk, hyInk, d * 0.014f, d * 0.014f, TaoyuanSkin.GOLD))
            }
        } else if (ic == 6) {
            // 蓬松毛团
            o.add(oval(cx - ba * 0.52f, cy - bb * 0.3f, ba * 0.34f, bb * 0.52f, bcol))
            o.add(oval(cx - ba * 0.1f, cy - bb * 0.7f, ba * 0.4f, bb * 0.52f, bcol))
            o.add(oval(cx + ba * 0.36f, cy - bb * 0.55f, ba * 0.36f, bb * 0.48f, bcol))
            o.add(oval(cx + ba * 0.58f, cy - bb * 0.05f, ba * 0.28f, bb * 0.4f, bcol))
            o.add(oval(cx - ba * 0.2f, cy + bb * 0.1f, ba * 0.34f, bb * 0.44f, bcol))
            o.add(oval(cx + ba * 0.2f, cy + bb * 0.05f, ba * 0.3f, bb * 0.42f, bcol))
        } else if (ic == 10) {
            // 背部两团隆起
            o.add(oval(cx - ba * 0.28f, cy - bb * 0.95f, ba * 0.3f, bb * 0.55f, bcol))
            o.add(oval(cx + ba * 0.26f, cy - bb * 0.95f, ba * 0.3f, bb * 0.55f, bcol))
        } else if (ic == 1) {
            // 身后三片三角
            for (k in 0 until 3) {
                o.add(poly(legc,
                    cx + ba * 0.55f, cy - bb * (0.55f - k * 0.22f),
                    cx + ba * (1.55f + k * 0.16f), cy - bb * (1.15f + k * 0.2f),
                    cx + ba * 0.7f, cy + bb * 0.1f))
            }
        }
        // 颈
        if (neck > 0f) {
            // The neck is a thick line in the body colour with a thin legc stripe over it, drawn
            // only when neck > 0.
            o.add(line(cx - ba * 0.5f, cy - bb * 0.3f, hx, hy, bcol, hw * 1.35f))
            o.add(line(cx - ba * 0.5f, cy - bb * 0.3f, hx, hy, legc, hw * 0.35f))
        }

        // 头（hw 头宽 / hy 头心）
        val headCol = when { ic == 7 -> 0xFFF0AEB8.toInt(); ic == 6 -> 0xFF3D342B.toInt(); else -> bcol }
        // The head shadow comes first, then the head. Codes 7 and 6 get their own head colour, and
        // every other code matches the body.
        o.add(oval(hx, hy, hw * 1.1f, hw * 1.06f, 0x33000000))
        o.add(oval(hx, hy, hw, hw * 0.96f, headCol))

        // 部位细节
        when (ic) {
            // Head details are placed in multiples of hw around (hx, hy), so they scale with each
            // code's head size. Codes without a branch, 4 and 11 among them, take the else
            // drawing.
            1 -> { // 冠 + 喙 + 肉垂
                o.add(poly(0xFFD8402E.toInt(), hx - hw * 0.45f, hy - hw * 0.85f,
                    hx - hw * 0.2f, hy - hw * 1.75f, hx + hw * 0.05f, hy - hw * 0.8f))
                o.add(poly(0xFFD8402E.toInt(), hx + hw * 0.1f, hy - hw * 0.82f,
                    hx + hw * 0.42f, hy - hw * 1.55f, hx + hw * 0.62f, hy - hw * 0.7f))
                o.add(poly(0xFFE8A33C.toInt(), hx - hw * 0.95f, hy - hw * 0.05f,
                    hx - hw * 1.55f, hy + hw * 0.18f, hx - hw * 0.92f, hy + hw * 0.4f))
                o.add(oval(hx - hw * 0.8f, hy + hw * 0.6f, hw * 0.16f, hw * 0.24f, 0xFFD8402E.toInt()))
            }
            2 -> { // 喙 + 额上短线
                o.add(oval(hx - hw * 1.05f, hy + hw * 0.18f, hw * 0.62f, hw * 0.26f, 0xFFE8A33C.toInt()))
                o.add(line(hx - hw * 0.1f, hy - hw * 0.92f, hx - hw * 0.05f, hy - hw * 1.3f, 0xFFF6EFE2.toInt(), hw * 0.18f))
            }
            3 -> { // 长耳 + 内耳 + 尾后圆点
                o.add(oval(hx - hw * 0.32f, hy - hw * 1.45f, hw * 0.26f, hw * 1.05f, headCol))
                o.add(oval(hx + hw * 0.26f, hy - hw * 1.4f, hw * 0.26f, hw * 1.00f, headCol))
                o.add(oval(hx - hw * 0.32f, hy - hw * 1.4f, hw * 0.12f, hw * 0.80f, 0xFFE8B8C0.toInt()))
                o.add(oval(hx + hw * 0.26f, hy - hw * 1.35f, hw * 0.12f, hw * 0.75f, 0xFFE8B8C0.toInt()))
                o.add(oval(cx + ba * 1.0f, cy - bb * 0.1f, d * 0.03f, d * 0.03f, 0xFFFBF6EC.toInt()))
            }
            5 -> { // 双角 + 耳 + 鼻
                o.add(line(hx - hw * 0.5f, hy - hw * 0.72f, hx - hw * 1.1f, hy - hw * 1.25f, 0xFFE8DCC8.toInt(), d * 0.026f))
                o.add(line(hx + hw * 0.5f, hy - hw * 0.72f, hx + hw * 1.1f, hy - hw * 1.25f, 0xFFE8DCC8.toInt(), d * 0.026f))
                o.add(oval(hx + hw * 0.75f, hy - hw * 0.55f, hw * 0.40f, hw * 0.24f, legc))
                o.add(oval(hx - hw * 0.95f, hy + hw * 0.35f, hw * 0.52f, hw * 0.4f, 0xFFE0B0A8.toInt()))
                o.add(oval(hx - hw * 1.1f, hy + hw * 0.35f, hw * 0.08f, hw * 0.1f, 0xFF8E5563.toInt()))
                o.add(oval(hx - hw * 0.82f, hy + hw * 0.35f, hw * 0.08f, hw * 0.1f, 0xFF8E5563.toInt()))
            }
            6 -> { // 脸斑 + 耳 + 鼻
                val hA = hx - hw * 0.7f; val hY = hy - hw * 0.65f
                o.add(oval(hA, hY, hw * 0.4f, hw * 0.38f, 0xFFCFC2AC.toInt()))
                o.add(oval(hA, hY, hw * 0.18f, hw * 0.17f, 0xFF9E8E76.toInt()))
                o.add(oval(hx + hw * 0.85f, hy - hw * 0.15f, hw * 0.42f, hw * 0.24f, 0xFF3D342B.toInt()))
                o.add(oval(hx - hw * 0.9f, hy + hw * 0.3f, hw * 0.30f, hw * 0.20f, 0xFF2A231C.toInt()))
            }
            7 -> { // 三角耳 + 鼻
                o.add(poly(0xFFE79AA8.toInt(), hx - hw * 0.55f, hy - hw * 0.75f,
                    hx - hw * 0.15f, hy - hw * 1.45f, hx + hw * 0.25f, hy - hw * 0.65f))
                o.add(poly(0xFFE79AA8.toInt(), hx + hw * 0.4f, hy - hw * 0.7f,
                    hx + hw * 0.85f, hy - hw * 1.3f, hx + hw * 0.95f, hy - hw * 0.45f))
                o.add(oval(hx - hw * 1.0f, hy + hw * 0.22f, hw * 0.44f, hw * 0.34f, 0xFFD8879A.toInt()))
                o.add(oval(hx - hw * 1.1f, hy + hw * 0.22f, hw * 0.08f, hw * 0.10f, 0xFF8E5563.toInt()))
                o.add(oval(hx - hw * 0.88f, hy + hw * 0.22f, hw * 0.08f, hw * 0.10f, 0xFF8E5563.toInt()))
            }
            8 -> { // 两侧分叉角 + 耳 + 鼻
                // side = −1 and side = 1 mirror the same three antler strokes to both sides of the
                // head.
                for (side in listOf(-1f, 1f)) {
                    val bx = hx + hw * 0.35f * side
                    o.add(line(bx, hy - hw * 0.7f, bx + hw * 0.25f * side, hy - hw * 1.95f, 0xFF7A5326.toInt(), d * 0.02f))
                    o.add(line(bx + hw * 0.12f * side, hy - hw * 1.35f, bx + hw * 0.75f * side, hy - hw * 1.7f, 0xFF7A5326.toInt(), d * 0.018f))
                    o.add(line(bx + hw * 0.22f * side, hy - hw * 1.8f, bx + hw * 0.8f * side, hy - hw * 2.1f, 0xFF7A5326.toInt(), d * 0.016f))
                }
                o.add(oval(hx + hw * 0.8f, hy - hw * 0.35f, hw * 0.36f, hw * 0.22f, legc))
                o.add(oval(hx - hw * 0.95f, hy + hw * 0.3f, hw * 0.38f, hw * 0.26f, 0xFF5A4028.toInt()))
            }
            9 -> { // 双长耳 + 内耳 + 鼻
                val earX = hx - hw * 0.28f
                o.add(oval(earX, hy - hw * 1.55f, hw * 0.20f, hw * 1.0f, headCol))
                o.add(oval(hx + hw * 0.3f, hy - hw * 1.5f, hw * 0.2f, hw * 0.95f, headCol))
                o.add(oval(earX, hy - hw * 1.5f, hw * 0.09f, hw * 0.7f, 0xFF6B5F52.toInt()))
                o.add(oval(hx + hw * 0.3f, hy - hw * 1.45f, hw * 0.09f, hw * 0.66f, 0xFF6B5F52.toInt()))
                o.add(oval(hx - hw * 0.9f, hy + hw * 0.3f, hw * 0.36f, hw * 0.24f, 0xFFB6A896.toInt()))
            }
            10 -> { // 双耳 + 长吻 + 鼻孔
                o.add(oval(hx - hw * 0.25f, hy - hw * 0.8f, hw * 0.22f, hw * 0.3f, bcol))
                o.add(oval(hx + hw * 0.42f, hy - hw * 0.78f, hw * 0.22f, hw * 0.3f, bcol))
                o.add(rect(hx - hw * 1.75f, hy + hw * 0.02f, hw * 0.9f, hw * 0.42f, bcol, hw * 0.2f))
                o.add(oval(hx - hw * 1.7f, hy + hw * 0.22f, hw * 0.16f, hw * 0.12f, 0xFF2E2519.toInt()))
            }
            else -> { // 长吻 + 鼻头 + 耳
                o.add(oval(hx - hw * 0.95f, hy + hw * 0.28f, hw * 1.05f, hw * 0.55f, bcol))
                o.add(oval(hx - hw * 1.75f, hy + hw * 0.3f, hw * 0.3f, hw * 0.22f, legc))
                o.add(line(hx + hw * 0.3f, hy - hw * 0.95f, hx + hw * 0.65f, hy - hw * 0.1f, 0xFF5A3A1E.toInt(), hw * 0.42f))
                // 鬃毛
                for (z in 0 until 3) {
                    // Three mane strands run from points spaced along the back to one shared point
                    // behind the head.
                    o.add(line(cx - ba * 0.42f + z * ba * 0.18f, cy - bb * 0.95f,
                        hx + hw * 0.55f, hy - hw * 0.55f, 0xFF5A3A1E.toInt(), d * 0.02f))
                }
            }
        }
        // 眼 + 高光
        val eyeX = hx - (if (ic == 10) hw * 0.8f else hw * 0.28f); val eyeY = hy - hw * 0.08f
        // Code 10 moves the eye to 0.8hw left of the head centre; every other code uses 0.28hw.
        // The highlight and the cheek blush are placed relative to the eye.
        o.add(oval(eyeX, eyeY, d * 0.019f, d * 0.021f, TaoyuanSkin.INK))
        o.add(oval(eyeX - d * 0.006f, hy - hw * 0.15f, d * 0.006f, d * 0.007f, 0xCCFFFFFF.toInt()))
        // 腮红
        o.add(oval(eyeX - hw * 0.55f, hy + hw * 0.42f, d * 0.022f, d * 0.016f, 0x55F4709F))

        // 就绪标记（右上）
        if (c.ready) {
            // The ready badge uses the same spot and rings as the soil tiles' badge.
            o.add(oval(x + d * 0.86f, y + d * 0.08f, d * 0.05f, d * 0.05f,
                TaoyuanSkin.ACCENT_READY))
            o.add(oval(x + d * 0.86f, y + d * 0.08f, d * 0.026f, d * 0.026f, 0xFFFFFFFF.toInt()))
        }
    }



    /**
     * Draws a wooden crate frame, then one picture per G_* icon, centred slightly above the
     * middle. All sizes are multiples of u = 0.22s, so the picture scales with the tile. Several
     * icons vary colour or shape by nameHash(c.name), so one name always looks the same and
     * different names usually differ.
     */
    private fun drawGoods(list: MutableList<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long) {
        val base = s * 0.1f
        list.add(rect(x, y, s, s, 0xFF1A140E.toInt(), base))
        list.add(rect(x + s * 0.05f, y + s * 0.05f, s * 0.9f, s * 0.9f, 0xFF6E4E2C.toInt(), s * 0.06f))
        list.add(rect(x + s * 0.09f, y + s * 0.09f, s * 0.82f, s * 0.82f, 0xFF7F5C34.toInt(), s * 0.05f))
        list.add(rect(x + s * 0.09f, y + s * 0.7f, s * 0.82f, base, 0xFF5A3E22.toInt(), s * 0.02f))
        val cx = x + s * 0.5f
        val cy = y + s * 0.46f
        val u = s * 0.22f
        // 按 icon 各画各的，全靠原语拼装
        when (c.icon) {
            2 -> { // 壶：梯形壶身 + 侧影 + 壶盖 + 身上三点花纹
                // hsh 分叉：壶身与花纹各自换色
                val hsh = nameHash(c.name)
                // Dividing by 7 and by 29 before taking mod 4 draws the spot colour and the body
                // colour from different parts of the hash, so the two do not always change
                // together.
                val kSpot = when (hsh / 7 % 4) {
                    0 -> 0xFF7E5A2E.toInt()
                    1 -> 0xFFA87C2A.toInt()
                    2 -> 0xFF5E8038.toInt()
                    else -> 0xFF91504E.toInt()
                }
                val kPot = when (hsh / 29 % 4) {
                    0 -> 0xFFD8C39A.toInt()
                    1 -> 0xFFC9B183.toInt()
                    2 -> 0xFFE0D2B4.toInt()
                    else -> 0xFFBFAE8E.toInt()
                }
                list.add(poly(kPot, cx - u * 0.72f, cy + u * 0.8f, cx - u * 0.52f, cy - u * 0.55f,
                    cx + u * 0.52f, cy - u * 0.55f, cx + u * 0.72f, cy + u * 0.8f))
                // mul darkens the right-hand face to 86% of the body colour to give it a shaded
                // side.
                list.add(poly(mul(kPot, 0.86f), cx + u * 0.2f, cy - u * 0.55f, cx + u * 0.52f, cy - u * 0.55f,
                    cx + u * 0.72f, cy + u * 0.8f, cx + u * 0.3f, cy + u * 0.8f))
                list.add(rect(cx - u * 0.56f, cy - u * 0.78f, u * 1.12f, u * 0.3f, mul(kPot, 0.80f), u * 0.1f))
                list.add(rect(cx - u * 0.56f, cy - u * 0.78f, u * 1.12f, u * 0.08f, mul(kPot, 0.95f), u * 0.04f)) // 壶盖高光
                list.add(oval(cx - u * 0.22f, cy + u * 0.2f, u * 0.12f, u * 0.16f, kSpot))
                list.add(oval(cx + u * 0.16f, cy + u * 0.34f, u * 0.11f, u * 0.15f, kSpot))
                list.add(oval(cx + u * 0.02f, cy - u * 0.1f, u * 0.1f, u * 0.14f, kSpot))
            }
            3 -> { // 椭圆身 + 右侧三角尾 + 眼点 + 高光条
                list.add(oval(cx - u * 0.1f, cy, u * 0.78f, u * 0.42f, 0xFF6FB8D8.toInt()))
                list.add(poly(0xFF4E9BC0.toInt(), cx + u * 0.66f, cy, cx + u * 1.05f, cy - u * 0.42f,
                    cx + u * 1.05f, cy + u * 0.42f))
                list.add(oval(cx - u * 0.52f, cy - u * 0.08f, u * 0.08f, u * 0.08f, TaoyuanSkin.INK))
                list.add(rect(cx - u * 0.3f, cy + u * 0.1f, u * 0.5f, u * 0.1f, 0x55FFFFFF, u * 0.05f))
            }
            4 -> { // 四边形主体 + 浅色侧面 + 金色圆点
                list.add(poly(0xFF7E8A96.toInt(), cx - u * 0.8f, cy + u * 0.6f, cx - u * 0.45f, cy - u * 0.55f,
                    cx + u * 0.4f, cy - u * 0.72f, cx + u * 0.85f, cy + u * 0.55f))
                list.add(poly(0xFFAEB8C2.toInt(), cx - u * 0.45f, cy - u * 0.55f,
                    cx + u * 0.06f, cy - u * 0.2f, cx - u * 0.2f, cy + u * 0.5f, cx - u * 0.8f, cy + u * 0.6f))
                list.add(oval(cx + u * 0.34f, cy + u * 0.06f, u * 0.14f, u * 0.14f, TaoyuanSkin.GOLD))
            }
            5 -> { // 三根斜放的粗条 + 一端小圆
                val fs = floatArrayOf(-0.3f, 0.02f, 0.34f)
                for (i in 0 until 3) {
                    val ang = fs[i]
                    // The three bars tilt by −0.3, 0.02 and 0.34 rad. Their vertical extent is
                    // squashed to 40%, and each bar is shifted 0.16u lower than the one before.
                    // The middle bar uses a darker colour.
                    val dx = cosD(ang) * u * 0.82f
                    val dy = sinD(ang) * u * 0.82f * 0.4f
                    val zoff = i * u * 0.16f
                    list.add(line(
                        cx - dx, cy + u * 0.62f - dy + zoff,
                        cx + dx, cy - u * 0.2f + dy + zoff,
                        if (i == 1) 0xFF8A6238.toInt() else 0xFFA87C4A.toInt(), u * 0.3f))
                }
                list.add(oval(cx - u * 0.6f, cy + u * 0.6f, u * 0.15f, u * 0.11f, 0xFF6E4E2C.toInt()))
            }
            6 -> { // 椭圆底 + 五道斜纹 + 横带
                list.add(oval(cx, cy + u * 0.2f, u * 0.78f, u * 0.55f, 0xFFC9A46B.toInt()))
                for (i in -2 until 3) { // 五道斜纹
                    val rx = cx + i * u * 0.24f
                    list.add(line(rx - u * 0.2f, cy + u * 0.55f, rx + u * 0.3f, cy - u * 0.35f, 0xFFB08A52.toInt(), u * 0.1f))
                }
                list.add(rect(cx - u * 0.7f, cy + u * 0.02f, u * 1.4f, u * 0.16f, 0xFF8E6234.toInt()))
            }
            7 -> { // 椭圆主体 + 侧影 + 高光；部分 name 再加五个斑点
                val hsh = nameHash(c.name)
                // Example: nameHash("ab") = 9832, so hsh % 4 = 0 picks the first colour, and hsh %
                // 3 = 1 also adds the spots below.
                val petal = when (hsh % 4) {
                    0 -> 0xFFFFF6E2.toInt()
                    1 -> 0xFFF6E8CC.toInt()
                    2 -> 0xFFEADFC8.toInt()
                    else -> 0xFFD9E6E0.toInt()
                }
                val petalSh = mul(petal, 0.9f)

                list.add(oval(cx, cy + u * 0.1f, u * 0.56f, u * 0.72f, petal))
                list.add(oval(cx + u * 0.16f, cy + u * 0.26f, u * 0.34f, u * 0.42f, petalSh))
                list.add(oval(cx - u * 0.18f, cy - u * 0.26f, u * 0.2f, u * 0.26f, 0x77FFFFFF))

                // 斑点位置由 hsh 推出
                if (hsh % 3 == 1) {
                    for (i in 0 until 5) {
                        // Spot offsets come from seed mod 17 and seed mod 13, mapped to −1..1
                        // times 0.34u across and 0.40u down. For "ab" and i = 0, seed = 893: 893 %
                        // 17 = 9 gives +0.125, and 893 % 13 = 9 gives +0.5.
                        val seed = hsh / 11 + i * 37
                        val sx = cx + ((seed % 17) - 8) / 8F * u * 0.34F
                        val sy = cy + ((seed % 13) - 6) / 6F * u * 0.40F
                        list.add(oval(sx, sy, u * 0.055f, u * 0.045f, mul(petal, 0.72f)))
                    }
                }
            }
            8 -> { // 梯形桶身 + 口沿 + 口面 + 两根提梁
                list.add(poly(0xFFD8D2C6.toInt(), cx - u * 0.62f, cy - u * 0.2f, cx + u * 0.62f, cy - u * 0.2f,
                    cx + u * 0.48f, cy + u * 0.78f, cx - u * 0.48f, cy + u * 0.78f))
                list.add(rect(cx - u * 0.7f, cy - u * 0.34f, u * 1.4f, u * 0.2f, 0xFFAEB8C2.toInt(), u * 0.06f))
                list.add(oval(cx, cy - u * 0.34f, u * 0.42f, u * 0.12f, 0xFFFBF6EC.toInt()))
                list.add(line(cx - u * 0.46f, cy - u * 0.28f, cx, cy - u * 0.72f, 0xFF9AA4AE.toInt(), u * 0.09f))
                list.add(line(cx + u * 0.46f, cy - u * 0.28f, cx, cy - u * 0.72f, 0xFF9AA4AE.toInt(), u * 0.09f))
            }
            9 -> { // 大椭圆 + 两团浅色 + 两侧短线
                val beanRound = 0xFFF0E6D6.toInt(); val beanLine = 0xFFFBF6EC.toInt(); val heart = 0xFFD8CBB6.toInt()
                list.add(oval(cx, cy + u * 0.24f, u * 0.76f, u * 0.44f, beanRound))
                list.add(oval(cx - u * 0.3f, cy, u * 0.44f, u * 0.4f, beanLine))
                list.add(oval(cx + u * 0.34f, cy - u * 0.04f, u * 0.4f, u * 0.36f, beanLine))
                list.add(line(cx - u * 0.8f, cy + u * 0.55f, cx - u * 1.05f, cy + u * 0.75f, heart, u * 0.08f))
                list.add(line(cx + u * 0.78f, cy + u * 0.5f, cx + u * 1.02f, cy + u * 0.72f, heart, u * 0.08f))
            }
            10 -> { // 五瓣花 + 花心 + 花茎
                for (i in 0 until 5) {
                    // Five petals at steps of 1.2566 rad, which add up to a full turn, each 0.42u
                    // from the centre and drawn before the core so the core covers their inner
                    // ends.
                    val ang = i * 1.2566F
                    val px = cx + cosD(ang) * u * 0.42f
                    val py = cy + sinD(ang) * u * 0.42f
                    list.add(oval(px, py, u * 0.34f, u * 0.34f, TaoyuanSkin.FLOWER_PINK))
                }
                list.add(oval(cx, cy, u * 0.28f, u * 0.28f, TaoyuanSkin.FLOWER_CORE))
                list.add(line(cx, cy + u * 0.35f, cx, cy + u * 0.95f, 0xFF4E9B3E.toInt(), u * 0.10f))
            }
            11 -> { // 两个立着的方块，各带顶条
                val bread = 0xFF6F8FB8.toInt(); val breadHi = 0xFF9FB6D8.toInt()
                list.add(rect(cx - u * 0.8f, cy - u * 0.42f, u * 0.62f, u * 1.15f, bread, u * 0.1f))
                list.add(rect(cx - u * 0.8f, cy - u * 0.42f, u * 0.62f, u * 0.22f, breadHi))
                val cream = 0xFFC46F8E.toInt(); val creamHi = 0xFFE0A0B8.toInt()
                list.add(rect(cx + u * 0.14f, cy - u * 0.12f, u * 0.62f, u * 0.95f, cream, u * 0.1f))
                list.add(rect(cx + u * 0.14f, cy - u * 0.12f, u * 0.62f, u * 0.2f, creamHi))
            }
            12 -> { // 瓶颈 + 瓶塞 + 透光瓶身 + 内容物 + 高光
                val cup = 0xFFAEB8C2.toInt(); val wash = 0xFF8E6234.toInt()
                list.add(rect(cx - u * 0.22f, cy - u * 0.8f, u * 0.44f, u * 0.34f, cup, u * 0.05f))
                list.add(rect(cx - u * 0.16f, cy - u * 0.95f, u * 0.32f, u * 0.2f, wash, u * 0.04f))
                list.add(oval(cx, cy + u * 0.22f, u * 0.62f, u * 0.6f, 0x88FFFFFF.toInt()))
                list.add(oval(cx, cy + u * 0.34f, u * 0.52f, u * 0.44f, 0xFF6FA84E.toInt()))
                list.add(oval(cx - u * 0.18f, cy + u * 0.05f, u * 0.12f, u * 0.18f, 0x88FFFFFF.toInt()))
            }
            13 -> { // 按 name 分三种样式
                val hsh = nameHash(c.name)
                // hsh % 3 picks one of three shapes, so a given name always gets the same one.
                when (hsh % 3) {
                    0 -> { // 双层椭圆 + 三道斜线
                        list.add(oval(cx, cy + u * 0.12f, u * 0.76f, u * 0.54f, 0xFFB98A4E.toInt()))
                        list.add(oval(cx, cy + u * 0.02f, u * 0.7f, u * 0.46f, 0xFFE0C08A.toInt()))
                        for (i in -1..1) {
                            val ex = cx + i * u * 0.30f
                            list.add(line(ex - u * 0.10f, cy - u * 0.20f, ex + u * 0.14f, cy + u * 0.14f, 0xFFA8834E.toInt(), u * 0.08f))
                        }
                    }
                    1 -> { // 圆角长条 + 顶条 + 三道斜线
                        val bread = 0xFFC9954E.toInt()
                        val creamLine = 0xFFEBBE72.toInt()
                        list.add(rect(cx - u * 0.92f, cy - u * 0.16f, u * 1.84f, u * 0.72f, bread, u * 0.34f))
                        list.add(rect(cx - u * 0.92f, cy - u * 0.16f, u * 1.84f, u * 0.24f, creamLine, u * 0.12f))
                        for (i in -1..1) {
                            val sx = cx + i * u * 0.42f
                            list.add(line(sx, cy - u * 0.10f, sx + u * 0.22f, cy + u * 0.36f, 0xFFA87038.toInt(), u * 0.07f))
                        }
                    }
                    else -> { // 三层横条 + 高光
                        for (i in 0..2) {
                            list.add(rect(cx - u * 0.72f, cy - u * 0.34f + i * u * 0.30f, u * 1.44f, u * 0.24f,
                                if (i == 1) 0xFFCE7B6A.toInt() else 0xFFF0DCAE.toInt(), u * 0.05f))
                        }
                        list.add(oval(cx - u * 0.34f, cy - u * 0.28f, u * 0.14f, u * 0.08f, 0x99FFFFFF.toInt()))
                    }
                }
            }
            14 -> { // 横放长条 + 顶条 + 端面圈纹 + 两道暗纹
                val cup = 0xFF8A6238.toInt()
                val rim = 0xFFA87C4A.toInt()
                list.add(rect(cx - u * 0.86f, cy - u * 0.12f, u * 1.72f, u * 0.46f, cup, u * 0.20f))
                list.add(rect(cx - u * 0.86f, cy - u * 0.12f, u * 1.72f, u * 0.16f, rim, u * 0.08f))
                val fx = cx - u * 0.70f
                list.add(oval(fx, cy + u * 0.11f, u * 0.20f, u * 0.23f, 0xFFC9A46B.toInt()))
                list.add(oval(fx, cy + u * 0.11f, u * 0.11f, u * 0.13f, rim))
                list.add(oval(fx, cy + u * 0.11f, u * 0.04f, u * 0.05f, 0xFF6E4E2C.toInt()))
                list.add(line(cx - u * 0.30f, cy + u * 0.04f, cx + u * 0.60f, cy + u * 0.02f, 0x40000000, u * 0.05f))
                list.add(line(cx - u * 0.24f, cy + u * 0.20f, cx + u * 0.52f, cy + u * 0.19f, 0x30000000, u * 0.04f))
            }
            15 -> { // 两个果 + 小方块 + 梯形筐 + 筐沿 + 两道暗纹
                val cup = 0xFFC9A46B.toInt(); val berry = 0xFFC4563A.toInt(); val berryHi = 0xFF6FA84E.toInt()
                list.add(oval(cx - u * 0.34f, cy - u * 0.28f, u * 0.2f, u * 0.18f, berry))
                list.add(oval(cx + u * 0.02f, cy - u * 0.34f, u * 0.18f, u * 0.2f, berryHi))
                list.add(rect(cx + u * 0.22f, cy - u * 0.48f, u * 0.3f, u * 0.34f, 0xFFD8C39A.toInt(), u * 0.06f))
                list.add(poly(cup, cx - u * 0.8f, cy - u * 0.16f, cx + u * 0.8f, cy - u * 0.16f,
                    cx + u * 0.62f, cy + u * 0.68f, cx - u * 0.62f, cy + u * 0.68f))
                list.add(rect(cx - u * 0.86f, cy - u * 0.24f, u * 1.72f, u * 0.16f, 0xFFB08A50.toInt(), u * 0.07f))
                list.add(line(cx - u * 0.7f, cy + u * 0.1f, cx + u * 0.7f, cy + u * 0.1f, 0x50000000, u * 0.055f))
                list.add(line(cx - u * 0.62f, cy + u * 0.42f, cx + u * 0.62f, cy + u * 0.42f, 0x50000000, u * 0.055f))
            }
            16 -> { // 梯形盆 + 侧影 + 盆沿 + 茎 + 两片叶
                list.add(poly(0xFFE9D7A8.toInt(), cx - u * 0.6f, cy - u * 0.62f, cx + u * 0.6f, cy - u * 0.62f,
                    cx + u * 0.52f, cy + u * 0.74f, cx - u * 0.52f, cy + u * 0.74f))
                list.add(poly(mul(0xFFE9D7A8.toInt(), 0.86f), cx + u * 0.18f, cy - u * 0.62f, cx + u * 0.6f, cy - u * 0.62f,
                    cx + u * 0.52f, cy + u * 0.74f, cx + u * 0.1f, cy + u * 0.74f))
                list.add(rect(cx - u * 0.62f, cy - u * 0.64f, u * 1.24f, u * 0.2f, 0xFFC9A46B.toInt(), u * 0.03f))
                list.add(line(cx, cy + u * 0.16f, cx, cy - u * 0.24f, 0xFF4E8A3A.toInt(), u * 0.09f))
                list.add(oval(cx - u * 0.2f, cy - u * 0.26f, u * 0.19f, u * 0.1f, 0xFF6FBF4A.toInt()))
                list.add(oval(cx + u * 0.2f, cy - u * 0.36f, u * 0.19f, u * 0.1f, 0xFF6FBF4A.toInt()))
            }
            17 -> { // 上方叠放的小块 + 带三道横板的箱子
                list.add(rect(cx - u * 0.26f, cy - u * 0.78f, u * 0.52f, u * 0.62f, 0xFFCFE3E8.toInt(), u * 0.06f))
                list.add(rect(cx - u * 0.2f, cy - u * 0.48f, u * 0.4f, u * 0.3f, 0xFFC97B4A.toInt(), u * 0.03f))
                list.add(rect(cx - u * 0.3f, cy - u * 0.84f, u * 0.6f, u * 0.14f, 0xFF8B6B44.toInt(), u * 0.04f))
                list.add(rect(cx - u * 0.78f, cy - u * 0.22f, u * 1.56f, u * 1.02f, 0xFF8A6238.toInt(), u * 0.04f))
                for (i in 0 until 3) {
                    list.add(rect(cx - u * 0.78f, cy - u * 0.14f + i * u * 0.32f, u * 1.56f, u * 0.22f, 0xFFA87C4A.toInt(), u * 0.02f))
                }
            }
            18 -> { // 提手框 + 两个果 + 梯形篮 + 侧影 + 篮沿
                val cup = 0xFFB08A50.toInt()
                val cupShadow = mul(cup, 0.85f)

                list.add(Ink.Frame(cx - u * 0.48f, cy - u * 0.92f, u * 0.96f, u * 0.80f, 0xFF7E5E3A.toInt(), u * 0.10f, u * 0.40f))
                list.add(oval(cx - u * 0.26f, cy - u * 0.34f, u * 0.22f, u * 0.16f, 0xFFE8553F.toInt()))
                list.add(oval(cx + u * 0.22f, cy - u * 0.36f, u * 0.20f, u * 0.15f, 0xFF6FBF4A.toInt()))
                list.add(poly(cup, cx - u * 0.76f, cy - u * 0.20f, cx + u * 0.76f, cy - u * 0.20f,
                    cx + u * 0.62f, cy + u * 0.72f, cx - u * 0.62f, cy + u * 0.72f))
                list.add(poly(cupShadow, cx + u * 0.20f, cy - u * 0.20f, cx + u * 0.76f, cy - u * 0.20f,
                    cx + u * 0.62f, cy + u * 0.72f, cx + u * 0.16f, cy + u * 0.72f))
                list.add(rect(cx - u * 0.82f, cy - u * 0.28f, u * 1.64f, u * 0.16f, 0xFFC9A46B.toInt(), u * 0.07f))
            }
            19 -> { // 多层叶团 + 叶脉
                val vein = 0xFF7FBE55.toInt()
                list.add(oval(cx, cy + u * 0.3f, u * 0.9f, u * 0.54f, 0xFF3F7A2C.toInt()))
                list.add(oval(cx - u * 0.12f, cy + u * 0.22f, u * 0.72f, u * 0.46f, 0xFF5C9E3B.toInt()))
                list.add(oval(cx + u * 0.06f, cy + u * 0.1f, u * 0.54f, u * 0.42f, 0xFF8FC96A.toInt()))
                list.add(oval(cx, cy - u * 0.02f, u * 0.34f, u * 0.3f, 0xFFB7DF95.toInt()))
                list.add(line(cx, cy - u * 0.22f, cx, cy + u * 0.52f, vein, u * 0.07f))
                list.add(line(cx - u * 0.34f, cy + u * 0.14f, cx - u * 0.1f, cy + u * 0.34f, vein, u * 0.05f))
                list.add(line(cx + u * 0.34f, cy + u * 0.14f, cx + u * 0.1f, cy + u * 0.34f, vein, u * 0.05f))
            }
            20 -> { // 两片叶 + 茎 + 圆身 + 尖底 + 顶面 + 高光线
                val bulb = 0xFFF2EDDF.toInt()

                list.add(oval(cx - u * 0.32f, cy - u * 0.62f, u * 0.36f, u * 0.20f, 0xFF5C9E3B.toInt()))
                list.add(oval(cx + u * 0.30f, cy - u * 0.60f, u * 0.34f, u * 0.18f, 0xFF3F7A2C.toInt()))
                list.add(line(cx, cy - u * 0.46f, cx, cy - u * 0.26f, 0xFF4E8A34.toInt(), u * 0.08f))

                list.add(oval(cx, cy + u * 0.14f, u * 0.56f, u * 0.52f, bulb))
                list.add(poly(bulb, cx - u * 0.30f, cy + u * 0.42f, cx + u * 0.30f, cy + u * 0.42f, cx, cy + u * 0.92f))
                list.add(oval(cx, cy - u * 0.10f, u * 0.42f, u * 0.20f, 0xFFDCD2B8.toInt()))
                list.add(line(cx - u * 0.16f, cy + u * 0.16f, cx - u * 0.06f, cy + u * 0.46f, 0xFFCFC4A8.toInt(), u * 0.06f))
            }
            else -> { // 保底覆盖：按 name 分散成 15 套长相（3 种形状 × 5 种颜色）
                // Example: "ab" hashes to 9832. 9832 % 3 = 1 selects the eight-sided body, and
                // 9832 / 3 = 3277 with 3277 % 5 = 2 selects the third colour.
                val hsh = nameHash(c.name)
                val kind = hsh % 3
                val pal = when (hsh / 3 % 5) {
                    0 -> 0xFFE8553F.toInt()
                    1 -> 0xFFF2942E.toInt()
                    2 -> 0xFFF2C63C.toInt()
                    3 -> 0xFF8E6BC8.toInt()
                    else -> 0xFF6FBF4A.toInt()
                }
                // The shaded side uses 76% of the colour. The third shape brightens its middle
                // cluster by 1.12, with mul clamping each channel at 255.
                val palSh = mul(pal, 0.76f)
                when (kind) {
                    0 -> { // 圆果：果身 + 侧影 + 高光 + 果柄 + 叶
                        list.add(oval(cx, cy + u * 0.08f, u * 0.62f, u * 0.64f, pal))
                        list.add(oval(cx + u * 0.22f, cy + u * 0.26f, u * 0.40f, u * 0.42f, palSh))
                        list.add(oval(cx - u * 0.18f, cy - u * 0.16f, u * 0.20f, u * 0.15f, 0x66FFFFFF))
                        list.add(line(cx, cy - u * 0.52f, cx - u * 0.04f, cy - u * 0.86f, 0xFF6B4A24.toInt(), u * 0.10f)) // 果柄
                        list.add(oval(cx + u * 0.30f, cy - u * 0.94f, u * 0.26f, u * 0.13f, 0xFF5FBF4C.toInt())) // 叶
                    }
                    1 -> { // 八边果身 + 圆顶 + 侧影 + 高光 + 果柄
                        list.add(oval(cx, cy - u * 0.46f, u * 0.26f, u * 0.24f, pal))
                        list.add(poly(pal, cx + u * 0.16f, cy - u * 0.6f, cx + u * 0.44f, cy - u * 0.06f,
                            cx + u * 0.62f, cy + u * 0.34f, cx + u * 0.42f, cy + u * 0.7f,
                            cx - u * 0.42f, cy + u * 0.7f, cx - u * 0.62f, cy + u * 0.34f,
                            cx - u * 0.44f, cy - u * 0.06f, cx - u * 0.16f, cy - u * 0.6f))
                        list.add(poly(palSh, cx + u * 0.2f, cy - u * 0.1f, cx + u * 0.66f, cy + u * 0.36f,
                            cx + u * 0.4f, cy + u * 0.74f, cx + u * 0.08f, cy + u * 0.7f))
                        list.add(oval(cx - u * 0.26f, cy + u * 0.14f, u * 0.14f, u * 0.22f, 0x55FFFFFF))
                        list.add(line(cx, cy - u * 0.7f, cx, cy - u * 0.98f, 0xFF6B4A24.toInt(), u * 0.09f))
                    }
                    else -> { // 茎 + 三团果 + 侧影 + 高光
                        list.add(line(cx, cy - u * 0.3f, cx, cy - u * 0.92f, 0xFF6B4A24.toInt(), u * 0.09f))
                        list.add(oval(cx - u * 0.34f, cy + u * 0.26f, u * 0.34f, u * 0.34f, pal))
                        list.add(oval(cx + u * 0.34f, cy + u * 0.24f, u * 0.32f, u * 0.32f, pal))
                        list.add(oval(cx, cy + u * 0.02f, u * 0.36f, u * 0.36f, mul(pal, 1.12f)))
                        list.add(oval(cx + u * 0.12f, cy + u * 0.14f, u * 0.18f, u * 0.16f, palSh))
                        list.add(oval(cx - u * 0.48f, cy + u * 0.14f, u * 0.10f, u * 0.08f, 0x55FFFFFF))
                    }
                }
            }
        }
        // Ready goods get a single gold dot rather than the two-ring badge used on soil and animal
        // tiles.
        if (c.ready) list.add(oval(x + s * 0.86f, y + s * 0.08f, s * 0.05f, s * 0.05f, TaoyuanSkin.GOLD))
    }



    // 按菜名里的关键字挑选菜的画法
    private fun drawDish(o: MutableList<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long) {
        // Draws a dark tile with a wooden board in its lower part, then a dish chosen by keywords
        // in the name. A cover is laid over the whole dish when it cannot be made.
        o += rect(x, y, s, s, 0xFF1F1912.toInt(), s * 0.10f)
        val pad = s * 0.08f
        val by = y + s * 0.40f
        o += rect(x + pad, by, s * 0.84f, s * 0.50f, TaoyuanSkin.WOOD_DARK, s * 0.05f)
        val cx = x + s * 0.5f; val cyc = y + s * 0.6f
        // h / 5 % 6 picks one of six accent colours, and shade is 78% of it. The keyword branches
        // are tried in order, so a name containing both 汤 and 鱼 gets the bowl.
        val h = nameHash(c.name)
        val color = when (h / 5 % 6) {
            0 -> 0xFF6FA84E.toInt(); 1 -> 0xFFE0743A.toInt(); 2 -> 0xFFD8483C.toInt()
            3 -> 0xFFE0B44A.toInt(); 4 -> 0xFFB98A5E.toInt(); else -> 0xFFE8DCC0.toInt()
        }
        val shade = mul(color, 0.78f)
        val n = c.name

        when {
            "汤" in n || "粥" in n || "羹" in n || "糊" in n -> {
                // 碗
                val rim = cyc - s * 0.09f
                val half = s * 0.3f
                val foot = 0.21f * s
                val bottom = 0.23f * s + cyc
                // The bowl narrows from 0.6s at the rim to 0.42s at the base. A right-side shade,
                // a foot, and the rim oval with soup and garnish are layered over it.
                o += poly(0xFFF0E8DA.toInt(), cx - half, rim, cx + half, rim, cx + foot, bottom, cx - foot, bottom)
                o += poly(0xFFDDD3C0.toInt(), cx + s * 0.09f, rim, cx + half, rim, cx + foot, bottom, cx + s * 0.06f, bottom)
                o += rect(cx - s * 0.10f, s * 0.22f + cyc, 0.2f * s, s * 0.05f, 0xFFCFC4B0.toInt(), s * 0.02f)
                o += oval(cx, rim, half, s * 0.085f, 0xFFFBF6EC.toInt())
                o += oval(cx, rim, 0.25f * s, 0.062f * s, mul(color, 0.92f))
                o += oval(cx - s * 0.07f, rim, s * 0.06f, s * 0.026f, mul(color, 1.28f))
                o += oval(cx + s * 0.07f, rim - s * 0.01f, s * 0.05f, s * 0.022f, 0xFF5F9E44.toInt())
                steam(o, x, y, s, tMs, 0.34f)
            }
            "鱼" in n || "虾" in n || "蟹" in n -> {
                // 盘
                o += oval(cx, cyc + s * 0.09f, s * 0.38f, s * 0.125f, 0xFFE8E2D4.toInt())
                o += oval(cx, cyc + s * 0.06f, s * 0.32f, s * 0.10f, 0xFFFBF6EC.toInt())
                // The plate holds a whole fish unless the name contains 虾 or 蟹, which share the
                // red shellfish drawing.
                if ("虾" !in n && "蟹" !in n) {
                    // 鱼
                    val bodyX = cx - s * 0.04f
                    o += oval(bodyX, cyc, s * 0.26f, s * 0.095f, 0xFFC4D3D6.toInt())
                    o += oval(bodyX, cyc - s * 0.02f, s * 0.24f, s * 0.075f, 0xFFDCE7E8.toInt())
                    val tailX = cx + 0.33f * s
                    o += poly(0xFFA8BCC0.toInt(), cx + 0.18f * s, cyc, tailX, cyc - s * 0.10f, tailX, cyc + s * 0.10f)
                    val finX = cx - s * 0.06f
                    o += poly(0xFFA8BCC0.toInt(), finX, cyc - s * 0.075f, cx + s * 0.01f, cyc - 0.16f * s, cx + s * 0.09f, cyc - s * 0.06f)
                    val eye = 0.028f * s
                    o += oval(cx - s * 0.24f, cyc - 0.015f * s, eye, eye, 0xFF2A2118.toInt())
                    val top = cyc - s * 0.07f
                    val bottom = cyc + s * 0.05f
                    o += line(cx - s * 0.13f, top, cx - s * 0.10f, bottom, 0x55000000, s * 0.012f, 0)
                    o += line(cx - s * 0.01f, top, cx + s * 0.02f, bottom, 0x55000000, s * 0.012f, 0)
                    o += line(finX, cyc - s * 0.09f, cx + s * 0.06f, cyc - s * 0.11f, 0xFF5F9E44.toInt(), s * 0.014f)
                    o += oval(cx + s * 0.10f, top, s * 0.026f, s * 0.014f, 0xFFD8483C.toInt())
                } else {
                    // 虾/蟹
                    val bodyX = cx - s * 0.02f
                    val bodyY = cyc - s * 0.01f
                    o += oval(bodyX, bodyY, s * 0.18f, s * 0.10f, 0xFFE8553F.toInt())
                    o += oval(bodyX, bodyY, s * 0.13f, s * 0.065f, 0xFFF2803C.toInt())
                    val clawX = cx + 0.14f * s
                    o += poly(0xFFD8483C.toInt(), clawX, cyc - s * 0.06f, cx + s * 0.26f, cyc - 0.14f * s, cx + s * 0.24f, s * 0.01f + cyc)
                    o += poly(0xFFD8483C.toInt(), clawX, s * 0.04f + cyc, cx + 0.27f * s, cyc + s * 0.12f, cx + s * 0.22f, s * 0.02f + cyc)
                    o += line(cx - 0.14f * s, cyc - s * 0.05f, cx - s * 0.24f, cyc - s * 0.12f, 0xFFB03A2E.toInt(), s * 0.014f)
                }
            }
            "糕" in n || "饼" in n || "酥" in n || "团" in n || "包" in n || "馍" in n || "卷" in n || "塔" in n -> {
                // 糕点
                val f = h % 3
                // h % 3 picks one of three pastry shapes, independently of the colour slice h / 5
                // % 6.
                when (f) {
                    0 -> {
                        for (j in 0..2) {
                            o += rect(cx - s * 0.22f, j * s * 0.10f + (cyc - 0.14f * s), 0.44f * s, 0.095f * s,
                                if (j == 1) mul(color, 0.85f) else 0xFFF0DCAE.toInt(), s * 0.02f)
                        }
                        val gloss = cyc - s * 0.12f
                        o += oval(cx - s * 0.10f, gloss, s * 0.04f, s * 0.022f, 0x99FFFFFF.toInt())
                        o += oval(cx + s * 0.06f, gloss, s * 0.03f, s * 0.018f, 0x88FFFFFF.toInt())
                    }
                    1 -> {
                        o += oval(cx, cyc + s * 0.04f, s * 0.26f, s * 0.13f, mul(color, 0.92f))
                        o += oval(cx, cyc, s * 0.25f, s * 0.115f, 0xFFE6B96A.toInt())
                        for (j in -1..1) {
                            val lx = cx + j * s * 0.11f
                            o += line(lx - s * 0.03f, cyc - s * 0.06f, lx + s * 0.03f, cyc + s * 0.05f, 0xFFB07A38.toInt(), s * 0.014f, 0)
                        }
                        o += oval(cx - s * 0.10f, cyc - s * 0.05f, s * 0.018f, s * 0.010f, 0xFFFBF6EC.toInt())
                        o += oval(cx + s * 0.04f, cyc + s * 0.03f, s * 0.016f, s * 0.009f, 0xFFFBF6EC.toInt())
                    }
                    else -> {
                        o += oval(cx - s * 0.16f, cyc + s * 0.03f, s * 0.13f, s * 0.11f, 0xFF5F9E44.toInt())
                        o += oval(cx + s * 0.15f, cyc + s * 0.04f, s * 0.12f, s * 0.10f, 0xFF5F9E44.toInt())
                        val top = cyc - s * 0.02f
                        o += oval(cx, top, 0.14f * s, s * 0.12f, 0xFF74B356.toInt())
                        o += oval(cx, cyc - s * 0.06f, s * 0.035f, s * 0.028f, 0xFFD8483C.toInt())
                        o += oval(cx - 0.17f * s, top, s * 0.032f, s * 0.026f, 0xFFD8483C.toInt())
                    }
                }
            }
            "茶" in n || "酒" in n || "汁" in n || "露" in n || "蜜" in n -> {
                // 杯
                o += oval(cx, cyc + s * 0.15f, s * 0.24f, s * 0.06f, 0xFFE8E2D4.toInt())
                o += Ink.Frame(cx + s * 0.09f, cyc - s * 0.06f, s * 0.16f, s * 0.15f, 0xFFF0E8DA.toInt(), s * 0.026f, s * 0.075f)
                val rim = cyc - s * 0.13f
                val base = cyc + s * 0.13f
                o += poly(0xFFF3ECDF.toInt(), cx - s * 0.16f, rim, cx + s * 0.16f, rim,
                    cx + s * 0.12f, base, cx - s * 0.12f, base)
                o += poly(0xFFDDD3C0.toInt(), cx + s * 0.06f, rim, cx + s * 0.16f, rim,
                    cx + s * 0.12f, base, s * 0.02f + cx, base)
                o += oval(cx, rim, s * 0.16f, s * 0.05f, 0xFFFBF6EC.toInt())
                // Tea gets a fixed brown and steam. Other drinks take 90% of the name colour and
                // have no steam.
                val tea = if ("茶" in n) 0xFFB07A38.toInt() else mul(color, 0.9f)
                o += oval(cx, rim, s * 0.13f, s * 0.038f, tea)
                if ("茶" in n) steam(o, x, y, s, tMs, 0.40f)
            }
            "火锅" in n || "锅" in n || "煲" in n || "炖" in n -> {
                // 热气锅
                val legY = cyc + s * 0.30f
                o += poly(0xFFE8553F.toInt(), cx - s * 0.22f, legY, cx - s * 0.13f, 0.18f * s + cyc,
                    cx - s * 0.04f, legY)
                o += poly(0xFFF2A03C.toInt(), cx + s * 0.02f, legY, cx + s * 0.12f, cyc + 0.17f * s,
                    cx + s * 0.22f, legY)
                val handleY = cyc + s * 0.03f
                o += rect(cx - s * 0.40f, handleY, s * 0.10f, s * 0.07f, 0xFF33312E.toInt(), s * 0.02f)
                o += rect(cx + s * 0.30f, handleY, s * 0.10f, s * 0.07f, 0xFF33312E.toInt(), s * 0.02f)
                val potX = cx - 0.29f * s
                val potY = cyc - s * 0.09f
                o += rect(potX, potY, s * 0.58f, s * 0.34f, 0xFF43413E.toInt(), s * 0.11f)
                o += rect(potX, potY, s * 0.58f, s * 0.09f, 0xFF5E5B56.toInt(), s * 0.045f)
                o += oval(cx, potY, s * 0.24f, s * 0.07f, 0xFF8A3A2C.toInt())
                o += oval(cx - s * 0.09f, cyc - s * 0.10f, s * 0.05f, s * 0.022f, 0xFFE8553F.toInt())
                o += oval(cx + s * 0.10f, cyc - s * 0.07f, s * 0.04f, s * 0.018f, 0xFFE8553F.toInt())
                o += oval(cx + s * 0.01f, cyc - s * 0.12f, s * 0.03f, s * 0.014f, 0xFF5F9E44.toInt())
                steam(o, x, y, s, tMs, 0.30f)
            }
            "饭" in n || "便当" in n || "盒" in n -> {
                // 便当盒分栏
                o += rect(cx - s * 0.31f, cyc - s * 0.15f, s * 0.62f, s * 0.39f, 0xFF5A3E22.toInt(), s * 0.05f)
                o += rect(cx - s * 0.27f, cyc - s * 0.11f, s * 0.54f, s * 0.31f, 0xFF8A6A42.toInt(), s * 0.03f)
                val top = cyc - s * 0.09f
                o += rect(cx - s * 0.25f, top, s * 0.25f, s * 0.27f, 0xFFFBF6EC.toInt(), s * 0.03f)
                o += oval(cx - 0.16f * s, cyc - s * 0.02f, s * 0.06f, s * 0.05f, 0xFFEDE4D2.toInt())
                o += oval(cx - s * 0.06f, cyc + s * 0.06f, s * 0.05f, s * 0.04f, 0xFFEDE4D2.toInt())
                val sideX = cx + s * 0.02f
                o += rect(sideX, top, s * 0.23f, s * 0.12f, color, s * 0.02f)
                o += rect(sideX, cyc + s * 0.05f, s * 0.23f, s * 0.12f, shade, s * 0.02f)
                o += oval(cx + s * 0.13f, cyc + s * 0.11f, s * 0.035f, s * 0.022f, 0xFFF2C63C.toInt())
            }
            "烤" in n || "串" in n || "熏" in n || "炙" in n -> {
                // 竹签肉串
                val sx = cx - s * 0.24f
                val sy = cyc + s * 0.24f
                o += line(sx, sy, cx + s * 0.24f, cyc - s * 0.26f, 0xFFC9A46B.toInt(), s * 0.02f, 1)
                for (k in 0..2) {
                    // t = 0.22, 0.50 and 0.78 place three pieces along the skewer, which rises
                    // 0.5s over 0.48s to the right. Subtracting 0.085s and 0.075s, half of each
                    // piece's size, centres the pieces on the line.
                    val t = k * 0.28f + 0.22f
                    val tx = 0.48f * s * t + sx - 0.085f * s
                    val ty = sy - s * 0.5f * t - 0.075f * s
                    o += rect(tx, ty, s * 0.17f, s * 0.15f,
                        if (k == 1) 0xFFB4713C.toInt() else color, s * 0.05f)
                    o += rect(tx, ty, s * 0.17f, s * 0.045f, 0x33FFFFFF, s * 0.02f)
                }
            }
            "蛋" in n -> {
                // 煎蛋
                o += oval(cx - s * 0.02f, cyc + s * 0.02f, 0.3f * s, 0.19f * s, 0xFFFBF6EC.toInt())
                o += oval(cx + s * 0.11f, cyc + s * 0.09f, s * 0.15f, s * 0.11f, 0xFFDDD3C0.toInt())
                o += oval(cx - s * 0.04f, cyc - s * 0.02f, s * 0.10f, s * 0.085f, 0xFFF2C63C.toInt())
                o += oval(cx - s * 0.07f, cyc - s * 0.05f, s * 0.04f, s * 0.03f, 0x77FFFFFF)
            }
            else -> {
                // 默认主菜
                o += oval(cx, cyc + s * 0.06f, s * 0.34f, s * 0.13f, 0xFFE8E2D4.toInt())
                o += oval(cx, cyc + s * 0.02f, s * 0.26f, s * 0.10f, 0xFFFBF6EC.toInt())
                o += oval(cx - s * 0.06f, cyc - s * 0.02f, s * 0.13f, s * 0.075f, color)
                o += oval(cx + pad, cyc - s * 0.04f, s * 0.10f, s * 0.065f, shade)
                o += oval(cx + s * 0.01f, cyc - s * 0.07f, s * 0.045f, s * 0.030f, 0xFFF2D24A.toInt())
                o += oval(cx - 0.14f * s, cyc - s * 0.05f, s * 0.035f, s * 0.024f, 0xFFD8483C.toInt())
                steam(o, x, y, s, tMs, 0.36f)
            }
        }
        // 未就绪时盖一层暗罩
        if (!c.ready) {
            // Dishes with ready false get a translucent dark cover over almost the whole tile. It
            // is drawn last so it dims the food as well.
            o += rect(x + s * 0.06f, y + s * 0.06f, s * 0.88f, s * 0.88f, 0x77000000, s * 0.09f)
        }
    }

    /**
     * Two wisps rise by up to 6% of s over an 8-second cycle, then jump back to the start. baseY
     * is where they start, as a fraction of s below the tile top.
     */
    private fun steam(o: MutableList<Ink>, x: Float, y: Float, s: Float, tMs: Long, baseY: Float) {
        val rise = s * 0.06f * ((tMs % 8000) / 8000f)
        o += line(x + s * 0.42f, y + s * baseY - rise, x + s * 0.45f, y + s * (baseY - 0.10f) - rise, 0x55FFFFFF, s * 0.016f)
        o += line(x + s * 0.58f, y + s * (baseY - 0.02f) - rise, x + s * 0.55f, y + s * (baseY - 0.12f) - rise, 0x44FFFFFF, s * 0.014f)
    }


    /**
     * Chooses a machine drawing from keywords in the product name, and the first match wins. The
     * negative integer literals are colours: ARGB values with a high alpha byte come out negative
     * as a signed Int.
     */
    private fun drawMachine(o: MutableList<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long) {
        val pad = s * 0.1f
        o.add(rect(x, y, s, s, -15067374, pad))
        val trayOff = s * 0.72f
        val trayY = y + trayOff
        val trayW = s * 0.84f
        val trayH = s * 0.14f
        o.add(rect(x + 0.08f * s, trayY, trayW, trayH, -13751774, s * 0.04f))
        val name = c.name
        val half = s * 0.5f
        val cx = x + half
        // 按产物名称选择机器的画法
        when {
            // A barrel with two hoops and a spout. The drip at the spout takes one colour for
            // names with 酒 and gold otherwise.
            name.contains("酒") || name.contains("油") -> {
                val barrelOff = s * 0.26f
                val barrelY = y + barrelOff
                val barrelX = x + barrelOff
                val barrelW = 0.48f * s
                val barrelH = 0.46f * s
                o.add(rect(barrelX, barrelY, barrelW, barrelH, TaoyuanSkin.WOOD, pad))
                val hoopOff = s * 0.12f
                val hoopH = s * 0.05f
                o.add(rect(barrelX, barrelY + hoopOff, barrelW, hoopH, -10858424))
                o.add(rect(barrelX, barrelY + s * 0.3f, barrelW, hoopH, -10858424))
                o.add(oval(cx, barrelY, s * 0.24f, s * 0.055f, TaoyuanSkin.WOOD_DARK))
                val stone = TaoyuanSkin.STONE
                val spoutH = s * 0.03f
                o.add(rect(x + 0.7f * s, y + half, hoopOff, spoutH, stone))
                o.add(oval(x + 0.78f * s, y + s * 0.6f, spoutH, s * 0.038f,
                    if (name.contains("酒")) -1517400 else TaoyuanSkin.GOLD))
            }
            // 蛋黄 is excluded, so a product such as 蛋黄酱 skips the pot and reaches the egg branch
            // further down.
            name.contains("酱") && !name.contains("蛋黄") -> {
                val potY = y + 0.52f * s
                val potRx = s * 0.27f
                val potRy = s * 0.26f
                o.add(oval(cx, potY, potRx, potRy, -8758726))
                val potLeft = cx - potRx
                val rimW = s * 0.54f
                o.add(rect(potLeft, y + s * 0.34f, rimW, s * 0.07f, -7443384, s * 0.02f))
                val bandH = s * 0.035f
                o.add(rect(potLeft, potY, rimW, bandH, -11913696))
                val lidRy = s * 0.045f
                o.add(oval(cx, y + 0.36f * s, s * 0.2f, lidRy, -9749986))
                val ladleX = x + 0.78f * s
                val ladleY = y + 0.7f * s
                o.add(oval(ladleX, ladleY, s * 0.13f, lidRy, TaoyuanSkin.WOOD))
                o.add(rect(x + 0.65f * s, ladleY, potRy, bandH, TaoyuanSkin.WOOD_DARK, 0.015f * s))
                o.add(oval(ladleX, y + 0.695f * s, lidRy, s * 0.018f, TaoyuanSkin.WOOD_DARK))
            }
            name.contains("蜂") -> {
                for (i in 0 until 3) {
                    o.add(rect(cx - s * 0.24f, y + s * 0.34f + i * s * 0.11f, 0.48f * s, 0.095f * s,
                        if (i % 2 == 0) -3565010 else -2578372, s * 0.02f))
                }
                val roofHalf = 0.28f * s
                val hiveTop = s * 0.34f
                val roofBaseY = y + hiveTop
                val roofTopHalf = 0.18f * s
                val roofTopY = y + 0.22f * s
                o.add(poly(-7445964, cx - roofHalf, roofBaseY, cx - roofTopHalf, roofTopY,
                    cx + roofTopHalf, roofTopY, cx + roofHalf, roofBaseY))
                val holeRy = s * 0.026f
                o.add(oval(cx, y + 0.62f * s, s * 0.045f, holeRy, -12965354))
                // Two bees sway in opposite directions by up to 4% of s, following sin(tMs / 700).
                val sway = sin(tMs / 700.0f) * s * 0.04f
                val beeX = cx - hiveTop + sway
                val beeRy = s * 0.02f
                o.add(oval(beeX, y + s * 0.2f, holeRy, beeRy, TaoyuanSkin.INK))
                o.add(oval(cx + 0.32f * s - sway, y + s * 0.26f, s * 0.022f, s * 0.017f, TaoyuanSkin.INK))
                o.add(oval(beeX, y + 0.185f * s, beeRy, s * 0.01f, -1996488705))
            }
            name.contains("蛋黄") || name.contains("蛋") -> {
                val eggOff = s * 0.28f
                val boxSize = s * 0.4f
                o.add(rect(cx - s * 0.2f, y + eggOff, boxSize, boxSize, -1186088, s * 0.07f))
                val capHalf = s * 0.13f
                o.add(rect(cx - capHalf, y + 0.21f * s, s * 0.26f, s * 0.09f, -2700104, s * 0.03f))
                o.add(rect(cx - 0.16f * s, y + boxSize, s * 0.32f, trayH, -2344, s * 0.02f))
                val eggX = cx + eggOff
                o.add(oval(eggX, y + 0.66f * s, s * 0.11f, capHalf, -1812))
                val yolkR = s * 0.055f
                o.add(oval(eggX, y + 0.68f * s, yolkR, yolkR, TaoyuanSkin.GOLD))
            }
            name.contains("种子") -> {
                val stone = TaoyuanSkin.STONE
                val hopperHalf = s * 0.3f
                val hopperLeft = cx - hopperHalf
                val hopperTop = s * 0.24f
                val hopperY = y + hopperTop
                val spoutHalf = 0.09f * s
                val spoutY = y + 0.52f * s
                o.add(poly(stone, hopperLeft, hopperY, cx + hopperHalf, hopperY, cx + spoutHalf, spoutY,
                    cx - spoutHalf, spoutY))
                val rimW = s * 0.6f
                val stoneDark = TaoyuanSkin.STONE_DARK
                val smallR = s * 0.02f
                o.add(rect(hopperLeft, y + 0.22f * s, rimW, s * 0.055f, stoneDark, smallR))
                o.add(rect(cx - s * 0.07f, spoutY, trayH, pad, TaoyuanSkin.STONE_DARK))
                o.add(rect(cx - s * 0.2f, y + rimW, s * 0.4f, s * 0.26f, -3562389, s * 0.05f))
                o.add(rect(cx - 0.12f * s, y + 0.58f * s, hopperTop, s * 0.06f, -5733554, smallR))
                for (i in -1 until 2) {
                    o.add(oval(cx + i * s * 0.1f, y + 0.73f * s, s * 0.022f, s * 0.03f, -9745886))
                }
            }
            name.contains("结晶") || name.contains("复制") -> {
                o.add(rect(cx - s * 0.26f, y + 0.7f * s, s * 0.52f, pad, TaoyuanSkin.STONE_DARK, s * 0.03f))
                val tipOff = s * 0.2f
                val tipY = y + tipOff
                val sideHalf = 0.16f * s
                val rightX = cx + sideHalf
                val midY = y + half
                o.add(poly(-10831656, cx, tipY, rightX, midY, cx + pad, trayY, cx - pad, trayY, cx - sideHalf, midY))
                o.add(poly(-6298382, cx, tipY, rightX, midY, cx, y + 0.58f * s))
                val leftShardY = y + 0.64f * s
                o.add(poly(-12677208, cx - s * 0.3f, y + 0.44f * s, cx - tipOff, leftShardY, cx - 0.36f * s, leftShardY))
                val rightShardY = y + 0.66f * s
                o.add(poly(-12677208, cx + 0.32f * s, midY, cx + 0.22f * s, rightShardY, cx + 0.38f * s, rightShardY))
            }
            name.contains("烟") -> {
                val houseHalf = s * 0.28f
                val houseLeft = cx - houseHalf
                o.add(rect(houseLeft, y + 0.42f * s, s * 0.56f, s * 0.4f, -7448002, s * 0.05f))
                for (i in 0 until 3) {
                    val slatY = y + 0.54f * s + i * s * 0.1f
                    o.add(line(houseLeft, slatY, cx + houseHalf, slatY, 1073741824, s * 0.012f, 0))
                }
                o.add(rect(cx - s * 0.07f, y + s * 0.34f, trayH, pad, -9550802))
                o.add(rect(cx - s * 0.13f, y + s * 0.6f, s * 0.26f, trayH, -14017002, s * 0.03f))
                // Smoke puffs drift with sin(tMs / 900). Each higher puff (larger k) drifts
                // further and is drawn larger.
                val drift = sin(tMs / 900.0f) * s * 0.025f
                for (k in 0 until 3) {
                    val puff = k.toFloat()
                    o.add(oval(cx + (k + 1) * drift * 0.4f, y + houseHalf - puff * s * 0.07f,
                        (puff * 0.02f + 0.055f) * s, s * (puff * 0.016f + 0.04f), 1441656301))
                }
            }
            name.contains("脱水") || name.contains("干") -> {
                val rackHalf = s * 0.3f
                val rackY = y + 0.36f * s
                val rackH = s * 0.34f
                o.add(rect(cx - rackHalf, rackY, s * 0.6f, rackH, -4669754, pad))
                val postW = s * 0.05f
                o.add(rect(cx - 0.18f * s, rackY, postW, rackH, -7432542))
                o.add(rect(cx + s * 0.13f, rackY, postW, rackH, -7432542))
                o.add(oval(cx, rackY, rackHalf, s * 0.06f, -2564378))
                o.add(oval(cx + s * 0.26f, y + 0.74f * s, s * 0.035f, s * 0.045f, TaoyuanSkin.ACCENT_WATER))
            }
            else -> {
                o.add(rect(x + trayH, y + s * 0.24f, trayOff, s * 0.62f, TaoyuanSkin.WOOD, 0.06f * s))
                val beamH = s * 0.2f
                o.add(rect(x + beamH, y + s * 0.34f, s * 0.6f, beamH, TaoyuanSkin.WOOD_DARK, s * 0.03f))
                val wheelR = s * 0.13f
                // 就绪时齿轮转动
                val spin = if (c.ready) tMs / 1000.0f * 1.6f else 0.0f
                // Six teeth at steps of 1.0472 rad, which together make a full turn, sit 1.3 wheel
                // radii from the wheel centre on the tray line. When ready, spin turns them by 1.6
                // rad per second. The wheel and hub are drawn afterwards, so they cover the
                // teeth's inner parts.
                for (i in 0 until 6) {
                    val angle = i * 1.0472f + spin
                    val toothX = cx + cosD(angle) * wheelR * 1.3f
                    val toothHalf = 0.028f * s
                    val toothY = trayY + sinD(angle) * wheelR * 1.3f - toothHalf
                    val toothSize = 0.056f * s
                    o.add(rect(toothX - toothHalf, toothY, toothSize, toothSize, TaoyuanSkin.STONE_DARK, s * 0.012f))
                }
                o.add(oval(cx, trayY, wheelR, wheelR, TaoyuanSkin.STONE))
                val hubR = wheelR * 0.42f
                o.add(oval(cx, trayY, hubR, hubR, TaoyuanSkin.WOOD_DARK))
            }
        }
        // The ready dot reuses trayW and trayH as offsets, which places it 84% across and 14% down
        // the tile.
        if (c.ready) {
            val dotR = s * 0.045f
            o.add(oval(x + trayW, y + trayH, dotR, dotR, TaoyuanSkin.ACCENT_READY))
        }
    }

    /**
     * Always draws the same picture: a wooden stand, a body with a tail and an eye resting on it,
     * and a faint glint line near the top-left.
     */
    private fun drawRelic(o: MutableList<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long) {
        val pad = s * 0.1f
        o.add(rect(x, y, s, s, -15263202, pad))
        val woodDark = TaoyuanSkin.WOOD_DARK
        val standTop = y + 0.62f * s
        val standBottom = y + 0.88f * s
        val inset = 0.16f * s
        val standLeft = x + inset
        o.add(poly(woodDark, x + 0.28f * s, standTop, x + 0.72f * s, standTop, x + 0.84f * s, standBottom,
            standLeft, standBottom))
        val wood = TaoyuanSkin.WOOD
        val thin = 0.02f * s
        o.add(rect(standLeft, y + 0.86f * s, 0.68f * s, 0.06f * s, wood, thin))
        val bodyX = x + 0.48f * s
        val bodyY = y + 0.46f * s
        o.add(oval(bodyX, bodyY, s * 0.2f, s * 0.11f, -9455400))
        val tailX = 0.3f * s + bodyX
        o.add(poly(-11625536, bodyX + inset, bodyY, tailX, bodyY - pad, tailX, bodyY + pad))
        o.add(oval(bodyX - pad, bodyY - thin, thin, thin, TaoyuanSkin.INK))
        val glint = 0.24f * s
        o.add(line(x + glint, y + glint, x + 0.4f * s, y + 0.14f * s, 872415231, thin))
    }

    /**
     * ready (an open stall) picks the roof and window colours. Closed stalls also get a diagonal
     * bar drawn across the door.
     */
    private fun drawShop(o: MutableList<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long) {
        val grassNear = TaoyuanSkin.GRASS_NEAR
        val pad = s * 0.1f
        o.add(rect(x, y, s, s, grassNear, pad))
        val groundH = s * 0.24f
        o.add(rect(x, y + 0.76f * s, s, groundH, TaoyuanSkin.GRASS_DARK, pad))
        val wallH = s * 0.4f
        val thin = s * 0.03f
        o.add(rect(x + 0.18f * s, y + wallH, s * 0.64f, wallH, -1055800, thin))
        val roof = if (c.ready) TaoyuanSkin.ROOF else TaoyuanSkin.STONE_DARK
        val eaveLeft = x + pad
        val eaveY = y + 0.44f * s
        val peakX = x + 0.5f * s
        val doorW = s * 0.16f
        // peakY reuses doorW, so the roof peak sits 16% of s below the tile top.
        val peakY = y + doorW
        val eaveRight = x + 0.9f * s
        o.add(poly(roof, eaveLeft, eaveY, peakX, peakY, eaveRight, eaveY))
        val doorY = y + 0.58f * s
        o.add(rect(x + 0.42f * s, doorY, doorW, s * 0.22f, TaoyuanSkin.WOOD_DARK, s * 0.02f))
        val lamp = if (c.ready) TaoyuanSkin.GOLD else -9739433
        val windowY = y + 0.56f * s
        val windowW = s * 0.13f
        val windowH = s * 0.11f
        val windowR = s * 0.015f
        // The left window's x offset reuses groundH (0.24s), and the right window sits at 0.63s.
        o.add(rect(x + groundH, windowY, windowW, windowH, lamp, windowR))
        o.add(rect(x + 0.63f * s, windowY, windowW, windowH, lamp, windowR))
        if (!c.ready) {
            o.add(line(x + wallH, y + 0.8f * s, x + 0.6f * s, doorY, TaoyuanSkin.STONE, thin))
        }
    }


    // Draws a villager whose robe, skin, hair colour and hairstyle are derived from the cell's name.
    private fun drawPerson(o: MutableList<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long) {
        o.add(rect(x, y, s, s, -14935520, s * 0.1f))
        // Separate slices of one hash choose the robe (hash % 5), skin (/7 % 3), hair colour (/11
        // % 4) and hairstyle (/13 % 3). The hash is non-negative, so every index is in range. For
        // "ab" (9832) this gives robe 2, skin 1404 % 3 = 0, hair 893 % 4 = 1 and style 756 % 3 =
        // 0.
        val hash = nameHash(c.name)
        val robe = when (hash % 5) {
            0 -> -11899254
            1 -> -6665658
            2 -> -10520008
            3 -> -9811318
            else -> -12948902
        }
        val skin = when (hash / 7 % 3) {
            0 -> -863314
            1 -> -1653086
            else -> -2576246
        }
        val hair = intArrayOf(-12965346, -9746650, -14013910, -7697782)[hash / 11 % 4]
        val cx = x + 0.5f * s
        // The robe oval reaches 0.92s + 0.26s, past the tile's bottom edge. Collar, neck, face,
        // hair and eyes are layered over it in that order.
        o.add(oval(cx, y + 0.92f * s, 0.3f * s, 0.26f * s, robe))
        val collarY = y + 0.72f * s
        o.add(poly(mul(robe, 1.35f), x + s * 0.42f, collarY, x + s * 0.58f, collarY, cx, y + s * 0.88f))
        o.add(rect(x + 0.45f * s, y + s * 0.6f, s * 0.1f, s * 0.14f, mul(skin, 0.88f)))
        o.add(oval(cx, y + 0.46f * s, s * 0.2f, s * 0.22f, skin))
        when (hash / 13 % 3) {
            0 -> {
                o.add(oval(cx, y + s * 0.32f, s * 0.21f, s * 0.13f, hair))
                o.add(rect(x + 0.29f * s, y + 0.3f * s, s * 0.42f, s * 0.09f, hair, 0.05f * s))
            }
            1 -> {
                val braidY = y + 0.26f * s
                val braidW = s * 0.13f
                val braidH = s * 0.44f
                val braidR = s * 0.06f
                o.add(rect(x + 0.27f * s, braidY, braidW, braidH, hair, braidR))
                o.add(rect(x + s * 0.6f, braidY, braidW, braidH, hair, braidR))
                o.add(oval(cx, y + s * 0.31f, s * 0.22f, s * 0.14f, hair))
            }
            else -> {
                o.add(oval(cx, y + 0.18f * s, s * 0.09f, s * 0.08f, hair))
                o.add(oval(cx, y + s * 0.32f, s * 0.21f, s * 0.13f, hair))
                o.add(rect(x + s * 0.31f, y + 0.28f * s, s * 0.38f, s * 0.05f, TaoyuanSkin.GOLD, s * 0.02f))
            }
        }
        val eyeY = y + 0.51f * s
        val eyeRx = s * 0.022f
        val eyeRy = s * 0.026f
        o.add(oval(x + 0.43f * s, eyeY, eyeRx, eyeRy, TaoyuanSkin.INK))
        o.add(oval(x + 0.57f * s, eyeY, eyeRx, eyeRy, TaoyuanSkin.INK))
        val cheekY = y + s * 0.58f
        val cheekRy = 0.018f * s
        o.add(oval(x + 0.36f * s, cheekY, eyeRy, cheekRy, 1442082975))
        o.add(oval(x + 0.64f * s, cheekY, eyeRy, cheekRy, 1442082975))
    }

    // Draws a pond with animated ripples; the cell's icon selects what is drawn on the water.
    private fun drawPond(o: MutableList<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long) {
        val grass = TaoyuanSkin.GRASS_NEAR
        o.add(rect(x, y, s, s, grass, s * 0.1f))
        val poolX = x + 0.05f * s
        val poolY = y + s * 0.16f
        o.add(rect(poolX, poolY, s * 0.9f, s * 0.74f, TaoyuanSkin.WATER, s * 0.16f))
        o.add(rect(poolX, poolY, s * 0.9f, s * 0.26f, 872415231, s * 0.16f))
        // Ripple phase cycles every six seconds.
        val phase = (tMs % 6000L) / 6000.0f
        val rippleY = y + 0.58f * s
        val rippleX = x + 0.4f * s
        // The first ripple widens as phase grows while the second narrows, so they pulse in
        // opposite directions and both snap back when the six-second cycle restarts.
        o.add(oval(rippleX, rippleY, s * 0.16f + 0.05f * s * phase, s * 0.04f, 1157627903))
        val rippleX2 = x + 0.7f * s
        o.add(oval(rippleX2, rippleY + 0.12f * s, s * 0.1f + (1.0f - phase) * (s * 0.035f), s * 0.03f, 872415231))
        o.add(oval(x + s * 0.24f, y + 0.78f * s, s * 0.09f, s * 0.04f, -12678348))
        o.add(oval(x + 0.84f * s, y + s * 0.76f, s * 0.07f, s * 0.032f, -12678348))
        // icon follows P_ROD, P_BITE and P_FISH. Any other value leaves only water, ripples and
        // pads.
        when (c.icon) {
            1 -> {
                val tipY = y + s * 0.34f
                // The rod runs from the lower left up to rippleX2. The line then drops to the
                // float, and a small pale oval marks where it meets the water.
                o.add(line(x + 0.3f * s, y + 0.96f * s, rippleX2, tipY, -7708104, s * 0.028f, 1))
                val lineEndX = x + s * 0.66f
                o.add(line(rippleX2, tipY, lineEndX, y + s * 0.62f, -1711276033, s * 0.008f, 1))
                val floatX = x + 0.635f * s
                o.add(rect(floatX, rippleY, 0.05f * s, 0.05f * s, -1551041, s * 0.024f))
                o.add(rect(floatX, y + s * 0.63f, 0.05f * s, s * 0.035f, -264468, s * 0.018f))
                o.add(oval(lineEndX, y + 0.655f * s, s * 0.075f, s * 0.022f, 1442840575))
            }
            2 -> {
                val bobX = x + 0.54f * s
                val bobY = y + s * 0.66f
                o.add(oval(bobX, bobY, s * 0.15f, s * 0.045f, 1728053247))
                o.add(oval(bobX, bobY, s * 0.24f, s * 0.072f, 872415231))
                val floatX = x + s * 0.52f
                val floatY = y + 0.5f * s
                o.add(rect(floatX, floatY, 0.05f * s, s * 0.07f, -1551041, s * 0.024f))
                o.add(rect(floatX, y + 0.57f * s, 0.05f * s, 0.05f * s, -264468, s * 0.02f))
                val splashW = s * 0.014f
                o.add(line(x + 0.44f * s, y + 0.6f * s, x + 0.38f * s, y + s * 0.48f, -1426063361, splashW, 1))
                o.add(line(x + 0.64f * s, rippleY, rippleX2, y + s * 0.46f, -1426063361, splashW, 1))
                o.add(line(bobX, floatY, bobX, y + 0.38f * s, -855638017, s * 0.016f, 1))
            }
            3 -> {
                o.add(oval(x + s * 0.46f, rippleY, 0.2f * s, s * 0.075f, -9455400))
                o.add(oval(x + s * 0.52f, rippleY, s * 0.1f, s * 0.04f, -6301976))
                val tailX = x + s * 0.76f
                o.add(poly(-11625536, x + s * 0.63f, rippleY, tailX, y + s * 0.48f, tailX, y + s * 0.68f))
                val eyeX = x + s * 0.34f
                val eyeR = s * 0.022f
                o.add(oval(eyeX, y + 0.56f * s, eyeR, eyeR, TaoyuanSkin.INK))
                o.add(oval(x + 0.56f * s, y + s * 0.66f, s * 0.21f, s * 0.055f, 1728053247))
                val splashY = y + s * 0.62f
                val splashTop = y + s * 0.52f
                val splashW = s * 0.012f
                o.add(line(rippleX, splashY, eyeX, splashTop, -1711276033, splashW, 1))
                o.add(line(x + s * 0.68f, splashY, x + s * 0.58f, splashTop, -1711276033, splashW, 1))
            }
        }
    }

    // Draws a plain tile with layered borders and the cell's icon on top.
    private fun drawPlain(o: MutableList<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long) {
        // Draws a dark base, a frame, an inner panel, a dark top edge and a pale bottom edge, then
        // a shadow oval beneath the icon. The icon is drawn last, so nothing covers it.
        o.add(rect(x, y, s, s, -14739182, s * 0.1f))
        val outerInset = 0.08f * s
        val outerSize = s * 0.84f
        o.add(rect(x + outerInset, y + outerInset, outerSize, outerSize, -9548244, s * 0.07f))
        val innerInset = 0.12f * s
        val innerSize = s * 0.76f
        o.add(rect(x + innerInset, y + innerInset, innerSize, innerSize, -8430540, s * 0.05f))
        val edgeX = x + 0.14f * s
        val edgeW = s * 0.72f
        o.add(rect(edgeX, y + 0.125f * s, edgeW, s * 0.02f, 1509949440, s * 0.01f))
        o.add(rect(edgeX, y + 0.868f * s, edgeW, s * 0.016f, 654307528, s * 0.008f))
        o.add(oval(x + 0.5f * s, y + 0.77f * s, s * 0.185f, s * 0.045f, 805306368))
        drawIcon(o, x, y, s, c.icon)
    }

    /** 在左上角 (x, y)、边长 s 的格子里绘制编号为 icon 的图标。 */
    private fun drawIcon(o: MutableList<Ink>, x: Float, y: Float, s: Float, icon: Int) {
        // r, 23.5% of s, is the unit for every icon, so most pictures fit roughly in a 2r square
        // around the tile centre. The tile background comes from drawPlain, not from here.
        val half = 0.5f * s
        val cx = x + half
        val cy = y + half
        val r = s * 0.235f
        when (icon) {
            1 -> {
                o += oval(cx, cy, r, r, -1523622)
                val ringR = r * 0.9f
                o += oval(cx, cy, ringR, ringR, -2578372)
                val innerR = r * 0.8f
                o += oval(cx, cy, innerR, innerR, -1523622)
                val holeHalf = r * 0.3f
                val holeSize = r * 0.6f
                o += rect(cx - holeHalf, cy - holeHalf, holeSize, holeSize, -11913696, s * 0.02f)
            }
            2 -> {
                o += rect(cx - r, cy - 0.62f * r, r * 2, r * 1.24f, TaoyuanSkin.SOIL, s * 0.02f)
                // Three rows of seedlings, two per row. The inner loop skips side 0, so seedlings
                // sit only left and right of centre, each with two leaves.
                for (i in 0 until 3) {
                    val rowY = cy - r * 0.34f + r * 0.4f * i
                    val furrowHalf = 0.8f * r
                    val furrowY = rowY + 0.12f * r
                    o += line(cx - furrowHalf, furrowY, cx + furrowHalf, furrowY, 1073741824, s * 0.012f, 0)
                    for (side in -1..1) {
                        if (side != 0) {
                            val stemX = cx + side * r * 0.54f
                            o += line(stemX, rowY + 0.14f * r, stemX, rowY - r * 0.1f, -10506678, s * 0.016f)
                            val leafBaseY = rowY - 0.08f * r
                            val leafDx = r * 0.15f
                            val leafTipY = rowY - 0.24f * r
                            val leafWidth = s * 0.013f
                            o += line(stemX, leafBaseY, stemX - leafDx, leafTipY, -9125798, leafWidth)
                            o += line(stemX, leafBaseY, stemX + leafDx, leafTipY, -9125798, leafWidth)
                        }
                    }
                }
            }
            3 -> {
                val left = cx - 1.0f * r
                val top = cy - 0.7f * r
                val width = r * 2.0f
                o += rect(left, top, width, r * 1.55f, -7708104, r * 0.06f)
                o += rect(left, top, width, r * 0.26f, -5735350)
                val bandHalf = 0.94f * r
                val bandLeft = cx - bandHalf
                val bandY = cy + 0.1f * r
                val bandRight = cx + bandHalf
                val bandWidth = s * 0.014f
                o += line(bandLeft, bandY, bandRight, bandY, 1073741824, bandWidth, 0)
                val lockWidth = r * 0.48f
                val lowerBandY = cy + lockWidth
                o += line(bandLeft, lowerBandY, bandRight, lowerBandY, 805306368, bandWidth, 0)
                o += rect(cx - 0.24f * r, cy + 0.16f * r, lockWidth, r * 0.34f, TaoyuanSkin.GOLD, r * 0.05f)
            }
            4 -> {
                val frameTop = 0.92f * r
                val frameCorner = r * 0.08f
                o += rect(cx - 1.0f * r, cy - frameTop, r * 2.0f, r * 1.86f, -9548244, frameCorner)
                o += rect(cx - 0.86f * r, cy - 0.78f * r, r * 1.72f, r * 1.58f, -1055800, r * 0.04f)
                o += oval(cx - 0.42f * r, cy - 0.4f * r, r * 0.22f, r * 0.24f, -1551041)
                val shelfOffset = 0.62f * r
                o += rect(cx + frameCorner, cy - shelfOffset, r * 0.36f, r * 0.44f, -9455400, r * 0.05f)
                val shelfLeft = cx - frameTop
                val shelfWidth = r * 1.84f
                val shelfHeight = r * 0.14f
                o += rect(shelfLeft, cy - 0.06f * r, shelfWidth, shelfHeight, -7708104)
                o += rect(shelfLeft, cy + shelfOffset, shelfWidth, shelfHeight, -7708104)
                val coinR = r * 0.2f
                o += oval(cx + 0.16f * r, cy + 0.32f * r, coinR, coinR, -1523622)
                o += rect(cx + 0.09f * r, cy + r * 0.25f, shelfHeight, shelfHeight, -11913696)
            }
            5 -> {
                for (i in -1 until 2) {
                    val flameX = cx + i * r * 0.42f
                    val outerHalf = r * 0.22f
                    val outerBaseY = 0.95f * r + cy
                    o += poly(-1013212, flameX - outerHalf, outerBaseY, flameX, r * 0.42f + cy, outerHalf + flameX, outerBaseY)
                    val innerHalf = r * 0.1f
                    val innerBaseY = r * 0.92f + cy
                    o += poly(-14020, flameX - innerHalf, innerBaseY, flameX, r * 0.62f + cy, innerHalf + flameX, innerBaseY)
                }
                val rackHeight = r * 0.16f
                o += rect(cx - 0.95f * r, r * 0.02f + cy, 1.9f * r, rackHeight, -12961222, s * 0.02f)
                val handleHeight = 0.1f * r
                o += oval(cx, cy - handleHeight, r * 0.86f, r * 0.5f, -11645362)
                val rimY = cy - rackHeight
                o += oval(cx, rimY, r * 0.74f, r * 0.38f, -14013910)
                val handleWidth = r * 0.28f
                val handleCorner = s * 0.015f
                o += rect(cx - 1.12f * r, rimY, handleWidth, handleHeight, -11645362, handleCorner)
                o += rect(cx + r * 0.84f, rimY, handleWidth, handleHeight, -11645362, handleCorner)
            }
            6 -> {
                val baseOffset = 0.3f * r
                o += rect(cx - 0.85f * r, cy - baseOffset, 1.7f * r, r * 1.0f, TaoyuanSkin.WOOD, s * 0.02f)
                o += rect(cx - 0.6f * r, cy - 0.12f * r, r * 1.2f, baseOffset, TaoyuanSkin.WOOD_DARK, s * 0.015f)
                // Six teeth at steps of 1.0472 rad surround a wheel 0.55r above centre. The wheel
                // and hub are drawn after them, so only the outer parts of the teeth show.
                for (i in 0 until 6) {
                    val angle = i * 1.0472f
                    val toothX = cx + cosD(angle) * r * 0.78f
                    val toothHalf = r * 0.1f
                    val toothY = cy - r * 0.55f + sinD(angle) * r * 0.78f - toothHalf
                    val toothSize = r * 0.2f
                    o += rect(toothX - toothHalf, toothY, toothSize, toothSize, TaoyuanSkin.STONE_DARK, s * 0.01f)
                }
                val wheelY = cy - 0.55f * r
                val wheelR = r * 0.42f
                o += oval(cx, wheelY, wheelR, wheelR, TaoyuanSkin.STONE)
                val hubR = r * 0.16f
                o += oval(cx, wheelY, hubR, hubR, TaoyuanSkin.WOOD_DARK)
            }
            7 -> {
                o += rect(cx - 0.9f * r, cy - 0.25f * r, 1.8f * r, r * 1.0f, -4959686, s * 0.02f)
                val roofHalf = 1.1f * r
                val eaveOffset = 0.2f * r
                val eaveY = cy - eaveOffset
                o += poly(-7455703, cx - roofHalf, eaveY, cx, cy - 1.15f * r, cx + roofHalf, eaveY)
                o += rect(cx - 0.32f * r, 0.15f * r + cy, 0.64f * r, 0.6f * r, -9746650, s * 0.015f)
                val barHalf = 0.3f * r
                o += line(cx - barHalf, cy + r * 0.45f, cx + barHalf, cy + eaveOffset, -1516344, s * 0.014f)
            }
            8 -> {
                o += oval(cx, cy, r * 1.0f, r * 0.72f, TaoyuanSkin.WATER)
                for (i in 0 until 3) {
                    val waveY = cy - 0.28f * r + 0.32f * r * i
                    val waveHalf = r * 0.52f
                    o += line(cx - waveHalf, waveY, cx + waveHalf, waveY, 1442840575, s * 0.014f)
                }
                o += oval(cx - 0.35f * r, cy + 0.3f * r, r * 0.22f, r * 0.1f, -12678348)
            }
            9 -> {
                val baseHalf = 1.1f * r
                val baseY = 0.85f * r + cy
                val caveOffset = 0.3f * r
                val peakX = cx + caveOffset
                o += poly(TaoyuanSkin.ROCK, cx - baseHalf, baseY, cx - 0.55f * r, cy - 0.75f * r, peakX, cy - 0.95f * r, cx + baseHalf, baseY)
                o += oval(cx - 0.08f * r, cy + caveOffset, r * 0.42f, 0.48f * r, -15462388)
                val pickOffset = r * 0.8f
                o += line(peakX, cy - pickOffset, cx + pickOffset, cy - caveOffset, TaoyuanSkin.WOOD_LIGHT, 0.03f * s)
            }
            10 -> {
                val headRx = r * 0.52f
                o += oval(cx, cy - 0.3f * r, headRx, r * 0.58f, -863314)
                o += oval(cx, cy - headRx, r * 0.56f, r * 0.4f, -12965346)
                o += oval(cx, cy + 0.8f * r, r * 0.86f, headRx, -11899254)
            }
            11 -> {
                val corner = s * 0.02f
                o += rect(cx - 0.72f * r, cy - 0.9f * r, 1.44f * r, 1.8f * r, -264468, corner)
                for (i in 0 until 3) {
                    val textY = cy - 0.45f * r + r * 0.42f * i
                    val textHalf = 0.48f * r
                    o += line(cx - textHalf, textY, cx + textHalf, textY, 1426063360, s * 0.014f, 0)
                }
                o += rect(cx - 0.3f * r, cy - 1.02f * r, r * 0.6f, r * 0.22f, TaoyuanSkin.BRICK, corner)
            }
            12 -> {
                val baseHalf = 1.0f * r
                val baseLeft = cx - baseHalf
                val baseY = cy + 0.1f * r
                val topHalf = 0.7f * r
                val topLeft = cx - topHalf
                val topOffset = r * 0.55f
                val topY = cy - topOffset
                val topRight = cx + topHalf
                o += poly(TaoyuanSkin.STONE, baseLeft, baseY, topLeft, topY, topRight, topY, cx + baseHalf, baseY)
                o += rect(baseLeft, baseY, 2.0f * r, r * 0.22f, TaoyuanSkin.STONE_DARK)
                val standHalf = 0.45f * r
                val standTop = cy + topOffset
                val standBottom = cy + r * 0.9f
                o += poly(TaoyuanSkin.WOOD_DARK, cx - standHalf, standTop, cx + standHalf, standTop, topRight, standBottom, topLeft, standBottom)
            }
            13 -> {
                val cupHalf = 0.62f * r
                val cupLeft = cx - cupHalf
                o += rect(cupLeft, cy - 0.85f * r, r * 1.24f, r * 0.9f, TaoyuanSkin.GOLD, r * 0.18f)
                val handleY = cy - cupHalf
                val handleReach = r * 0.95f
                val handleWidth = s * 0.03f
                o += line(cupLeft, handleY, cx - handleReach, handleY, TaoyuanSkin.GOLD_DARK, handleWidth)
                o += line(cx + cupHalf, handleY, cx + handleReach, handleY, TaoyuanSkin.GOLD_DARK, handleWidth)
                o += rect(cx - 0.14f * r, cy + 0.05f * r, r * 0.28f, r * 0.45f, TaoyuanSkin.GOLD_DARK, s * 0.01f)
                o += rect(cx - 0.52f * r, cy + 0.5f * r, r * 1.04f, r * 0.26f, TaoyuanSkin.GOLD_DARK, s * 0.02f)
            }
            14 -> {
                val rimR = r * 0.92f
                o += oval(cx, cy, rimR, rimR, -264468)
                val faceR = r * 0.74f
                o += oval(cx, cy, faceR, faceR, -14016232)
                val handWidth = s * 0.022f
                o += line(cx, cy, cx, cy - 0.52f * r, -264468, handWidth)
                o += line(cx, cy, cx + 0.4f * r, cy + r * 0.22f, -264468, handWidth)
            }
            15 -> {
                val left = cx - 1.05f * r
                val corner = s * 0.02f
                o += rect(left, cy - 0.1f * r, r * 2.1f, r * 0.62f, -5211582, corner)
                o += rect(left, cy - 0.32f * r, r * 0.55f, r * 0.24f, -264468, s * 0.03f)
                o += rect(cx - 0.38f * r, cy - 0.28f * r, r * 1.3f, r * 0.2f, -9459512, corner)
                val legY = cy + 0.5f * r
                val legWidth = r * 0.18f
                val legHeight = r * 0.34f
                o += rect(cx - 1.1f * r, legY, legWidth, legHeight, TaoyuanSkin.WOOD_DARK)
                o += rect(cx + r * 0.92f, legY, legWidth, legHeight, TaoyuanSkin.WOOD_DARK)
            }
            16 -> {
                val left = cx - 0.85f * r
                val top = cy - 0.8f * r
                val size = r * 1.7f
                o += rect(left, top, size, size, -2334, s * 0.02f)
                o += rect(left, top, 0.3f * r, size, -7455703)
                for (i in 0 until 3) {
                    val textY = cy - 0.35f * r + r * 0.4f * i
                    o += line(cx - r * 0.34f, textY, cx + 0.6f * r, textY, 1426063360, s * 0.013f, 0)
                }
            }
            17 -> {
                val bodyShift = r * 0.12f
                val bodyX = cx - bodyShift
                val legShift = r * 0.08f
                val bodyY = cy + legShift
                val bodyRx = r * 0.52f
                o += oval(bodyX, bodyY, bodyRx, 0.38f * r, -1186088)
                val bellyRy = r * 0.22f
                o += oval(bodyX, bodyY, bodyRx, bellyRy, -2700104)
                val headOffset = r * 0.44f
                o += oval(cx + headOffset, cy - bodyShift, r * 0.2f, bellyRy, -9741496)
                val legY = cy + 0.32f * r
                val legWidth = r * 0.1f
                val legHeight = r * 0.26f
                o += rect(cx - 0.42f * r, legY, legWidth, legHeight, -9741496)
                o += rect(cx + legWidth, legY, legWidth, legHeight, -9741496)
                val coinR = r * 0.3f
                o += oval(cx + 0.62f * r, cy + bodyRx, coinR, coinR, TaoyuanSkin.GOLD)
                o += rect(cx + 0.56f * r, cy + 0.48f * r, bodyShift, legShift, -11913696)
                o += rect(cx + 0.58f * r, cy + headOffset, legShift, r * 0.16f, -11913696)
            }
            18 -> {
                val offsets = floatArrayOf(-0.46f, 0.34f)
                // Draws two stalls of different heights, each with a three-stripe awning in
                // alternating colours and two goods on its counter. A flag pole with a pennant
                // stands between them.
                for (i in 0 until 2) {
                    val stallX = cx + offsets[i] * r
                    val stallWidth = r * 0.92f
                    val stallBottom = cy + r * 0.62f
                    val stallHeight = r * (if (i == 0) 0.62f else 0.76f)
                    val stallTop = stallBottom - stallHeight
                    o += rect(stallX - stallWidth / 2, stallTop, stallWidth, stallHeight, -1516352, 0.008f * s)
                    val awningWidth = stallWidth * 1.14f
                    for (j in 0 until 3) {
                        val stripeWidth = awningWidth / 3
                        o += rect(stallX - awningWidth / 2 + j * stripeWidth, stallTop - r * 0.3f, stripeWidth, r * 0.26f,
                            if (j % 2 == 0) -1814214 else -265246, 0.004f * s)
                    }
                    o += rect(stallX - awningWidth / 2, stallTop - 0.06f * r, awningWidth, r * 0.07f, 1140850688, s * 0.004f)
                    val goodsY = stallBottom - 0.12f * r
                    o += oval(stallX - stallWidth * 0.2f, goodsY, r * 0.11f, r * 0.09f, -1544132)
                    val goodsR = r * 0.1f
                    o += oval(stallX + stallWidth * 0.16f, goodsY, goodsR, goodsR, -9453750)
                }
                val poleTop = cy - 1.3f * r
                o += line(cx, poleTop, cx, cy - 0.62f * r, -7710162, s * 0.016f)
                o += poly(TaoyuanSkin.GOLD, cx, poleTop, cx + 0.42f * r, cy - 1.16f * r, cx, cy - r * 1.02f)
            }
            19 -> {
                o += oval(cx, cy - 0.18f * r, r * 0.72f, r * 0.46f, -3910086)
                val brimOffset = 0.2f * r
                o += rect(cx - 0.7f * r, cy - brimOffset, r * 1.4f, r * 0.16f, -6537686)
                val leftEyeX = 0.3f * r
                val eyeY = 0.34f * r
                val eyeRx = r * 0.1f
                o += oval(cx - leftEyeX, cy - eyeY, r * 0.12f, eyeRx, -858930)
                val eyeRy = r * 0.08f
                o += oval(cx + 0.22f * r, cy - r * 0.26f, eyeRx, eyeRy, -858930)
                val bodyHeight = 0.52f * r
                o += rect(cx - brimOffset, cy + r * 0.02f, r * 0.4f, bodyHeight, -1056572, eyeRy)
                val armY = cy + 0.56f * r
                val armReach = r * 0.86f
                val armWidth = s * 0.02f
                o += line(cx - bodyHeight, armY, cx - armReach, cy + leftEyeX, -10506678, armWidth)
                o += line(cx + bodyHeight, armY, cx + armReach, cy + eyeY, -10506678, armWidth)
            }
            20 -> {
                val fruitR1 = 0.2f * r
                val fruitR2 = 0.22f * r
                o += oval(cx - 0.34f * r, cy - 0.3f * r, fruitR2, fruitR1, -9459634)
                o += oval(cx + 0.1f * r, cy - 0.36f * r, fruitR1, fruitR2, -1551041)
                val rimHalf = 0.86f * r
                val rimY = cy - 0.16f * r
                val bottomHalf = 0.66f * r
                val bottomRight = cx + bottomHalf
                val bottomY = 0.7f * r + cy
                val bottomLeft = cx - bottomHalf
                o += poly(-3562389, cx - rimHalf, rimY, rimHalf + cx, rimY, bottomRight, bottomY, bottomLeft, bottomY)
                o += rect(cx - 0.92f * r, cy - r * 0.26f, 1.84f * r, 0.18f * r, -5207472, r * 0.06f)
                val weaveHalf = 0.74f * r
                val weaveY = 0.14f * r + cy
                val weaveWidth = s * 0.016f
                o += line(cx - weaveHalf, weaveY, cx + weaveHalf, weaveY, 1342177280, weaveWidth)
                val lowerWeaveY = cy + r * 0.46f
                o += line(bottomLeft, lowerWeaveY, bottomRight, lowerWeaveY, 1342177280, weaveWidth)
            }
            21 -> {
                val handleWidth = 0.1f * r
                o += rect(cx - handleWidth, cy - 0.55f * r, r * 0.22f, r * 1.15f, TaoyuanSkin.WOOD_DARK, s * 0.015f)
                o += rect(cx - 0.62f * r, cy - 0.72f * r, r * 1.05f, r * 0.34f, TaoyuanSkin.STONE_DARK, s * 0.03f)
                o += rect(cx - 0.52f * r, cy - 0.66f * r, r * 0.85f, handleWidth, TaoyuanSkin.STONE, s * 0.02f)
            }
            else -> {
                o += rect(cx - r * 0.55f, cy - r * 0.1f, r * 1.1f, r * 0.2f, TaoyuanSkin.WOOD_DARK, s * 0.02f)
            }
        }
    }


    /**
     * Thin wrappers that fix the argument order for the Ink constructors. The corner radius
     * defaults to 0.
     */
    private fun rect(x: Float, y: Float, w: Float, h: Float, c: Int, r: Float = 0f): Ink =
        Ink.Rect(x, y, w, h, c, r)

    /**
     * Takes a centre and two radii; every caller above passes centre coordinates, not a corner.
     */
    private fun oval(cx: Float, cy: Float, rx: Float, ry: Float, c: Int): Ink =
        Ink.Oval(cx, cy, rx, ry, c)

    /**
     * cap defaults to 1, and callers pass 0 for the furrows, bands, slats and text lines.
     */
    private fun line(x1: Float, y1: Float, x2: Float, y2: Float, c: Int, w: Float, cap: Int = 1): Ink =
        Ink.Line(x1, y1, x2, y2, c, w, cap)

    /**
     * Vertices are passed as flat x, y pairs in drawing order, and the vararg array is handed to
     * Ink.Poly as it is.
     */
    private fun poly(c: Int, vararg pts: Float): Ink = Ink.Poly(pts, c)

    /** 名字的稳定非负哈希。 */
    private fun nameHash(n: String): Int {
        // Starts at 7 and folds in each UTF-16 code unit with ×31, letting Int overflow wrap. The
        // mask clears the sign bit, so the result always lies in 0..Int.MAX_VALUE and % never
        // yields a negative index. For example, "ab" gives 7·31 + 97 = 314, then 314·31 + 98 =
        // 9832.
        var h = 7
        for (i in 0 until n.length) {
            h = h * 31 + n[i].code
        }
        return 0x7fffffff and h
    }

    /** RGB 各通道乘以 k（夹在 0~255），保留 alpha。 */
    private fun mul(c: Int, k: Float): Int {
        // Example: mul(0xFF804020, 0.5) halves red 0x80 to 0x40, green 0x40 to 0x20 and blue 0x20
        // to 0x10, giving 0xFF402010. Factors above 1 brighten, with each channel clamped at 255,
        // and the alpha byte is copied unchanged.
        val r = ((c shr 16 and 0xff) * k).toInt().coerceIn(0, 255)
        val g = ((c shr 8 and 0xff) * k).toInt().coerceIn(0, 255)
        return ((c and 0xff) * k).toInt().coerceIn(0, 255) or
            ((c ushr 24 and 0xff) shl 24 or (r shl 16) or (g shl 8))
    }

    // 参数按弧度计算。
    private fun cosD(a: Float): Float = Math.cos(a.toDouble()).toFloat()

    private fun sinD(a: Float): Float = Math.sin(a.toDouble()).toFloat()

    /**
     * Reports which scene codes are shown as a tile grid. This list is separate from cellOf's: a
     * grid scene such as 19 that cellOf does not name gets kind-0 tiles from its else branch.
     */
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
        /**
         * A tile plus its caption band. topOf, hit and insideCell all use it as the row height,
         * with gaps excluded.
         */
        val unitH: Float get() = size + textH
        /**
         * Uses the same ceiling division as layout's row count, but count has no upper clamp here.
         */
        val rows: Int get() = ((count.coerceAtLeast(1)) + cols - 1) / cols

        /** 第 i 格左边；不满的一行居中。 */
        fun leftOf(i: Int): Float {
            // Example with cols 5, count 7 and i = 6: rowStart = 5 and c = 2 tiles in that row, so
            // left = x0 + 1·(size + gap) + 3·(size + gap)/2 = x0 + 2.5·(size + gap). For full rows
            // c equals cols and the shift is 0.
            val rowStart = (i / cols) * cols
            val c = (count - rowStart).coerceIn(1, cols)
            return x0 + (i % cols) * (size + gap) + (cols - c) * (size + gap) / 2f
        }
        /**
         * Rows stack at unitH + gap. Only the horizontal position depends on how full a row is.
         */
        fun topOf(i: Int): Float = y0 + (i / cols) * (unitH + gap)
    }

}
