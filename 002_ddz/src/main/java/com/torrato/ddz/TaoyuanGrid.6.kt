package com.torrato.ddz

// Drawing routine for one grid cell's goods: it picks a shape set by the cell's icon and adds the parts to a list of Ink.
// Members used here, declared in other parts:
//   fun rect(x: Float, y: Float, w: Float, h: Float, c: Int, r: Float): Ink   (r has a default)
//   fun oval(cx: Float, cy: Float, rx: Float, ry: Float, c: Int): Ink
//   fun line(x1: Float, y1: Float, x2: Float, y2: Float, c: Int, w: Float, cap: Int): Ink   (cap has a default)
//   fun poly(c: Int, vararg pts: Float): Ink
//   fun nameHash(n: String): Int
//   fun mul(c: Int, k: Float): Int
//   fun cosD(a: Float): Float
//   fun sinD(a: Float): Float
//   class Cell
class TaoyuanGrid {

    private fun drawGoods(list: MutableList<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long) {
        val base = s * 0.1f
        // The stacked rects are inset symmetrically: 0.05 + 0.9 + 0.05 and 0.09 + 0.82 + 0.09 each
        // add up to exactly s. base = s * 0.1 is both this rect's r argument and the height of the
        // band below, so with s = 100 both are 10.
        list.add(rect(x, y, s, s, 0xFF1A140E.toInt(), base))
        list.add(rect(x + s * 0.05f, y + s * 0.05f, s * 0.9f, s * 0.9f, 0xFF6E4E2C.toInt(), s * 0.06f))
        list.add(rect(x + s * 0.09f, y + s * 0.09f, s * 0.82f, s * 0.82f, 0xFF7F5C34.toInt(), s * 0.05f))
        // This band spans 0.7s to 0.8s of the cell height.
        list.add(rect(x + s * 0.09f, y + s * 0.7f, s * 0.82f, base, 0xFF5A3E22.toInt(), s * 0.02f))
        val cx = x + s * 0.5f
        // cy sits at 0.46s, above mid-cell. The flower stem, at the deepest fixed offset of cy +
        // 0.95u, ends at 0.46s + 0.209s = 0.669s, just above the band that starts at 0.7s.
        val cy = y + s * 0.46f
        // Every offset below is a multiple of u, so each icon scales with the cell. With s = 100,
        // u = 22, cx = x + 50 and cy = y + 46.
        val u = s * 0.22f
        // 按 icon 各画各的，全靠原语拼装
        when (c.icon) {
            2 -> { // 壶：梯形壶身 + 侧影 + 壶盖 + 身上三点花纹
                // hsh 分叉：壶身与花纹各自换色
                val hsh = nameHash(c.name)
                // Spots and pot read different slices of the same hash (divided by 7 and by 29),
                // so two names can share a pot color yet differ in spots. With hsh = 100, 100 / 7
                // = 14 and 14 % 4 = 2 picks the green spot, while 100 / 29 = 3 falls to the else
                // pot color.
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
                // This shade polygon reuses the body's right-hand edge, (0.52u, -0.55u) to (0.72u,
                // 0.8u), so it lines up with the outline exactly.
                list.add(poly(mul(kPot, 0.86f), cx + u * 0.2f, cy - u * 0.55f, cx + u * 0.52f, cy - u * 0.55f,
                    cx + u * 0.72f, cy + u * 0.8f, cx + u * 0.3f, cy + u * 0.8f))
                list.add(rect(cx - u * 0.56f, cy - u * 0.78f, u * 1.12f, u * 0.3f, mul(kPot, 0.80f), u * 0.1f))
                // This has the same x and width as the lid but is only 0.08u tall, so it covers
                // just the lid's top edge.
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
                // 0x55FFFFFF fits in Int and needs no toInt(). Literals from 0x80000000 up, like
                // 0x88FFFFFF, are Long and need toInt(). An alpha below FF lets the color
                // underneath show through.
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
                    val dx = cosD(ang) * u * 0.82f
                    // The vertical swing is scaled by 0.4 to keep the sticks close to flat. zoff
                    // shifts each next stick down by 0.16u, so with u = 22 the shifts are 0, 3.52
                    // and 7.04.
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
                // i runs from -2 to 2, giving five stripes 0.24u apart, centered on cx.
                for (i in -2 until 3) { // 五道斜纹
                    val rx = cx + i * u * 0.24f
                    list.add(line(rx - u * 0.2f, cy + u * 0.55f, rx + u * 0.3f, cy - u * 0.35f, 0xFFB08A52.toInt(), u * 0.1f))
                }
                // No r argument here, so rect's default applies.
                list.add(rect(cx - u * 0.7f, cy + u * 0.02f, u * 1.4f, u * 0.16f, 0xFF8E6234.toInt()))
            }
            7 -> { // 椭圆主体 + 侧影 + 高光；部分 name 再加五个斑点
                val hsh = nameHash(c.name)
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
                        // Spot positions depend only on hsh and i. With hsh = 100 and u = 22, the
                        // seed for i = 0 is 100 / 11 = 9. Then 9 % 17 - 8 = 1 gives sx = cx + 1/8
                        // * 22 * 0.34 ≈ cx + 0.94, and 9 % 13 - 6 = 3 gives sy = cy + 3/6 * 22 *
                        // 0.40 = cy + 4.4. Each further spot adds 37 to the seed.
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
                // The left block spans cx - 0.8u to cx - 0.18u and the right block spans cx +
                // 0.14u to cx + 0.76u. That leaves a 0.32u gap, with the right block starting 0.3u
                // lower.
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
                            // The bars step by 0.30u but are 0.24u tall, leaving a 0.06u gap
                            // between them. Only the middle bar takes the darker color.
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
                // fx sits 0.16u in from the bar's left end at cx - 0.86u. The three ovals share
                // this center with shrinking radii to form the end-face rings.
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
                // This reuses the pot's right edge in the same way, darkened by the 0.86 factor.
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
                    // The slats step by 0.32u and are 0.22u tall. The last one ends at cy + 0.72u,
                    // inside the box, which ends at cy + 0.8u.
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
                // This shares the basket's right edge, so the darker strip follows its slope.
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
                // The tip triangle uses the bulb color, so it merges with the round body. Its top
                // edge at cy + 0.42u lies inside the bulb oval, which reaches cy + 0.66u.
                list.add(poly(bulb, cx - u * 0.30f, cy + u * 0.42f, cx + u * 0.30f, cy + u * 0.42f, cx, cy + u * 0.92f))
                list.add(oval(cx, cy - u * 0.10f, u * 0.42f, u * 0.20f, 0xFFDCD2B8.toInt()))
                list.add(line(cx - u * 0.16f, cy + u * 0.16f, cx - u * 0.06f, cy + u * 0.46f, 0xFFCFC4A8.toInt(), u * 0.06f))
            }
            else -> { // 保底覆盖：按 name 分散成 15 套长相（3 种形状 × 5 种颜色）
                val hsh = nameHash(c.name)
                // Shape comes from hsh % 3 and color from hsh / 3 % 5, so the two choices use
                // separate parts of the hash and give the 15 combinations. With hsh = 100, kind =
                // 1 (the octagon), and 100 / 3 = 33 with 33 % 5 = 3 picks the purple.
                val kind = hsh % 3
                val pal = when (hsh / 3 % 5) {
                    0 -> 0xFFE8553F.toInt()
                    1 -> 0xFFF2942E.toInt()
                    2 -> 0xFFF2C63C.toInt()
                    3 -> 0xFF8E6BC8.toInt()
                    else -> 0xFF6FBF4A.toInt()
                }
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
                        // 1.12 is the only mul factor above 1 in this method, which sets the
                        // middle lobe apart from the two side lobes.
                        list.add(oval(cx, cy + u * 0.02f, u * 0.36f, u * 0.36f, mul(pal, 1.12f)))
                        list.add(oval(cx + u * 0.12f, cy + u * 0.14f, u * 0.18f, u * 0.16f, palSh))
                        list.add(oval(cx - u * 0.48f, cy + u * 0.14f, u * 0.10f, u * 0.08f, 0x55FFFFFF))
                    }
                }
            }
        }
        // The ready badge is placed from x, y and s, not from cx or u, so it sits in the same
        // top-right spot whatever the icon, and it is added after all the icon's parts. With s =
        // 100 its center is (x + 86, y + 8) and its radii are 5.
        if (c.ready) list.add(oval(x + s * 0.86f, y + s * 0.08f, s * 0.05f, s * 0.05f, TaoyuanSkin.GOLD))
    }

}
