package com.torrato.ddz

import android.content.Context
import android.gov.nist.core.mu3bd_2
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

class MenuPanel(context: Context) : View(context) {
    var backBitmap: Bitmap? = null
    var onSelect: ((MenuItem) -> Unit)? = null
    var bounds: RectF? = null
    var downTime = 0L
    var bounds2: RectF? = null
    var fadeStartTime = 0L
    var viewHeight = 0f
    var animStartTime = 0L
    var usableHeight = 0f
    var title: String? = null
    var lastChangeTime = 0L
    var anchorOffset = 0f
    var scrollOffset = 0f
    var underPage: GameColors? = null
    var pageAnimDuration = 0f
    var startTime = 0L
    var animOffset = 0f
    var animating = false
    var animProgress = 0f
    var listener: TouchGestureListener? = null
    var slidingPage: GameColors? = null
    var popupUnderPage: GameColors? = null
    var lastFrameTime = 0L
    var actionQueued = false
    var closeTime = 0L
    val announcer: ChatHost
    val pages = ArrayList<GameColors>()
    val itemRects = ArrayList<RectF>()
    val cells = ArrayList<RectF>()
    val bannerValue: Float
    val maxDuration: Float
    val itemIndices = ArrayList<Int>()
    val density = resources.displayMetrics.density
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val clipPath = Path()
    val flingTimeConstant: Float
    var dragDirection = 0
    val defaultDuration: Float
    val popupDuration: Float
    var cachedHeight = 0
    val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val animDuration: Float
    val cardGap: Float

    // 从缓存池取一个矩形，并记为本帧已用
    fun itemRect(l: Float, t: Float, r: Float, b: Float): RectF {
        // Reuses cells[n], where n is the number of rects already handed out, and grows the pool
        // only when it runs out, so a returned rect is a shared object that is overwritten when
        // that slot is handed out again.
        val rc = if (itemRects.size < cells.size) cells[itemRects.size] else RectF().also { cells += it }
        rc.set(l, t, r, b); itemRects += rc; return rc
    }

    fun startPageSwitch(direction: Int, previous: GameColors?) {
        resetAnimation()
        actionQueued = false
        // With animation off, the slide state is cleared and the view just redraws.
        if (!AppSettings.isAnimationOn()) {
            lastChangeTime = 0L
            underPage = null
            slidingPage = null
            invalidate()
            return
        }
        dragDirection = if (direction >= 0) 1 else -1
        val top = pages.lastOrNull()
        val popup = top != null && top.isPopup
        var below = previous
        // Moving forward, the page underneath is the second-to-last page; otherwise it is the page
        // passed in.
        if (dragDirection > 0) below = pages.getOrNull(pages.size - 2)
        // Popups never slide, and neither does any page that fails isSlidable.
        underPage = if (popup || below == null || below.isPopup || !isSlidable(below, false)) null else below
        val last = pages.lastOrNull()
        slidingPage = if (popup || last == null || last.isPopup || !isSlidable(last, true)) null else last
        if (popup) {
            fadeStartTime = SystemClock.uptimeMillis()
            var behind = pages.getOrNull(pages.size - 2)
            if (behind == null || behind.isPopup) behind = null
            // The cached bitmap is dropped only when the page behind the popup changes.
            if (popupUnderPage != behind) {
                popupUnderPage = behind
                backBitmap = null
            }
            postInvalidateOnAnimation()
        }
        lastChangeTime = SystemClock.uptimeMillis()
        val msg = if (popup) {
            StringUtils.formatFive("\u5f39\u7a97 | \u5f39\u51fa\u52a8\u753b ", popupDuration.toInt(),
                "ms\uff08\u5361\u7247 0.92\u21921 + \u6de1\u5165 + \u4e0a\u6d6e 8dp\uff09\uff0c\u4e0d\u6ed1\u9875\uff1b\u80cc\u540e\u53d8\u96fe ",
                animDuration.toInt(), "ms")
        } else {
            mu3bd_2.βιп("\u6ed1\u52a8 | \u6362\u9875\u52a8\u753b ",
                (if (!(pageAnimDuration > 0f)) defaultDuration else pageAnimDuration).toInt(),
                "ms\uff0c\u4e24\u5f20\u7eb8\u62fc\u6ee1\u6574\u5c4f\uff0c\u65b9\u5411=",
                if (dragDirection > 0) "\u4ece\u53f3\u8fb9\u63a8\u8fdb\u6765" else "\u5f80\u53f3\u8fb9\u6536\u56de\u53bb",
                if (underPage == null) "\uff08\u4e0b\u9762\u6ca1\u6709\u522b\u7684\u9875\uff0c\u76f4\u63a5\u6ed1\uff09" else "")
        }
        Logger.flow(msg)
        invalidate()
    }

    fun updateHeight() {
        // Before the view is laid out its height is 0, so there is nothing to lay out yet.
        if (height <= 0) return
        viewHeight = height.toFloat()
        // Stays at least 1 even when the top inset exceeds the view height.
        usableHeight = (viewHeight - Ui.topInset).coerceAtLeast(1f)
        layoutItems()
        invalidate()
    }

    fun drawProgress(canvas: Canvas, item: MenuItem, rc: RectF, running: Boolean) {
        val v = item.position.coerceIn(0, 100)
        // The bar is 46dp tall but always leaves at least 10dp of the row free.
        val h = (46f * density).coerceAtMost(rc.height() - 10f * density)
        val pad = 22f * density
        val r = h / 2f
        val track = RectF(rc.left + pad, rc.centerY() - r, rc.right - pad, rc.centerY() + r)

        val tint = Ui.ink()
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = Ui.withAlpha(tint, if (ThemeState.isDark()) 10 else 18)
        canvas.drawRoundRect(track, r, r, fillPaint)
        val fillW = track.width() * v / 100f
        // The fill is skipped until it is wider than the corner radius, because a narrower rect
        // cannot hold two full rounded ends.
        if (fillW > r)
            canvas.drawRoundRect(RectF(track.left, track.top, track.left + fillW, track.bottom), r, r, fillPaint.apply { color = tint })

        strokePaint.style = Paint.Style.STROKE
        strokePaint.pathEffect = null
        strokePaint.strokeCap = Paint.Cap.BUTT
        strokePaint.color = Ui.withAlpha(tint, if (running) 255 else 176)
        strokePaint.strokeWidth = (if (running) 2f else 1.4f) * density
        canvas.drawRoundRect(track, r, r, strokePaint)

        val label = "$v%"
        textPaint.run {
            textAlign = Paint.Align.CENTER
            typeface = Ui.face(true)
            textSize = (if (AppSettings.isFlagEnabled()) 16f else 14f) * density
            // The label switches to the background colour once the fill passes the centre; for
            // example, v = 60 on a 200px track gives a fill of 120, which passes 100.
            color = if (fillW > track.centerX() - track.left) Ui.bgTop() else tint
        }
        canvas.drawText(label, track.centerX(), StringUtils.textWidthOffset(textPaint, 0.36f, track.centerY()), textPaint)
    }

    fun switchRect(rc: RectF): RectF? {
        // A switch area exists only when the last item has a toggle; it is getSWITCH_W() wide from
        // the left edge and inset 4dp top and bottom.
        val item = f.items.lastOrNull() ?: return null
        if (item.toggle == null) return null

        val pad = 4f * density
        val r   = RectF(rc.left, rc.top + pad, rc.right, rc.bottom - pad)
        val w   = getSWITCH_W()
        return RectF(r.left, r.top, r.left + w, r.bottom)
    }

    fun animationProgress(): Float {
        val now = SystemClock.uptimeMillis()
        return if (closeTime > 0L)
            // While closing, the progress reached so far shrinks linearly to 0 over maxDuration;
            // for example, animProgress 0.8 at half of maxDuration gives 0.4.
            animProgress * (1f - ((now - closeTime)  / maxDuration).coerceIn(0f, 1f))
        else
            ((now - startTime) / bannerValue).coerceIn(0f, 1f)
    }

    fun turnPage(step: Int, silent: Boolean): Boolean {
        clearHighlight(this); resetAnimation()
        val a = announcer
        if (f.kind == PageType.LIST && canScroll(f)) {
            if (canScroll(f)) {
                val content = itemTop(f) - calcTopPadding()
                // Moves by at least 80dp or 90% of the content height, whichever is larger; for
                // example, a content height of 500px gives 450px.
                val dy  = step * max(80f * density, content * .9f)
                val from  = getScrollOffset(f)
                val to    = (from + dy).coerceIn(0f, calcScrollOffset(f))
                // A change under half a pixel means the clamp left the list at its edge, so the
                // border sound plays instead of a scroll.
                if (abs(to - from) < 0.5f) {
                    a.menuSfx("border")
                    val msg = if (step > 0) "已经到底了。" else "已经是最上面了。"
                    a.menuAnnounce(listOf(TextMessage(msg)), true)
                } else {
                    Logger.flow("滚动 | 甩一屏 %s：%.0f → %.0f".format(if (step > 0) "往下" else "往上", from, to))
                    // This is a fling speed, not a distance, and it is capped at ±6000dp.
                    scrollOffset = (dy / flingTimeConstant).coerceIn(-6000f * density, 6000f * density)
                    downTime   = SystemClock.uptimeMillis()
                    postInvalidateOnAnimation()
                }
            }
            return true
        }

        val total = if (f.kind == PageType.LIST)
            // A list always counts as at least one page.
            max(1, computePageStarts(f).size) else
            f.pages.size
        if (total > 1) {
            val target = f.selectedIndex + step
            val msg: TextMessage
            if (target < 0) { if (silent) return false; a.menuSfx("error"); msg = TextMessage("已经是第一页。") }
            else if (target >= total) {
                // On a text page, stepping past the last page closes the page instead of reporting
                // an error.
                if (f.kind == PageType.TEXT) { goBack(this, false, null, 3); return true }
                if (silent) return false; a.menuSfx("error"); msg = TextMessage("已经是最后一页。")
            } else {
                f.selectedIndex = target
                if (f.kind == PageType.LIST)
                    // A page start can lie past the last item, so the index is capped at the last
                    // item.
                    f.index = pageStartIndex(target, f).coerceAtMost(f.items.size - 1)
                // A silent call still changes the page and redraws, but plays nothing.
                invalidate(); if (silent) return true
                if (!AppSettings.isReaderOff()) {
                    if (AppSettings.isFocusSfxOn()) a.menuSfx("focus") else Feedback.playFocus()
                }
                val extras = ArrayList<TextMessage>().apply {
                    if (AppSettings.isPagingOn())
                        this += TextMessage(StringUtils.formatFive("第", f.selectedIndex + 1, "页，共", total, " 页。"))
                    if (f.kind == PageType.TEXT)
                        mu3bd_2.ɑ(f.pages.getOrElse(f.selectedIndex) { "" }, this)
                    else announcePage(this)
                }
                a.menuAnnounce(extras, true); return true
            }
            a.menuAnnounce(listOf(msg), true); return false
        }

        if (f.kind == PageType.TEXT) {
            if (step > 0) { goBack(this, false, null, 3); return true }
            if (!silent) {
                a.menuSfx("error")
                a.menuAnnounce(listOf(TextMessage("已经是第一页。")), true)
            }
        }

        return false
    }

    fun handleTextTap(x: Float, y: Float): Boolean {
        // The tap is claimed only on a text page that has a non-blank close label and only inside
        // bounds.
        if (f.kind != PageType.TEXT || f.closeLabel.isBlank()) return false
        val b = bounds ?: return false
        if (!b.contains(x, y)) return false
        f.pendingId = 0
        invalidate()
        announcer.run { menuSfx("position"); menuAnnounce(listOf(TextMessage("${f.closeLabel}按钮。")), true) }
        return true
    }

    fun rowHeight(): Float =
        Ui.rowH(AppSettings.isFlagEnabled()) * density

    fun fadeAmount(): Float {
        // A queued action suppresses the fade entirely.
        if (actionQueued) return 0f
        if (!hasPending() && animStartTime <= 0L) return 0f

        val animTime = animDuration
        if (animStartTime > 0L) {
            // Runs from 1 down to 0 over animDuration, then smoothstep eases both ends; for
            // example, t = 0.25 gives 0.15625 and t = 0.5 gives 0.5.
            val t   = 1f - ((SystemClock.uptimeMillis() - animStartTime) / animTime).coerceIn(0f, 1f)
            return t * t * (3f - 2f * t)
        }
        // With no fade start time, the fade counts as fully in.
        if (fadeStartTime <= 0L) return 1f
        val raw = (SystemClock.uptimeMillis() - fadeStartTime) / animTime
        if (raw >= 1f) return 1f
        val clamped = raw.coerceIn(0f, 1f)
        return clamped * clamped * (3f - 2f * clamped)
    }

    // 在 (x, y) 处画一个沿 (dx, dy) 方向的实心箭头
    fun drawArrow(canvas: Canvas, x: Float, y: Float, dx: Float, dy: Float, size: Float) {
        // The floor avoids dividing by zero when both dx and dy are 0.
        val len = hypot(dx, dy).coerceAtLeast(0.0001f)
        val uy = dy / len
        clipPath.reset()
        clipPath.moveTo(x, y)
        val back = dx / len * size
        val baseX = x - back
        // (-uy, ux) is perpendicular to the direction, so the two base corners sit 0.66 * size to
        // either side of a point that is size behind the tip.
        val sideX = -uy * size * 0.66f
        val baseY = y - uy * size
        val sideY = back * 0.66f
        clipPath.lineTo(baseX + sideX, baseY + sideY)
        clipPath.lineTo(baseX - sideX, baseY - sideY)
        clipPath.close()
        canvas.drawPath(clipPath, fillPaint)
    }

    fun drawRow(canvas: Canvas, item: MenuItem, rc: RectF, pressed: Boolean, bare: Boolean) {
        if (!bare) Ui.card(canvas, rc, fillPaint, strokePaint, 14f)
        if (pressed) {
            val inset = 2f * density
            val inner = RectF(rc.left + inset, rc.top + inset, rc.right - inset, rc.bottom - inset)
            Ui.round(canvas, inner, 12f, fillPaint, Ui.pressFill())
            strokePaint.style = Paint.Style.STROKE
            strokePaint.color = Ui.goldLine()
            strokePaint.strokeWidth = 1.6f * density
            val radius = 12f * density
            canvas.drawRoundRect(inner, radius, radius, strokePaint)
        }
        val pad = 16f * density
        val status = item.statusText()
        val labelSize = Ui.labelSp(AppSettings.isFlagEnabled()) * density
        val statusSize = Ui.labelSp(AppSettings.isFlagEnabled()) * density
        val detailSize = Ui.valueSp(AppSettings.isFlagEnabled()) * density
        val centerY = rc.centerY()
        textPaint.textAlign = Paint.Align.RIGHT
        textPaint.typeface = Ui.face(true)
        textPaint.textSize = statusSize
        textPaint.color = tagColor(status)
        val chevronX = rc.right - 17f * density
        val statusRight = chevronX - 13f * density
        textPaint.textSize = labelSize
        val labelMetrics = Paint(textPaint).fontMetrics
        textPaint.textSize = detailSize
        val detailMetrics = Paint(textPaint).fontMetrics
        val gap = 3f * density
        val labelH = labelMetrics.descent - labelMetrics.ascent
        // 标题与说明两行整体在卡片里垂直居中
        val top = centerY - (labelH + gap + (detailMetrics.descent - detailMetrics.ascent)) / 2f
        val labelBaseline = top - labelMetrics.ascent
        val detailBaseline = top + labelH + gap - detailMetrics.ascent
        textPaint.textSize = statusSize
        textPaint.typeface = Ui.face(true)
        textPaint.color = tagColor(status)
        textPaint.textAlign = Paint.Align.RIGHT
        if (status.isNotBlank()) canvas.drawText(status, statusRight, labelBaseline, textPaint)
        // Only the first non-blank line of the detail is shown, trimmed.
        val firstLine = item.detail.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: ""
        val statusW = if (status.isBlank()) 0f else textPaint.measureText(status)
        // The text keeps at least 60dp of width even in a narrow row with a long status.
        val maxW = max(60f * density, rc.width() - 2 * pad - statusW - 26f * density)
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Ui.face(true)
        textPaint.textSize = labelSize
        textPaint.color = Ui.text()
        canvas.drawText(TextFit.ellipsize(item.label, textPaint, maxW), rc.left + pad, labelBaseline, textPaint)
        if (firstLine.isNotBlank()) {
            textPaint.typeface = Ui.face(false)
            textPaint.textSize = detailSize
            textPaint.color = Ui.faint()
            canvas.drawText(TextFit.ellipsize(firstLine, textPaint, maxW), rc.left + pad, detailBaseline, textPaint)
        }
        Ui.chevron(canvas, chevronX, centerY, 9f * density, strokePaint, Ui.faint())
    }

    fun selectItem(index: Int, silent: Boolean): Boolean {
        if (f.kind != PageType.LIST || f.items.isEmpty()) return false
        // The index is clamped, so an out-of-range value lands on the first or last item.
        animating = false; clearHighlight(this); f.index = index.coerceIn(0, f.items.size - 1)
        f.selectedIndex = findSlotForIndex(f.index); scrollToCurrentItem(); invalidate()
        if (silent) return true
        if (AppSettings.isFocusSfxOn()) announcer.menuSfx("focus") else Feedback.playFocus()
        announceMenu(""); return true
    }
}
