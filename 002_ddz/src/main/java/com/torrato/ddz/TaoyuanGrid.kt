package com.torrato.ddz

object TaoyuanGrid {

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

    const val P_ROD = 1
    const val P_BITE = 2
    const val P_FISH = 3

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
        val gap = 9f * dp
        val capH = 32f * dp
        val ax = box.w - 2 * pad
        val ay = box.h - 2 * pad
        // When padding uses up the box, a fixed 3-column, 80dp grid is returned at the padded
        // corner.
        if (ax <= 0f || ay <= 0f) return Layout(3, 80f * dp, gap, capH, box.x + pad, box.y + pad, count)

        val aspect = box.w / box.h
        // 宽扁区先试 5 列、其余先试 3 列
        var cols = if (aspect >= 1.2f) 5 else 3
        // Side length is the smaller of the width share and the height share less the caption.
        // With ax = 400, gap = 9 and c = 3, the width share is (400 − 18) / 3 ≈ 127.3.
        fun fit(c: Int, r: Int): Float =
            minOf((ax - (c - 1) * gap) / c, (ay - (r - 1) * gap) / r - capH)
        // 宽度放不下 → 减列，最少 2 列
        while (cols > 2 && cols * minSide + (cols - 1) * gap > ax) cols--
        // 按 9 格算方格小于 minSide → 加列，最多 5 列
        while (cols < 5) {
            // (cols + 8) / cols is the row count for 9 cells rounded up, whatever count is: 3
            // columns give 3 rows and 5 columns give 2. Columns are added until 9 cells would each
            // reach minSide, or until 5 columns.
            if (fit(cols, (cols + 8) / cols) >= minSide) break
            cols++
        }

        // count is clamped to 1..99 and then divided by cols, rounding up. 10 cells in 4 columns
        // give 3 rows.
        val rows = ((count.coerceIn(1, 99) + cols - 1) / cols).coerceAtLeast(1)
        // 方格尺寸 = min(按宽, 按剩余高)，夹在 56dp..150dp
        var size = fit(cols, rows)
        size = size.coerceAtLeast(56f * dp)
        size = size.coerceAtMost(150f * dp)

        // 实际占用宽高，居中
        val usedW = cols * size + (cols - 1) * gap
        // Each row is the cell side plus its caption strip.
        val usedH = rows * (size + capH) + (rows - 1) * gap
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
        val o = ArrayList<Ink>(28)
        o += rect(box.x, box.y, box.w, box.h, YARD, pad)
        // The base fill is added even for an empty box, so the list is never empty.
        if (box.w <= 0f || box.h <= 0f) return o

        // 顶部一道暗渐变（深过渡到透明）
        val glow = (box.h * 0.16f).coerceAtMost(46f * dp)
        o += Ink.Grad(box.x, box.y, box.w, glow, 0x55000000, 0)
        // 底部薄暗（透明过渡到深）
        o += Ink.Grad(box.x, box.bottom - glow, box.w, glow, 0, 0x44000000)

        // 三处大块土色明暗
        if (dp > 0f) {
            o += oval(box.x + box.w * 0.22f, box.y + box.h * 0.30f, box.w * 0.16f, 7f * dp, 0x22A8874E)
            o += oval(box.x + box.w * 0.74f, box.y + box.h * 0.58f, box.w * 0.13f, 5.5f * dp, 0x1EA8874E)
            o += oval(box.x + box.w * 0.42f, box.y + box.h * 0.82f, box.w * 0.19f, 6f * dp, 0x1AA8874E)
        }

        // 杂草只画在格子之间的空地，落在格子（含间距）内的点跳过
        for (i in 0 until 16) {
            // 37 and 61 share no factor with 100, so the 16 points get distinct fractions. The
            // scatter is the same on every draw. For i = 3 this gives fx = 0.11 and fy = 0.83.
            val fx = ((i * 37) % 100) / 100f
            val fy = ((i * 61) % 100) / 100f
            val px = box.x + pad + fx * (box.w - pad * 2)
            val py = box.y + pad + fy * (box.h - pad * 2)
            // The full gap is used as the margin, so tufts stay out of the spacing too. With no
            // layout, no point is skipped.
            if (insideCell(lay, count, px, py, (lay?.gap ?: 0f))) continue
            // Tufts are at least 7dp tall, or 1.2% of the box width if that is larger.
            tuft(o, px, py, (dp * 7f).coerceAtLeast(box.w * 0.012f))
        }
        return o
    }

    /** 点 (px,py) 是否落在前 [count] 格中某格（四周外扩 [m]）内。 */
    private fun insideCell(lay: Layout?, count: Int, px: Float, py: Float, m: Float): Boolean {
        if (lay == null || count <= 0) return false
        for (i in 0 until count) {
            val l = lay.leftOf(i); val t = lay.topOf(i)
            if (px >= l - m && px <= l + lay.size + m && py >= t - m && py <= t + lay.unitH + m) return true
        }
        return false
    }

    /** 一丛杂草：三撮深浅绿椭圆，点在 (x,y) 地面处，高约 h。 */
    private fun tuft(o: MutableList<Ink>, x: Float, y: Float, h: Float) {
        val deep = 0x4A7FB04E
        val mid = 0x3A6B9A3E
        val pale = 0x4A7FB04E
        o += oval(x - h * 0.20f, y - h * 0.26f, h * 0.10f, h * 0.30f, deep) // 左撮
        o += oval(x + h * 0.02f, y - h * 0.42f, h * 0.10f, h * 0.44f, mid)  // 主撮（高）
        o += oval(x + h * 0.24f, y - h * 0.22f, h * 0.09f, h * 0.26f, pale) // 右撮
    }

    /** 命中：返回 (px,py) 落在前 [n] 格中的第几格（四周加半个间距），没有则 -1。 */
    fun hit(lay: Layout, n: Int, px: Float, py: Float): Int {
        for (i in 0 until n) {
            val l = lay.leftOf(i); val t = lay.topOf(i)
            // Each cell's zone is widened by half a gap, so neighbouring zones meet at the middle
            // of the gap. With gap 9, that is 4.5 on each side. The lowest index wins.
            if (px >= l - lay.gap / 2 && px <= l + lay.size + lay.gap / 2 &&
                py >= t - lay.gap / 2 && py <= t + lay.unitH + lay.gap / 2) return i
        }
        return -1
    }

    /** 取场景 [scene] 第 [index] 格（[label] 是该格的原文）。 */
    fun cellOf(scene: Int, label: String, index: Int): Cell {
        // Seed stays in 0..255. For index 2 and a 4-character label: 142 + 52 = 194.
        val seed = (index * 71 + label.length * 13) and 0xFF
        // Scenes not listed here fall back to a plain cell that keeps the seed as aux.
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
            else -> Cell(0, shortName(label), "", aux = seed)
        }
    }
}
