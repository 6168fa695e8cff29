package com.torrato.ddz

class TaoyuanGrid {

    // Draws a villager whose robe, skin, hair colour and hairstyle are derived from the cell's name.
    private fun drawPerson(o: MutableList<Ink>, x: Float, y: Float, s: Float, c: Cell, tMs: Long) {
        o.add(rect(x, y, s, s, -14935520, s * 0.1f))
        val hash = nameHash(c.name)
        // Each feature reads a different slice of the hash (%5, /7, /11, /13), so robe, skin, hair
        // and hairstyle vary fairly independently. For example, hash 100 gives robe 0, skin
        // 14%3=2, hair 9%4=1 and hairstyle 7%3=1 (braids).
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
        // The index must stay within 0..3, which holds only when the hash is non-negative.
        val hair = intArrayOf(-12965346, -9746650, -14013910, -7697782)[hash / 11 % 4]
        val cx = x + 0.5f * s
        o.add(oval(cx, y + 0.92f * s, 0.3f * s, 0.26f * s, robe))
        val collarY = y + 0.72f * s
        o.add(poly(mul(robe, 1.35f), x + s * 0.42f, collarY, x + s * 0.58f, collarY, cx, y + s * 0.88f))
        o.add(rect(x + 0.45f * s, y + s * 0.6f, s * 0.1f, s * 0.14f, mul(skin, 0.88f)))
        // The head is drawn after the neck and before the hair, so the hair shapes overlap its
        // top.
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
        // The cheeks reuse eyeRy as their horizontal radius, making them 0.052*s wide.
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
        // The two ripples move in opposite directions. The first widens from 0.16*s to 0.21*s
        // while the second narrows from 0.135*s to 0.1*s. At tMs 3000 (phase 0.5) they measure
        // 0.185*s and 0.1175*s.
        o.add(oval(rippleX, rippleY, s * 0.16f + 0.05f * s * phase, s * 0.04f, 1157627903))
        val rippleX2 = x + 0.7f * s
        o.add(oval(rippleX2, rippleY + 0.12f * s, s * 0.1f + (1.0f - phase) * (s * 0.035f), s * 0.03f, 872415231))
        o.add(oval(x + s * 0.24f, y + 0.78f * s, s * 0.09f, s * 0.04f, -12678348))
        o.add(oval(x + 0.84f * s, y + s * 0.76f, s * 0.07f, s * 0.032f, -12678348))
        // Icons other than 1, 2 and 3 leave the pond empty.
        when (c.icon) {
            1 -> {
                val tipY = y + s * 0.34f
                o.add(line(x + 0.3f * s, y + 0.96f * s, rippleX2, tipY, -7708104, s * 0.028f, 1))
                val lineEndX = x + s * 0.66f
                o.add(line(rippleX2, tipY, lineEndX, y + s * 0.62f, -1711276033, s * 0.008f, 1))
                val floatX = x + 0.635f * s
                // The float is 0.05*s wide starting at 0.635*s, so its centre (0.66*s) lies
                // exactly under lineEndX.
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
                // The tail triangle's point starts at 0.63*s, inside the body oval, so the joint
                // is hidden.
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
        o.add(rect(x, y, s, s, -14739182, s * 0.1f))
        val outerInset = 0.08f * s
        val outerSize = s * 0.84f
        // The layers shrink inward and each one is painted over the previous, so this order sets
        // which border shows.
        o.add(rect(x + outerInset, y + outerInset, outerSize, outerSize, -9548244, s * 0.07f))
        val innerInset = 0.12f * s
        val innerSize = s * 0.76f
        o.add(rect(x + innerInset, y + innerInset, innerSize, innerSize, -8430540, s * 0.05f))
        val edgeX = x + 0.14f * s
        val edgeW = s * 0.72f
        o.add(rect(edgeX, y + 0.125f * s, edgeW, s * 0.02f, 1509949440, s * 0.01f))
        o.add(rect(edgeX, y + 0.868f * s, edgeW, s * 0.016f, 654307528, s * 0.008f))
        // The shadow is drawn before the icon so that it sits underneath it.
        o.add(oval(x + 0.5f * s, y + 0.77f * s, s * 0.185f, s * 0.045f, 805306368))
        drawIcon(o, x, y, s, c.icon)
    }
}
