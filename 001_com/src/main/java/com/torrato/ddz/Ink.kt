package com.torrato.ddz

/**
 * 桃园的矢量绘制命令（TaoyuanGrid/TaoyuanList 产出，TaoyuanView.drawOps 逐个画出）。
 * 颜色都是 ARGB；r 是圆角半径，0 为直角。
 */
sealed class Ink : UiOp() {
    /** 实心矩形。 */
    class Rect(val x: Float, val y: Float, val w: Float, val h: Float, val color: Int, val r: Float = 0f) : Ink()

    /** 实心椭圆，(cx, cy) 为中心，rx/ry 为半轴。 */
    class Oval(val cx: Float, val cy: Float, val rx: Float, val ry: Float, val color: Int) : Ink()

    /** 线段；w 线宽，cap 1 = 圆头，其余平头。 */
    class Line(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val color: Int, val w: Float, val cap: Int = 1) : Ink()

    /** 实心多边形，pts 依次是 x0, y0, x1, y1 …（至少三点才画）。 */
    class Poly(val pts: FloatArray, val color: Int) : Ink()

    /** 圆角描边框；sw 线宽。 */
    class Frame(val x: Float, val y: Float, val w: Float, val h: Float, val color: Int, val sw: Float, val r: Float = 0f) : Ink()

    /** 竖向渐变矩形：顶上 from，底下 to。 */
    class Grad(val x: Float, val y: Float, val w: Float, val h: Float, val from: Int, val to: Int) : Ink()

    /** 裁剪到矩形里再画 ops。 */
    class Clip(val x: Float, val y: Float, val w: Float, val h: Float, val ops: List<UiOp>) : Ink()
}
