package com.torrato.ddz

class TaoyuanGrid(
    private val items: List<Cell>,
    private val onToggle: (Cell) -> Unit,
) {

    // 按菜名里的关键字挑选菜的画法
    private fun drawDish(o: MutableList<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long) {
        o += rect(x, y, s, s, 0xFF1F1912.toInt(), s * 0.10f)
        val pad = s * 0.08f
        val by = y + s * 0.40f
        // A 0.08s pad on both sides leaves 0.84s, so the tray is centred horizontally.
        o += rect(x + pad, by, s * 0.84f, s * 0.50f, TaoyuanSkin.WOOD_DARK, s * 0.05f)
        // The dish centre sits at 0.6s, below the middle, because the tray starts at 0.40s.
        val cx = x + s * 0.5f; val cyc = y + s * 0.6f
        val h = nameHash(c.name)
        // The result picks one of six colours only when it falls in 0..5; a negative hash gives a
        // negative remainder and lands on the last colour.
        val color = when (h / 5 % 6) {
            0 -> 0xFF6FA84E.toInt(); 1 -> 0xFFE0743A.toInt(); 2 -> 0xFFD8483C.toInt()
            3 -> 0xFFE0B44A.toInt(); 4 -> 0xFFB98A5E.toInt(); else -> 0xFFE8DCC0.toInt()
        }
        val shade = mul(color, 0.78f)
        val n = c.name

        // Branches are tested top to bottom and the first keyword match wins, so a name such as 鱼汤
        // is drawn as a bowl, not a plate; reordering branches changes which picture a mixed name
        // gets.
        when {
            "汤" in n || "粥" in n || "羹" in n || "糊" in n -> {
                // 碗
                val rim = cyc - s * 0.09f
                val half = s * 0.3f
                val foot = 0.21f * s
                val bottom = 0.23f * s + cyc
                // The rim is 0.6s wide and the foot 0.42s, which gives a tapering bowl. The next
                // polygon darkens its right side.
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
                // Fish is drawn only when the name has neither 虾 nor 蟹, so 鱼虾 gets the shrimp/crab
                // picture.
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
                when (f) {
                    0 -> {
                        for (j in 0..2) {
                            // The layers step by 0.10s but are 0.095s tall, leaving a 0.005s gap.
                            // Only the middle layer takes the name colour.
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
                // Only names containing 茶 get the fixed brown and the steam; the other drinks use
                // the name colour.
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
                    // The three pieces sit at 0.22, 0.50 and 0.78 of the way along the skewer,
                    // whose run is 0.48s right and 0.5s up. Subtracting 0.085s and 0.075s (half of
                    // 0.17s by 0.15s) centres each piece on that point. For example, with k = 1
                    // and s = 100 the centre is sx + 24, sy − 25.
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
            // This is appended after the dish, so it covers it. The 0.06s inset on each side
            // leaves 0.88s, which matches the 0.88 size.
            o += rect(x + s * 0.06f, y + s * 0.06f, s * 0.88f, s * 0.88f, 0x77000000, s * 0.09f)
        }
    }

    /**
     * This draws two faint strokes whose lower ends start at baseY (a fraction of s below y) and
     * whose tops are 0.10s higher, both shifted up by the time-based rise.
     */
    private fun steam(o: MutableList<Ink>, x: Float, y: Float, s: Float, tMs: Long, baseY: Float) {
        // The rise goes from 0 to 0.06s over each 8000 ms and then snaps back. For example, tMs =
        // 4000 and s = 100 gives 3 px. A negative tMs gives a negative remainder and pushes the
        // steam down instead.
        val rise = s * 0.06f * ((tMs % 8000) / 8000f)
        o += line(x + s * 0.42f, y + s * baseY - rise, x + s * 0.45f, y + s * (baseY - 0.10f) - rise, 0x55FFFFFF, s * 0.016f)
        o += line(x + s * 0.58f, y + s * (baseY - 0.02f) - rise, x + s * 0.55f, y + s * (baseY - 0.12f) - rise, 0x44FFFFFF, s * 0.014f)
    }

    /**
     * ready = false makes drawDish add the dark overlay on top of the dish.
     */
    class Cell(val name: String, val ready: Boolean)
}
