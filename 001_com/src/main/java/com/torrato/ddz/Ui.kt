/*
 * Collects theme-dependent colours, dp sizes and Canvas drawing helpers in one singleton. Every
 * palette function re-reads ThemeConfig on each call and checks four cases in order: image
 * background with dark, image background, dark, then the default. Because nothing is cached,
 * colours follow theme changes at once. The drawing helpers take Paint objects owned by the
 * caller, overwrite their colour, style and stroke width, and draw the fill before the stroke so
 * the border lies on top. Sizes given in dp become pixels through density, which must be set
 * before drawing.
 */
package com.torrato.ddz

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface

object Ui {
    /** Soft-keyboard inset. */
    @Volatile var imeInset = 0f

    @Volatile var topInset = 0f

    /**
     * Scratch geometry shared by avatar, crown and chevron so that no shape is allocated per draw.
     * Each call resets or sets it before use, so two calls running at once on different threads
     * would overwrite each other's shapes.
     */
    private val tmpPath = Path()
    private val tmpR1 = RectF()
    private val tmpR2 = RectF()

    // ==== 色板 =========================================

    /** 分组边框色 */
    fun line(): Int = if (ThemeConfig.hasImageBg() && ThemeConfig.isDark()) 0x1F000000
                      else if (ThemeConfig.hasImageBg()) 0x33FFFFFF
                      else if (ThemeConfig.isDark()) 0xFFE3E6EB.toInt() else 0x1AFFFFFF
    /** 较弱分割线（框内） */
    fun lineSoft(): Int = if (ThemeConfig.hasImageBg() && ThemeConfig.isDark()) 0x14000000
                          else if (ThemeConfig.hasImageBg()) 0x1FFFFFFF
                          else if (ThemeConfig.isDark()) 0xFFEDEFF2.toInt() else 0x0FFFFFFF
    /** 金色描边 */
    fun goldLine(): Int = if (ThemeConfig.isDark()) 0x9E1D4ED8.toInt() else 0x9EFFC46A.toInt()
    /** 金色高亮 */
    fun gold(): Int = if (ThemeConfig.isDark()) 0xFF1D4ED8.toInt() else 0xFFFFC46A.toInt()
    fun green(): Int = if (ThemeConfig.isDark()) 0xFF15803D.toInt() else 0xFF4CE0A8.toInt()
    fun red(): Int = if (ThemeConfig.isDark()) 0xFFB91C1C.toInt() else 0xFFFF7878.toInt()

    fun ink(): Int = if (ThemeConfig.isDark()) 0xFF14161A.toInt() else 0xFFFFFFFF.toInt()
    fun card(): Int = if (ThemeConfig.hasImageBg() && ThemeConfig.isDark()) 0xD9FFFFFF.toInt()
                      else if (ThemeConfig.hasImageBg()) 0x1FFFFFFF else if (ThemeConfig.isDark()) 0xFFF6F7F9.toInt() else 0x05FFFFFF
    fun text(): Int = if (ThemeConfig.isDark()) 0xFF14161A.toInt() else 0xFFEAF0F8.toInt()
    /** 次要文字 */
    fun sub(): Int = if (ThemeConfig.hasImageBg() && ThemeConfig.isDark()) 0xFF3F4753.toInt()
                     else if (ThemeConfig.hasImageBg()) 0xC0FFFFFF.toInt() else if (ThemeConfig.isDark()) 0xFF4C5461.toInt() else 0xA6FFFFFF.toInt()
    fun faint(): Int = if (ThemeConfig.hasImageBg() && ThemeConfig.isDark()) 0xFF55606E.toInt()
                       else if (ThemeConfig.hasImageBg()) 0x99FFFFFF.toInt() else if (ThemeConfig.isDark()) 0xFF5F6773.toInt() else 0x78FFFFFF
    fun inkOff(): Int = if (ThemeConfig.isDark()) 0xFF9AA0AA.toInt() else 0x66FFFFFF
    /** 绿实底 */
    fun greenSolid(): Int = if (ThemeConfig.isDark()) 0xFF15803D.toInt() else 0xFF12734B.toInt()
    /** 按下态填充 */
    fun pressFill(): Int = if (ThemeConfig.hasImageBg() && ThemeConfig.isDark()) 0xFFDDE2EA.toInt()
                           else if (ThemeConfig.hasImageBg()) 0x4DFFFFFF else if (ThemeConfig.isDark()) 0xFFE6EAF0.toInt() else 0x38FFFFFF
    /** 推荐项填充（半透明金） */
    fun goldFill(): Int = if (ThemeConfig.hasImageBg() && ThemeConfig.isDark()) 0x2E1D4ED8
                          else if (ThemeConfig.hasImageBg()) 0x3DFFC46A else if (ThemeConfig.isDark()) 0x141D4ED8 else 0x1AFFC46A
    /**
     * Returns 0, which is fully transparent, for every input; starry does not change the result.
     */
    fun glow(starry: Boolean = false): Int = 0

    /**
     * Returns the negation of ThemeConfig.isDark(), so it is true exactly when that check is
     * false.
     */
    fun dark(): Boolean = !ThemeConfig.isDark()

    /** 页面背景色 */
    fun bgTop(inPlay: Boolean = false): Int = when {
        // The in-play black background takes precedence. Outside play, or when isBgDark() is
        // false, the dark theme gives white and every other theme gives black.
        inPlay && ThemeConfig.isBgDark() -> 0xFF000000.toInt()
        ThemeConfig.isDark() -> 0xFFFFFFFF.toInt()
        else -> 0xFF000000.toInt()
    }
    /**
     * Mid and bottom repeat bgTop, so a gradient built from these three stops is one flat colour.
     */
    fun bgMid(inPlay: Boolean = false): Int = bgTop(inPlay)
    fun bgBottom(inPlay: Boolean = false): Int = bgTop(inPlay)
    /** 头像环顶/底色 */
    fun avatarTop(): Int = 0xFF5E6BE8.toInt()
    fun avatarBottom(): Int = 0xFF2E3170.toInt()

    // ==== 尺寸 dp ========================

    const val PAGE_PAD = 16f
    const val CARD_R = 14f
    const val HERO_R = 18f
    const val PILL_R = 17f
    const val HEAD_H = 92f
    const val ICON_CIRCLE = 52f
    const val GROUP_GAP = 12f
    const val CELL_GAP = 14f
    const val GALLERY_GAP = 10f
    const val GALLERY_SUB_H = 22f

    /**
     * Pixels per dp, defaulting to 1, so an unset density draws dp values as raw pixels. For
     * example, density 2.75 turns CARD_R 14 into a 38.5 px corner radius.
     */
    var density = 1f
    private fun toPx(dp: Float): Float = dp * density
    /**
     * Row heights in dp, 64 for the big layout and 56 otherwise; callers must convert them to
     * pixels.
     */
    fun rowH(big: Boolean): Float = if (big) 64f else 56f

    /** 返回要画的背景图槽位（1 或 0），没有可用缓存图时为 -1。 */
    fun imageSlot(roomBg: Boolean): Int {
        // The setting is read only when roomBg is true. A null value counts as not follow, so it
        // takes the room branch and ends at -1.
        val roomBackground = if (roomBg) ThemeConfig.getRoomBackground() else null
        // Room mode with any setting other than follow can yield a slot only for "image". It
        // prefers cached file 1 and falls back to file 0 when the skin is also image. For example,
        // room image with no file 1, skin image and file 0 cached gives 0.
        val slot = if (roomBg && roomBackground != "follow") {
            if (roomBackground != "image") {
                -1
            } else if (BackgroundImageCache.hasCachedFile(1)) {
                1
            } else if (ThemeConfig.skin == "image" && BackgroundImageCache.hasCachedFile(0)) {
                0
            } else {
                -1
            }
        } else if (ThemeConfig.skin != "image" || !BackgroundImageCache.hasCachedFile(0)) {
            -1
        } else {
            // Reached in non-room mode or when the room is set to follow; this needs skin image
            // and a cached file 0.
            0
        }
        return slot
    }

    /** 半透明填充卡 + 1dp 边框，圆角 radius（dp）。 */
    fun card(c: Canvas, r: RectF, fill: Paint, stroke: Paint, radius: Float) {
        // Radius arrives in dp and becomes pixels. The border reuses the same rect after the fill,
        // and both paints keep the colour and style set here.
        val rr = toPx(radius)
        fill.color = card()
        fill.style = Paint.Style.FILL
        c.drawRoundRect(r, rr, rr, fill)
        stroke.color = line()
        stroke.strokeWidth = toPx(1f)
        stroke.style = Paint.Style.STROKE
        c.drawRoundRect(r, rr, rr, stroke)
    }

    /** 主按钮外皮：填充卡 + 边框，圆角 HERO_R；black 皮肤用 ink 色粗边。 */
    fun heroBtn(c: Canvas, r: RectF, fill: Paint, stroke: Paint) {
        val radius = toPx(HERO_R)
        fill.style = Paint.Style.FILL
        fill.color = card()
        c.drawRoundRect(r, radius, radius, fill)
        stroke.style = Paint.Style.STROKE
        // Only the skin string black switches to the ink colour and a 1.5 dp border; every other
        // skin uses line() at 1 dp.
        val black = ThemeConfig.skin == "black"
        stroke.color = if (black) ink() else line()
        stroke.strokeWidth = toPx(if (black) 1.5f else 1.0f)
        c.drawRoundRect(r, radius, radius, stroke)
    }

    /** 整圆胶囊 + 边框，圆角=高度/2。 */
    fun pill(c: Canvas, r: RectF, fill: Paint, stroke: Paint, emph: Boolean) {
        // The height is already in pixels, so toPx is not applied. For example, a 34 px tall rect
        // gets a 17 px radius, which gives fully round ends.
        val radius = r.height() / 2f
        fill.color = if (emph) goldFill() else card()
        fill.style = Paint.Style.FILL
        c.drawRoundRect(r, radius, radius, fill)
        stroke.color = if (emph) goldLine() else line()
        // Emphasis swaps in the gold fill and outline and thickens the border from 1.3 to 1.6 dp.
        stroke.strokeWidth = toPx(if (emph) 1.6f else 1.3f)
        stroke.style = Paint.Style.STROKE
        c.drawRoundRect(r, radius, radius, stroke)
    }

    /** 用 fillColor 填圆角矩形，圆角 radius（dp）。 */
    fun round(c: Canvas, r: RectF, radius: Float, fill: Paint, fillColor: Int) {
        fill.color = fillColor
        fill.style = Paint.Style.FILL
        c.drawRoundRect(r, toPx(radius), toPx(radius), fill)
    }

    /** 分割线（半透明） */
    fun divider(c: Canvas, left: Float, right: Float, y: Float, p: Paint, leftPadDp: Float) {
        p.color = lineSoft()
        p.strokeWidth = toPx(1f)
        p.style = Paint.Style.STROKE
        // leftPadDp insets both ends, not only the left. For example, left 0, right 300 and pad 16
        // at density 2 draw from 32 to 268.
        c.drawLine(left + toPx(leftPadDp), y, right - toPx(leftPadDp), y, p)
    }

    // 替换 alpha 通道
    fun withAlpha(color: Int, alpha: Int): Int = (alpha.coerceIn(0, 255) shl 24) or (color and 0xFFFFFF)

    /**
     * Kinds passed to avatar(). Any value other than BOT, EMPTY, LOCK or HOST, including HUMAN and
     * unknown numbers, draws the person glyph.
     */
    const val AVATAR_HUMAN = 0
    const val AVATAR_BOT = 1
    const val AVATAR_EMPTY = 2
    const val AVATAR_HOST = 3
    const val AVATAR_LOCK = 4

    /** 头像：底圆 + 描边 + 按类型画的符号。 */
    fun avatar(c: Canvas, cx: Float, cy: Float, size: Float, kind: Int, fill: Paint, stroke: Paint, primary: Boolean = false) {
        // size is the diameter in pixels, and all glyph geometry is a fraction of r. For example,
        // size 52 gives r 26 and a robot head 22.36 wide by 18.2 tall.
        val r = size / 2f
        fill.style = Paint.Style.FILL
        // primary overrides every theme case and uses the translucent gold fill.
        fill.color = when {
            primary -> goldFill()
            ThemeConfig.hasImageBg() && ThemeConfig.isDark() -> 0x14000000.toInt()
            ThemeConfig.hasImageBg() -> 0x33FFFFFF.toInt()
            ThemeConfig.isDark() -> 0x0F000000.toInt()
            else -> 0x14FFFFFF
        }
        c.drawCircle(cx, cy, r, fill)
        stroke.style = Paint.Style.STROKE
        stroke.strokeWidth = toPx(1.2f)
        stroke.strokeCap = Paint.Cap.ROUND
        stroke.strokeJoin = Paint.Join.ROUND
        stroke.color = if (primary) goldLine() else line()
        c.drawCircle(cx, cy, r, stroke)
        // The fill paint is reused for the glyph. Each branch changes its style and stroke width
        // and leaves them changed, so callers must reset fill before relying on it.
        val glyph = if (primary) gold() else sub()
        fill.color = glyph
        when (kind) {
            AVATAR_BOT -> {
                // 机器人：圆角头 + 两眼 + 天线
                val hr = r * 0.86f / 2f
                val vr = r * 0.7f / 2f
                val oy = r * 0.06f
                // The head rect is shifted down by 0.06 r to make room for the antenna above it.
                tmpR1.set(cx - hr, cy - vr + oy, cx + hr, cy + vr + oy)
                fill.style = Paint.Style.STROKE
                fill.strokeWidth = toPx(1.6f)
                fill.strokeJoin = Paint.Join.ROUND
                fill.color = if (primary) gold() else sub()
                c.drawRoundRect(tmpR1, r * 0.22f, r * 0.22f, fill)
                fill.style = Paint.Style.FILL
                val ey = r * 0.09f
                val eox = r * 0.18f
                c.drawCircle(cx - eox, tmpR1.centerY(), ey, fill)
                c.drawCircle(cx + eox, tmpR1.centerY(), ey, fill)
                fill.style = Paint.Style.STROKE
                fill.strokeWidth = toPx(1.4f)
                // The antenna rises 0.16 r from the head top. Its ball is centred 0.2 r up with
                // radius 0.07 r, so it overlaps the line end by 0.03 r.
                c.drawLine(cx, tmpR1.top, cx, tmpR1.top - r * 0.16f, fill)
                fill.style = Paint.Style.FILL
                c.drawCircle(cx, tmpR1.top - r * 0.2f, r * 0.07f, fill)
            }
            AVATAR_EMPTY -> {
                // 空位：小 +
                fill.style = Paint.Style.STROKE
                fill.strokeWidth = toPx(1.8f)
                val a = r * 0.38f
                c.drawLine(cx - a, cy, cx + a, cy, fill)
                c.drawLine(cx, cy - a, cx, cy + a, fill)
            }
            AVATAR_LOCK -> {
                // 锁：半圆锁梁 + 圆角锁体
                fill.style = Paint.Style.STROKE
                fill.strokeWidth = toPx(1.8f)
                fill.strokeCap = Paint.Cap.ROUND
                val gap = 0.02f * r
                val ly = cy - gap
                val hw = 0.6f * r / 2f
                tmpR2.set(cx - hw, ly - hw, cx + hw, ly + hw)
                // Sweeping from 180 through 360 degrees draws the top half circle as the shackle;
                // useCenter false keeps it an open arc.
                c.drawArc(tmpR2, 180f, 180f, false, fill)
                // The body starts at the shackle's centre line and ends 0.3956 r below cy.
                tmpR1.set(cx - hw, ly, cx + hw, cy + 0.46f * r * 0.86f)
                c.drawRoundRect(tmpR1, r * 0.1f, r * 0.1f, fill)
            }
            AVATAR_HOST -> {
                // 房主：皇冠
                val hw = 0.94f * r
                val hh = 0.62f * r
                tmpPath.reset()
                // The outline runs bottom-left, left tip, inner dip, centre peak, inner dip, right
                // tip, bottom-right; cx - hw/2 + hw equals cx + hw/2.
                tmpPath.moveTo(cx - hw / 2f, cy + hh / 2f)
                tmpPath.lineTo(cx - hw / 2f, cy - hh * 0.18f)
                tmpPath.lineTo(cx - hw * 0.24f, cy + hh * 0.16f)
                tmpPath.lineTo(cx, cy - hh * 0.52f)
                tmpPath.lineTo(cx + hw * 0.24f, cy + hh * 0.16f)
                tmpPath.lineTo(cx - hw / 2f + hw, cy - hh * 0.18f)
                tmpPath.lineTo(cx - hw / 2f + hw, cy + hh / 2f)
                tmpPath.close()
                fill.style = Paint.Style.FILL
                c.drawPath(tmpPath, fill)
            }
            else -> {
                // 人：头圆 + 肩弧
                fill.style = Paint.Style.FILL
                c.drawCircle(cx, cy - r * 0.24f, r * 0.3f, fill)
                tmpR2.set(cx - r * 0.58f, cy + r * 0.06f, cx + r * 0.58f, cy + r * 1.1f)
                // useCenter true closes the half ellipse through its centre, giving solid
                // shoulders with a flat bottom edge 0.58 r below cy.
                c.drawArc(tmpR2, 180f, 180f, true, fill)
            }
        }
    }

    /** 金色皇冠 */
    fun crown(c: Canvas, cx: Float, cy: Float, size: Float, p: Paint) {
        val r = size / 2f
        tmpPath.reset()
        tmpPath.moveTo(cx - r, cy + r * 0.52f)
        tmpPath.lineTo(cx - r, cy - r * 0.34f)
        tmpPath.lineTo(cx - r * 0.4f, cy + r * 0.16f)
        tmpPath.lineTo(cx, cy - r * 0.72f)
        tmpPath.lineTo(cx + r * 0.4f, cy + r * 0.16f)
        tmpPath.lineTo(cx + r, cy - r * 0.34f)
        tmpPath.lineTo(cx + r, cy + r * 0.52f)
        tmpPath.close()
        // reset() wipes every setting the caller made on p before the gold fill is applied. The
        // shape spans from 0.72 r above cy to 0.52 r below it.
        p.reset()
        p.isAntiAlias = true
        p.style = Paint.Style.FILL
        p.color = Ui.gold()
        c.drawPath(tmpPath, p)
    }

    /**
     * Draws an open V pointing right. size is in pixels, and the stroke is the larger of 1.5 dp
     * and 18% of size. For example, size 20 px at density 2 gives max(3, 3.6) = 3.6 px.
     */
    fun chevron(c: Canvas, cx: Float, cy: Float, size: Float, p: Paint, color: Int) {
        p.reset()
        p.style = Paint.Style.STROKE
        p.strokeWidth = maxOf(toPx(1.5f), size * 0.18f)
        p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.ROUND
        p.color = color
        p.isAntiAlias = true
        tmpPath.reset()
        val hw = size * 0.42f
        tmpPath.moveTo(cx - size * 0.22f, cy - hw)
        tmpPath.lineTo(cx + size * 0.24f, cy)
        tmpPath.lineTo(cx - size * 0.22f, cy + hw)
        c.drawPath(tmpPath, p)
    }

    // 圆形按钮：d 为直径（dp），emph 时用金色填充和描边。
    fun circleBtn(c: Canvas, cx: Float, cy: Float, d: Float, fill: Paint, stroke: Paint, emph: Boolean) {
        // Unlike size in avatar and chevron, d is in dp. For example, d 40 at density 2 gives a 40
        // px radius.
        val r = toPx(d) / 2f
        fill.color = if (emph) Ui.goldFill() else Ui.card()
        fill.style = Paint.Style.FILL
        c.drawCircle(cx, cy, r, fill)
        stroke.color = if (emph) Ui.goldLine() else Ui.line()
        stroke.strokeWidth = toPx(if (emph) 1.8f else 1.4f)
        stroke.style = Paint.Style.STROKE
        c.drawCircle(cx, cy, r, stroke)
    }

    // 按底色相对亮度选深色或白色前景
    fun onSolid(background:Int):Int{
        // lin converts an sRGB channel to linear light with the piecewise curve. y is then the
        // weighted relative luminance, from 0 to 1.
        fun lin(c:Int):Float{val s=c/255f; return if(s<=0.03928f)s/12.92f else (Math.pow(((s+0.055)/1.055),2.4)).toFloat()}
        // Alpha is ignored. For example, 0xFF15803D gives about 0.16, below 0.45, so white is
        // returned; pure white gives 1.0, so 0xFF14161A is returned.
        val y=0.2126f*lin((background shr 16) and 0xFF)+0.7152f*lin((background shr 8) and 0xFF)+0.0722f*lin(background and 0xFF)
        return if(y>0.45f) 0xFF14161A.toInt() else 0xFFFFFFFF.toInt()
    }
    fun face(bold:Boolean): Typeface = if(bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    // 按 argb 的 alpha 把它合成到 base 上，得到不透明色
    fun solid(argb: Int, base: Int): Int {
        // ushr keeps the alpha byte unsigned; shr would make any alpha above 127 negative.
        val a = (argb ushr 24) / 255f
        val r = (a * ((argb shr 16) and 0xFF) + (1 - a) * ((base shr 16) and 0xFF)).toInt().coerceIn(0, 255)
        val g = (a * ((argb shr 8) and 0xFF) + (1 - a) * ((base shr 8) and 0xFF)).toInt().coerceIn(0, 255)
        val b = (a * (argb and 0xFF) + (1 - a) * (base and 0xFF)).toInt().coerceIn(0, 255)
        // -0x1000000 equals 0xFF000000, so the result is always opaque. For example, 0x80FFFFFF
        // over black uses a = 128/255 and gives channels of about 128.
        return -0x1000000 or (r shl 16) or (g shl 8) or b
    }
    /**
     * Text sizes are in sp. The big layout raises titles by 3, labels by 3.5 and values by 2.5.
     */
    fun titleSp(big: Boolean): Float = if (big) 20f else 17f

    fun labelSp(big: Boolean): Float = if (big) 20f else 16.5f

    fun valueSp(big: Boolean): Float = if (big) 14.5f else 12f
}
