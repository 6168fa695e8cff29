package com.torrato.ddz

import kotlin.math.abs
import kotlin.math.sin

object TaoyuanGrid {
    // 异兽几何组合：躯干半宽 ba·躯干半高 bb·腿长 legLen·腿数 legs·腿宽 legW·颈长 neck·头宽 hw
    //   尾型 tailType: 0 无 / 1..4 各式尾饰
    private fun drawBeast(
        o: MutableList<Ink>, x: Float, y: Float, cs: Float, c: Cell,
        tMs: Long, horse: Boolean,
    ) {
        // Appends draw commands in paint order, so each add covers what came before: ground,
        // shadow, legs, tail, body, markings, neck, head, face, ready badge. Moving a step changes
        // what hides what. With horse set, ic is 11, which matches no branch and takes every else
        // or default path.
        val ic = if (horse) 11 else c.icon
        val d = cs
        // 格子底色 + 下半地面
        o.add(rect(x, y, d, d, 0xFF3F7A2E.toInt(), d * 0.1f))
        o.add(rect(x, y + d * 0.6f, d, d * 0.4f, 0xFF356A27.toInt(), d * 0.1f))
        o.add(oval(x + d * 0.22f, y + d * 0.86f, d * 0.1f, d * 0.02f, 0x22000000))
        o.add(oval(x + d * 0.7f, y + d * 0.93f, d * 0.12f, d * 0.022f, 0x22000000))
        o.add(rect(x + d * 0.03f, y + d * 0.52f, d * 0.045f, d * 0.26f, 0xFF6E4E2C.toInt(), d * 0.02f)) // 左竹条
        o.add(rect(x + d * 0.925f, y + d * 0.52f, d * 0.045f, d * 0.26f, 0xFF6E4E2C.toInt(), d * 0.02f)) // 右竹条
        o.add(rect(x + d * 0.03f, y + d * 0.56f, d * 0.94f, d * 0.026f, 0xFF8A5A2E.toInt(), d * 0.013f))

        // seed offsets the phase so cells drawn together do not move in step. Example: tMs = 2000
        // and seed = 0 give phase 1.1 and stepPhase 4.62. stepPhase runs 4.2 times faster, so the
        // gait bobs several times per sway.
        val phase = tMs / 1000f * 0.55f + c.seed * 0.37f
        val breathe = sin(phase)
        val stepPhase = phase * 4.2f
        // abs(sin) keeps this in 0..0.01d, and it is subtracted, so the feet only ever rise above
        // the baseline.
        val step = abs(sin(stepPhase)) * d * 0.010f          // 步态起伏
        // 脚下阴影
        val ax = x + d * 0.5f + breathe * d * 0.12f
        val bottom = y + d * 0.80f - step
        val fw = d * 0.185f
        // ax uses the same sway as cx below, so the foot shadow stays under the body.
        o.add(oval(ax, bottom + d * 0.010f, fw, d * 0.042f, 0x44000000))

        // 按图标选定的绘制参数；未在分支中赋值的沿用此处默认值
        var legs: Int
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
        // Only ba, legLen, neck and bcol have defaults. Every branch must assign the other seven,
        // or the code does not compile. Branches that skip ba (8 and else) keep ba = fw, so the
        // body is exactly as wide as the foot shadow. Icon 7 keeps legLen = 0.1d and icon 4 keeps
        // neck = 0.12d.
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
        // The first matching name wins, and with no match bcol keeps its value. chest is then set
        // to bcol in every case, so the belly patch matches the body.
        if (ic == 1) { // 按名字区分羽色：乌骨/鸽/鹑
            if (c.name.contains("乌骨")) { bcol = 0xFF4A4450.toInt(); legc = 0xFF332E38.toInt() }
            else if (c.name.contains("鸽")) { bcol = 0xFFAEB8C2.toInt(); legc = 0xFF8A96A2.toInt() }
            else if (c.name.contains("鹑")) { bcol = 0xFFC4A882.toInt(); legc = 0xFF9E8458.toInt() }
            chest = bcol
        }

        val bodyHalf = bb * 0.86f  // 躯干中心到腿顶的高度
        val cx = x + d * 0.5f + breathe * d * 0.12f
        // The body rests on the legs: feet at bottom, leg tops legLen higher, body center bodyHalf
        // above that. Example: d = 100, icon 5, step 0 gives bottom 80, bodyHalf 0.86 × 16.5 =
        // 14.19 and cy = 80 − 17 − 14.19 = 48.81.
        val cy = bottom - legLen - bodyHalf                    // 躯干中心y
        // The head sits left of and above the body, and a longer neck moves it further out on both
        // axes. With neck 0 the head overlaps the front of the body.
        val hx = cx - ba * 0.86f - neck * 0.4f                 // 头中心
        val hy = cy - bb * 0.78f - neck

        // 腿 ×legs
        val legColor = when { ic == 1 || ic == 2 -> 0xFFE8A33C.toInt(); ic == 6 -> 0xFF4A3E33.toInt(); else -> legc }
        // Even-indexed legs rise by lift and odd ones by 0.016d − lift, so neighbouring legs
        // alternate and the two lifts always sum to 0.016d.
        val lift = abs(sin(stepPhase)) * d * 0.016f
        // Offsets are fractions of ba from cx, negative toward the head. legs is only ever 2 or 4,
        // so anything but 2 gets the four-leg layout.
        val lxs = if (legs == 2) floatArrayOf(-0.42f, 0.34f) else floatArrayOf(-0.62f, -0.30f, 0.30f, 0.62f)
        for (i in lxs.indices) {
            val px = cx + ba * lxs[i]
            val phaseBack = i % 2 == 0
            val s = if (phaseBack) lift else (d * 0.016f - lift)
            // The head-side half of the array attaches 0.10·bb below the center and the rear half
            // 0.55·bb. With two legs only index 0 counts as front.
            val topBy = cy + bb * (if (i < lxs.size / 2) 0.10f else 0.55f)
            val botY = bottom - s
            // legColor overrides legc for icons 1, 2 and 6 only here. legc is still used for the
            // tail, neck stripe and other details.
            o.add(line(px, topBy, px, botY, legColor, legW))
            // Only four-legged beasts get hooves; two-legged ones end in bare lines.
            if (legs == 4) o.add(rect(px - legW * 0.75f, botY - legW * 0.9f,
                legW * 1.5f, legW * 0.9f, 0xFF2E2519.toInt(), legW * 0.3f)) // 蹄
        }

        // 尾
        val tx = cx + ba * 0.92f
        // tailType 0 matches no branch and draws no tail.
        when (tailType) {
            1 -> {
                o.add(line(tx, cy - bb * 0.2f, tx + d * 0.055f, cy + bb * 0.45f, legc, d * 0.016f))
                o.add(oval(tx + d * 0.058f, cy + bb * 0.55f, d * 0.016f, d * 0.024f, 0xFF2E2519.toInt()))
            }
            2 -> { // 折线尾
                val kx = tx + d * 0.045f
                val ky = cy + bb * 0.3f
                o.add(line(tx, cy - bb * 0.35f, kx, ky, legc, d * 0.034f))
                // The lower segment always ends 0.05d above the feet, so its length follows legLen
                // and body size.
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
        // Legs and tail were added earlier, so the body covers their upper ends.
        o.add(oval(cx, cy, ba, bb, bcol))
        // 腹片
        o.add(oval(cx + ba * 0.1f, cy + bb * 0.3f, ba * 0.74f, bb * 0.52f, chest))
        // 背部高光
        o.add(oval(cx - ba * 0.25f, cy - bb * 0.55f, ba * 0.42f, bb * 0.28f, 0x33FFFFFF))
        if (ic == 8) {
            // 背上斑点
            for (k in 0 until 5) {
                // Each spot is 0.2·ba further right, and odd ones sit 0.22·bb lower, giving a
                // zigzag.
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
                // Seven angles from −2.15 in steps of 0.26, ending at −0.59. Each ray is 0.30d
                // long and starts 0.55·ba right of center.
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
            // Icons 1, 3, 5, 6 and 7 set neck to 0 and skip this. The wide bcol line goes first
            // and the thin legc line lies on it as a stripe. The head added next covers the upper
            // end.
            o.add(line(cx - ba * 0.5f, cy - bb * 0.3f, hx, hy, bcol, hw * 1.35f))
            o.add(line(cx - ba * 0.5f, cy - bb * 0.3f, hx, hy, legc, hw * 0.35f))
        }

        // 头（hw 头宽 / hy 头心）
        val headCol = when { ic == 7 -> 0xFFF0AEB8.toInt(); ic == 6 -> 0xFF3D342B.toInt(); else -> bcol }
        o.add(oval(hx, hy, hw * 1.1f, hw * 1.06f, 0x33000000))
        // Icons 7 and 6 get their own head colour. The ears of icons 3 and 9 reuse headCol so they
        // match it.
        o.add(oval(hx, hy, hw, hw * 0.96f, headCol))

        // 部位细节
        when (ic) {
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
                // Icon 3 has tailType 0, so this dot at the rear of the body is its only tail.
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
                    // The mane strokes are added after the head, so their front ends lie over its
                    // edge.
                    o.add(line(cx - ba * 0.42f + z * ba * 0.18f, cy - bb * 0.95f,
                        hx + hw * 0.55f, hy - hw * 0.55f, 0xFF5A3A1E.toInt(), d * 0.02f))
                }
            }
        }
        // 眼 + 高光
        val eyeX = hx - (if (ic == 10) hw * 0.8f else hw * 0.28f); val eyeY = hy - hw * 0.08f
        // Icon 10's eye sits further forward (0.8·hw instead of 0.28·hw) to suit its long snout.
        o.add(oval(eyeX, eyeY, d * 0.019f, d * 0.021f, TaoyuanSkin.INK))
        o.add(oval(eyeX - d * 0.006f, hy - hw * 0.15f, d * 0.006f, d * 0.007f, 0xCCFFFFFF.toInt()))
        // 腮红
        o.add(oval(eyeX - hw * 0.55f, hy + hw * 0.42f, d * 0.022f, d * 0.016f, 0x55F4709F))

        // 就绪标记（右上）
        if (c.ready) {
            // Added last, so the badge sits over everything in the top-right corner.
            o.add(oval(x + d * 0.86f, y + d * 0.08f, d * 0.05f, d * 0.05f,
                TaoyuanSkin.ACCENT_READY))
            o.add(oval(x + d * 0.86f, y + d * 0.08f, d * 0.026f, d * 0.026f, 0xFFFFFFFF.toInt()))
        }
    }

}
