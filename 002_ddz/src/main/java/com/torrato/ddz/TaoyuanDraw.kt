package com.torrato.ddz

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader

/** 棋盘网格在屏幕上的位置：左上角 (x, y) 像素，每格 cell 像素。 */
class GridMetrics(val x: Float, val y: Float, val cell: Float)

/** 平面上的一点或一个位移（格子坐标）。 */
data class Vec2(val x: Float, val y: Float)

/**
 * 桃源小筑棋盘的画笔：包着一块 android.graphics.Canvas，TaoyuanBoard 在 drawWithTransform 里按格子坐标画。
 */
class DrawScope(val canvas: Canvas) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()

    /** 原点移到网格左上角、一格放大成 grid.cell 像素后运行 block，画完恢复画布。 */
    fun drawWithTransform(grid: GridMetrics, block: DrawScope.() -> Unit) {
        val save = canvas.save()
        canvas.translate(grid.x, grid.y)
        canvas.scale(grid.cell, grid.cell)
        block()
        canvas.restoreToCount(save)
    }

    /** 实心椭圆：(cx, cy) 为中心，rx/ry 为半轴，color 为 ARGB。 */
    fun oval(cx: Float, cy: Float, rx: Float, ry: Float, color: Int) {
        paint.color = color
        box.set(cx - rx, cy - ry, cx + rx, cy + ry)
        canvas.drawOval(box, paint)
    }

    /**
     * 画一组椭圆：先横移 dx，再绕支点转 rot 度；支点在这组图形的竖中线上、高 y + pivotY 处。
     * 不贴地的（onGround = false）先在脚下垫一块淡影。
     */
    fun draw(ink: List<Ink.Oval>, rot: Float = 0f, dx: Float = 0f, y: Float = 0f, onGround: Boolean = false, pivotY: Float = 0f) {
        if (ink.isEmpty()) return
        val left = ink.minOf { it.cx - it.rx }
        val right = ink.maxOf { it.cx + it.rx }
        val mid = (left + right) / 2f
        val save = canvas.save()
        canvas.translate(dx, 0f)
        if (!onGround) oval(mid, ink.maxOf { it.cy + it.ry }, (right - left) * 0.4f, 0.1f, 0x33000000)
        canvas.rotate(rot, mid, y + pivotY)
        for (o in ink) oval(o.cx, o.cy, o.rx, o.ry, o.color)
        canvas.restoreToCount(save)
    }
}

/** 0..1 浮点通道的颜色。 */
class Color(val red: Float, val green: Float, val blue: Float, val alpha: Float = 1f) {
    /** 换成透明度 a 的 ARGB 整数。 */
    fun alpha(a: Float): Int = android.graphics.Color.argb((a * 255).toInt(), (red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt())

    companion object {
        val White = Color(1f, 1f, 1f)
        val Black = Color(0f, 0f, 0f)
    }
}

/** ARGB 整数换成透明度 a（0..1），颜色不变。 */
fun Int.alpha(a: Float): Int = (this and 0xFFFFFF) or ((a * 255).toInt().coerceIn(0, 255) shl 24)

/** 用着色器填充的笔刷。 */
class ShaderBrush(val shader: Shader)

object ShaderFactory {
    /** 地面投影：w×h 的椭圆，中心是 color，向外淡到全透明。 */
    fun ground(color: Int, w: Int, h: Int): Shader {
        val g = RadialGradient(w / 2f, w / 2f, w / 2f, color, color and 0xFFFFFF, Shader.TileMode.CLAMP)
        g.setLocalMatrix(android.graphics.Matrix().apply { setScale(1f, h.toFloat() / w) })
        return g
    }
}
