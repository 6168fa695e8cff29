package com.torrato.ddz

import kotlin.math.sin

// This file holds part of the class TaoyuanGrid: the private drawing routines for the
// machine, relic and shop tiles. Members it uses, declared in other parts:
//   private fun rect(x: Float, y: Float, w: Float, h: Float, c: Int, r: Float = 0f): Ink
//   private fun oval(cx: Float, cy: Float, rx: Float, ry: Float, c: Int): Ink
//   private fun line(x1: Float, y1: Float, x2: Float, y2: Float, c: Int, w: Float, cap: Int = 0): Ink
//   private fun poly(c: Int, vararg pts: Float): Ink
//   private fun cosD(a: Float): Float
//   private fun sinD(a: Float): Float
class TaoyuanGrid {

    /**
     * Draws a machine tile with its top-left corner at (x, y) and side s, appending shapes to o.
     * All sizes scale with s, and tMs only moves the bees, the smoke and the gear.
     */
    private fun drawMachine(o: MutableList<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long) {
        val pad = s * 0.1f
        o.add(rect(x, y, s, s, -15067374, pad))
        // With s = 100 the tray starts 72 below the top and is 84 wide and 14 high. trayY, trayW
        // and trayH are reused below as positions and widths, so changing them moves other shapes
        // too.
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
            // Branch order decides the drawing when a name matches more than one word. A name with
            // both 酒 and 酱 gets the barrel, and a name with 蛋黄 skips the 酱 branch and falls
            // through to the egg branch.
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
                // hoopOff is reused here as the spout length, and spoutH as the drip's horizontal
                // radius.
                o.add(rect(x + 0.7f * s, y + half, hoopOff, spoutH, stone))
                o.add(oval(x + 0.78f * s, y + s * 0.6f, spoutH, s * 0.038f,
                    if (name.contains("酒")) -1517400 else TaoyuanSkin.GOLD))
            }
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
                // sin(tMs / 700) repeats about every 4.4 seconds, with a sway of 4 at s = 100. The
                // second bee subtracts the sway, so the two bees move in opposite directions.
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
                // boxSize is also the y offset of the tray under the box (0.4 * s), and eggOff is
                // the egg's x offset from the centre.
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
                // rimW (0.6 * s) is reused as the sack's y offset, and hopperTop (0.24 * s) as the
                // label width.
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
                // pad (0.1 * s) is reused as the half-width of the crystal's base, which sits on
                // trayY.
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
                // The drift repeats about every 5.7 seconds. Puff k moves sideways by (k + 1) *
                // 0.4 * drift, sits 0.07 * s higher than the puff before it, and grows by 0.02 * s
                // in width and 0.016 * s in height.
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
                // trayH and trayOff are reused here as this frame's x offset and width, and beamH
                // as the beam's x offset.
                o.add(rect(x + trayH, y + s * 0.24f, trayOff, s * 0.62f, TaoyuanSkin.WOOD, 0.06f * s))
                val beamH = s * 0.2f
                o.add(rect(x + beamH, y + s * 0.34f, s * 0.6f, beamH, TaoyuanSkin.WOOD_DARK, s * 0.03f))
                val wheelR = s * 0.13f
                // 就绪时齿轮转动
                val spin = if (c.ready) tMs / 1000.0f * 1.6f else 0.0f
                for (i in 0 until 6) {
                    // Six teeth are placed 1.0472 apart on a circle of radius 1.3 * wheelR around
                    // (cx, trayY). At s = 100 that radius is 16.9, and each tooth is a 5.6 square
                    // centred on its point.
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
        // The ready dot sits near the top-right corner, at (x + 0.84 * s, y + 0.14 * s).
        if (c.ready) {
            val dotR = s * 0.045f
            o.add(oval(x + trayW, y + trayH, dotR, dotR, TaoyuanSkin.ACCENT_READY))
        }
    }

    /**
     * Draws a relic tile on a stand. The shape does not change with c or tMs.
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
     * Draws a shop tile. c.ready switches the roof and window colours, and when the shop is not
     * ready a line is drawn across the door.
     */
    private fun drawShop(o: MutableList<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long) {
        val grassNear = TaoyuanSkin.GRASS_NEAR
        val pad = s * 0.1f
        o.add(rect(x, y, s, s, grassNear, pad))
        val groundH = s * 0.24f
        o.add(rect(x, y + 0.76f * s, s, groundH, TaoyuanSkin.GRASS_DARK, pad))
        val wallH = s * 0.4f
        val thin = s * 0.03f
        // wallH (0.4 * s) is both the wall's y offset and its height, so the wall spans 0.4 * s to
        // 0.8 * s.
        o.add(rect(x + 0.18f * s, y + wallH, s * 0.64f, wallH, -1055800, thin))
        val roof = if (c.ready) TaoyuanSkin.ROOF else TaoyuanSkin.STONE_DARK
        val eaveLeft = x + pad
        val eaveY = y + 0.44f * s
        val peakX = x + 0.5f * s
        val doorW = s * 0.16f
        // doorW (0.16 * s) also sets the roof peak's height above y.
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
        // groundH (0.24 * s) is reused as the left window's x offset.
        o.add(rect(x + groundH, windowY, windowW, windowH, lamp, windowR))
        o.add(rect(x + 0.63f * s, windowY, windowW, windowH, lamp, windowR))
        if (!c.ready) {
            // The line runs from (0.4 * s, 0.8 * s) to (0.6 * s, 0.58 * s), from the bottom of the
            // wall up to the top of the door.
            o.add(line(x + wallH, y + 0.8f * s, x + 0.6f * s, doorY, TaoyuanSkin.STONE, thin))
        }
    }
}
