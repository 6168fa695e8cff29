/*
 * Builds a new radial glow shader on each call, centred on the stored point and clamped beyond its
 * radius; the colour picked by dark holds out to 62% of the radius, then fades to fully
 * transparent at the edge.
 */
package com.torrato.ddz

import android.graphics.RadialGradient
import android.graphics.Shader

/**
 * 光晕渐变：以 (centerX, centerY) 为圆心、size 的 1.62 倍为半径，dark 时颜色更浓。
 */
class GlowGradientProvider(
    @JvmField val centerX: Float,
    @JvmField val centerY: Float,
    @JvmField val size: Float,
    @JvmField val dark: Boolean
) : () -> RadialGradient {
	override fun invoke(): RadialGradient {
		val diameter = size * 1.62f
		return RadialGradient(
			centerX, centerY, diameter,
			intArrayOf(if (dark) 0x4DFFC46A else 0x1FF59E0B, 0),
			floatArrayOf(0.62f, 1f),
			Shader.TileMode.CLAMP
		)
	}
}
