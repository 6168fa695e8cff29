package com.torrato.ddz

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import android.view.animation.PathInterpolator

class MenuStackView(context: Context) : View(context) {

    /**
     * The host context must be a MenuScreen; any other context throws when the view is built.
     */
    val announcer = context as MenuScreen

    /** Pages currently stacked; the one below the top is drawn behind it. */
    val pushes = ArrayList<DisplayPage>()

    var instantBlur = false
    var cachedBitmap: Bitmap? = null
    var layoutPending = false
    var backBitmap: Bitmap? = null
    var bounds: RectF? = null
    var bounds2: RectF? = null
    var fadeStartTime = 0L
    var centerTitle = false
    var viewHeight = 0f
    var closeTime = 0L
    var viewHeight2 = 0f
    var lastFrameTime = 0L
    var viewWidth = 0f
    var columnCount = 0
    var animOffset = 0f
    var animDuration3 = 0L
    var animStartTime = 0L
    var anchorOffset = 0f
    var enabled2 = false
    var pressActive = false
    var animProgress = 0f
    var controller: MenuController? = null
    var onClose: (() -> Unit)? = null
    var statusText: String? = null
    var backdropPage: DisplayPage? = null
    var closing = false
    var activePage: DisplayPage? = null
    var pressStartTime = 0L

    /** Row rects and their item indices from the last draw. */
    val itemRects = ArrayList<RectF>()
    val itemIndices = ArrayList<Int>()

    val animDuration: Long
    val baseSize: Float
    val density = context.resources.displayMetrics.density

    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val clipPath = Path()
    val heroLogo: Lazy<*>
    val clipPath2 = Path()
    val a11yProvider: Lazy<*>
    var spokenText: String? = null
    val staggerDelay: Float
    val easing: PathInterpolator
    val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun drawMenuCard(canvas: Canvas) {
        // Nothing is drawn until both sizes are known.
        if (viewWidth <= 0f || viewHeight2 <= 0f) return

        // The page below the top one is drawn first, behind the card.
        val previousPage = pushes.getOrNull(pushes.size - 2)
        val rects = itemRects
        val indices = itemIndices

        // Clearing the row lists before and after drawing the page behind keeps its hit rects out
        // of the top page's lists.
        if (previousPage != null && !previousPage.collapsed) {
            activePage = previousPage
            rects.clear()
            indices.clear()
            bounds = null

            drawBoard(canvas)
            rects.clear()
            indices.clear()
            bounds = null
            activePage = null
        }

        val fade = fadeAmountValue()
        // Logs the frost state at most once per second; animDuration3 holds the time of the last
        // log line.
        if (SystemClock.uptimeMillis() - animDuration3 > 1000L) {
            animDuration3 = SystemClock.uptimeMillis()
            val bitmap = backBitmap
            val hex = if (bitmap != null) "%08X".format(bitmap.getPixel(0, 0)) else "-" // top-left pixel ARGB
            val backdropInfo = if (bitmap == null) "没有" else "${bitmap.width}x${bitmap.height} 角像素=$hex"
            GameLog.flow("雾 | 弹窗 fk=${(100 * fade).toInt()}% isPopup=${hasPending()} closeAt=$closeTime frostAt=$fadeStartTime 底片=$backdropInfo 画布=${viewWidth.toInt()}x${viewHeight.toInt()}")
        }
        if (fade > 0.001f) {
            // enabled2 is set before the worker starts, so later frames do not take a second
            // snapshot while frosting is still running.
            if (backBitmap == null && !enabled2) {
                val width = viewWidth.toInt()
                val height = viewHeight.toInt()
                if (width > 0 && height > 0) {
                    // Take a small snapshot of what lies behind the popup; it is frosted off the UI thread.
                    val bitmapWidth = (width / 6).coerceAtLeast(8)
                    val bitmapHeight = (height / 6).coerceAtLeast(8)
                    runCatching {
                        Bitmap.createBitmap(
                            bitmapWidth,
                            bitmapHeight,
                            Bitmap.Config.ARGB_8888
                        )
                    }.getOrNull()?.let { bitmap ->
                        val frostCanvas = Canvas(bitmap)
                        // Scales full-size drawing down to the snapshot, so the page can draw at
                        // its normal coordinates.
                        frostCanvas.scale(
                            bitmapWidth.toFloat() / width,
                            bitmapHeight.toFloat() / height
                        )
                        frostCanvas.drawColor(if (ThemeConfig.isDark()) -1183757 else -16117736)
                        frostCanvas.save()
                        // Shifts content down by topInset; the main canvas shifts up by the same
                        // amount before the frost is drawn, so the two line up.
                        frostCanvas.translate(0f, Ui.topInset)
                        val backdrop = backdropPage
                        var drewContent = backdrop != null

                        if (backdrop != null) {
                            // Rects are copied because drawing the backdrop page clears and
                            // refills the shared row lists, which hit-testing reads for the
                            // visible page.
                            val rectCopies = ArrayList<RectF>(rects.size)
                            for (rect in rects) {
                                rectCopies.add(RectF(rect))
                            }
                            val savedRects = ArrayList(rectCopies)
                            val savedIndices = ArrayList(indices)

                            val savedBounds = bounds
                            val savedPage = activePage

                            activePage = backdrop
                            rects.clear()
                            indices.clear()
                            bounds = null

                            runCatching { drawBoard(frostCanvas) }
                            activePage = savedPage
                            rects.clear()
                            rects.addAll(savedRects)
                            indices.clear()
                            indices.addAll(savedIndices)
                            // The row lists, bounds and activePage are restored, so drawing the
                            // backdrop leaves the visible page's hit areas unchanged.
                            bounds = savedBounds
                        } else {
                            val backdropView = announcer.menuBackdropView()

                            if (backdropView != null) {
                                drewContent = true
                                runCatching {
                                    backdropView.draw(frostCanvas)
                                }
                            }
                        }
                        frostCanvas.restore()
                        enabled2 = true
                        val frostThread = Thread {
                            runCatching {
                                // Blurs only when something was drawn into the snapshot; if
                                // blurStrong returns null, the raw snapshot is used.
                                val out = if (drewContent) {
                                    BitmapUtils.blurStrong(bitmap) ?: bitmap
                                } else {
                                    bitmap
                                }
                                // If darkening throws, the blurred bitmap is used as it is.
                                runCatching { BitmapUtils.darken(out, 0.18f) }.getOrDefault(out)
                            }.onFailure { error -> Pdp.report(error) }
                                .mapCatching { frosted ->
                                    val host = announcer.menuBackdropHostView()

                                    if (host != null) {
                                        AndroidMain.hop {
                                            // Checked on the main thread: if the host view changed
                                            // while frosting ran, the result is dropped so a stale
                                            // backdrop is not shown.
                                            if (announcer.menuBackdropHostView() === host) {
                                                backBitmap = frosted
                                                invalidate()
                                            }
                                        }
                                    }
                                }.onFailure { error -> Pdp.report(error) }
                        }
                        frostThread.name = "ddz-frost"

                        // Daemon, so a frost still running does not keep the process alive.
                        frostThread.isDaemon = true
                        frostThread.start()
                    }
                }
            }
            canvas.save()
            canvas.translate(0f, -Ui.topInset)
            val paint = BitmapUtils.paint
            val frost = backBitmap
            val canvasWidth = viewWidth
            val canvasHeight = viewHeight
            if (frost != null && !(fade <= 0.001f)) {
                // The frost is drawn at up to 55% opacity: a fade of 1 gives alpha 140.
                val alpha = (fade.coerceIn(0f, 1f) * 0.55f * 255f).toInt()
                if (alpha > 0) {
                    val sw = frost.width
                    val sh = frost.height

                    val src = BitmapUtils.tmpRect.apply { set(0, 0, sw, sh) }

                    val dst = BitmapUtils.tmpRectF.apply { set(0f, 0f, canvasWidth, canvasHeight) }

                    paint.alpha = alpha
                    canvas.drawBitmap(frost, src, dst, paint)
                }
            }
            // Until the frosted bitmap arrives, a flat veil dims the screen, at 50% or 60% of the
            // fade depending on the theme.
            if (backBitmap == null) {
                // No frosted snapshot yet: dim the screen with a plain veil.
                val veilWidth = viewWidth
                val veilHeight = viewHeight
                val veilPaint = accentPaint
                if (!(fade <= 0.001f)) {
                    val light = ThemeConfig.isDark()
                    val veilColor = if (light) Color.WHITE else Color.BLACK
                    val veilAlpha = if (light) 0.5f else 0.6f

                    veilPaint.style = Paint.Style.FILL

                    veilPaint.color = veilColor

                    veilPaint.alpha = (fade.coerceIn(0f, 1f) * veilAlpha * 255f).toInt()
                    canvas.drawRect(0f, 0f, veilWidth, veilHeight, veilPaint)
                }
            }
            canvas.restore()
        }
        val exitProgress = getAnimationProgress()
        val card = computeBounds()

        val radius = 20f * density

        // Entry animation: eased from lastFrameTime over animOffset (or staggerDelay).
        var enter = 1f
        // Fraction of the entry time elapsed; once it reaches 1, lastFrameTime is reset to 0 so
        // later frames skip the easing.
        if (lastFrameTime > 0L) {
            val duration = if (animOffset > 0f) animOffset else staggerDelay
            val elapsed =
                (SystemClock.uptimeMillis() - lastFrameTime) / duration

            if (elapsed >= 1f) {
                lastFrameTime = 0L
            } else {
                enter = easing.getInterpolation(elapsed.coerceIn(0f, 1f))
            }
        }
        // Entering, the card grows from 0.92 to 1; exiting, it shrinks from 1 to 0.96 while fading
        // out.
        val scale = if (exitProgress > 0f) {
            1f - 0.04f * exitProgress
        } else 0.08f * enter + 0.92f
        // Entering, the card slides up from 8 dp below its place.
        val offsetY =
            if (exitProgress > 0f) 0f else 8f * density * (1f - enter)
        val cardAlpha = (if (exitProgress > 0f) 1f - exitProgress else enter).coerceIn(
            0f,
            1f
        )

        canvas.save()

        if (offsetY != 0f) canvas.translate(0f, offsetY)
        if (scale != 1f) canvas.scale(
            scale,
            scale,
            card.centerX(),
            card.centerY()
        )
        // The offscreen alpha layer is used only while the card is translucent; it is popped by
        // the restore that follows the row drawing.
        val layerSave = cardAlpha < 0.999f
        if (layerSave) {
            canvas.saveLayerAlpha(card, (cardAlpha * 255f).toInt().coerceIn(0, 255))
        }

        val paint = fillPaint

        paint.style = Paint.Style.FILL

        // Three rings grow by 4.2, 2.8 and 1.4 dp and drop 3 dp; the corner radius grows with each
        // ring so the shadow stays concentric with the card.
        for (i in 3 downTo 1) {
            val grow = 1.4f * density * i
            paint.color = if (ThemeConfig.isDark()) 0x0C000000 else 0x22000000
            val drop = 3f * density
            val shadow = RectF(card.left - grow, card.top - grow + drop, card.right + grow, card.bottom + grow + drop)
            val shadowRadius = grow + radius
            canvas.drawRoundRect(shadow, shadowRadius, shadowRadius, paint)
        }
        paint.color =
            if (ThemeConfig.isDark()) Color.WHITE else ThemeConfig.parseColor("#F2141C2A")

        canvas.drawRoundRect(card, radius, radius, paint)

        val stroke = strokePaint

        stroke.style = Paint.Style.STROKE

        stroke.color =
            if (ThemeConfig.isDark()) -1709842 else ThemeConfig.parseColor("#2E3A4E")

        stroke.strokeWidth = 1f * density

        canvas.drawRoundRect(card, radius, radius, stroke)
        val align = if (page.spoken) Paint.Align.CENTER else Paint.Align.LEFT

        val titleSize = (if (AppSettings.isFlagEnabled()) 22f else 19f) * density
        textPaint.typeface = Typeface.DEFAULT_BOLD

        textPaint.color = Ui.text()
        textPaint.textSize = titleSize
        textPaint.textAlign = align
        // At least 1, so a page with no page starts still counts as one page.
        val pageCount = maxOf(1, computePageStarts(page).size)
        var titleWidth = card.width() - 44f * density

        if (pageCount > 1) {
            val smallSize = 12f * density
            textPaint.textSize = smallSize
            textPaint.typeface = Ui.face(false)
            textPaint.color = Ui.faint()
            textPaint.textAlign = Paint.Align.RIGHT
            val pageText = "第 ${page.selectedIndex + 1}/$pageCount 页"

            canvas.drawText(
                pageText,
                card.right - 22f * density,
                4f * density + (calcPageHeight() / 2f + card.top),
                textPaint
            )
            // The title must not reach the page label; its width also gives up a gap equal to the
            // small text size.
            titleWidth -= textPaint.measureText(pageText) + smallSize

            // Restores the title style, which the page label changed.
            textPaint.textSize = titleSize
            textPaint.typeface = Typeface.DEFAULT_BOLD

            textPaint.color = Ui.text()

            textPaint.textAlign = align
        }
        val titleText = AccessibilityHelper.ellipsize(page.title, textPaint, titleWidth)
        val titleX = if (page.spoken) card.centerX() else card.left + 22f * density
        canvas.drawText(
            titleText,
            titleX,
            titleSize * 0.36f + (calcPageHeight() / 2f + card.top),
            textPaint
        )

        paint.style = Paint.Style.FILL

        paint.color = Ui.lineSoft()

        val margin = 22f * density
        val hairline = 0.7f * density
        canvas.drawRect(
            margin + card.left,

            calcPageHeight() + card.top - hairline,

            card.right - margin,

            calcPageHeight() + card.top,
            paint
        )
        if (!page.bannerValue.isBlank()) {
            val sideInset = 18f * density
            val bannerHeight = (if (AppSettings.isFlagEnabled()) 96f else 88f) * density
            val gap = 6f * density
            val banner =
                RectF(
                    card.left + sideInset,
                    gap + (calcPageHeight() + card.top),
                    card.right - sideInset,
                    calcPageHeight() + card.top + gap + bannerHeight
                )

            val priority = page.priority
            paint.style = Paint.Style.FILL
            paint.color = when {
                // Keeps the hue of green or red but forces a low alpha (0x1f) for the tint.
                priority > 0 -> 0x1f000000 or (0xffffff and Ui.green())
                priority >= 0 -> if (ThemeConfig.isDark()) -855051 else 352321535
                else -> 0x1f000000 or (0xffffff and Ui.red())
            }
            val bannerRadius = 12f * density
            canvas.drawRoundRect(
                banner,
                bannerRadius,
                bannerRadius,
                paint
            )
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Ui.face(false)
            textPaint.color = Ui.sub()
            textPaint.textSize = (if (AppSettings.isFlagEnabled()) 15f else 12f) * density
            canvas.drawText(
                page.bannerLabel,
                banner.centerX(),
                (if (AppSettings.isFlagEnabled()) 30f else 26f) * density + banner.top,
                textPaint
            )
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.color = if (priority > 0) Ui.green() else if (priority < 0) Ui.red() else Ui.text()
            textPaint.textSize = (if (AppSettings.isFlagEnabled()) 46f else 40f) * density
            canvas.drawText(
                page.bannerValue,
                banner.centerX(),
                banner.bottom - (if (AppSettings.isFlagEnabled()) 16f else 14f) * density,
                textPaint
            )
        }
        val rowSize = rowHeight()
        val perPage = computeLinesPerPage()
        // Rows shown on this page: with 5 per page, page index 2 and 12 items, rows 10 and 11 are
        // drawn.
        val start = page.selectedIndex * perPage
        val end = minOf(page.items.size, perPage + start)
        val listTop = calcPageHeight() + card.top
        var rowTop = footerHeight() + listTop

        val lines = listLines()
        if (lines.isNotEmpty()) {
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.typeface = Ui.face(false)
            textPaint.color = Ui.sub()
            textPaint.textSize = getFontSize()
            // Empty lines draw nothing but still move down 1.5 font sizes.
            var baseline = getFontSize() + (15f * density + rowTop)
            for (line in lines) {
                if (line.length > 0) {
                    canvas.drawText(
                        line,
                        card.left + margin,
                        baseline,
                        textPaint
                    )
                }
                baseline += getFontSize() * 1.5f
            }
            // The row list starts below the text block, whatever number of lines it has.
            rowTop += listSpacing()
        }
        for (index in start until end) {

            val item = page.items[index]

            val rowInset = 6f * density

            val rowBottom = rowTop + rowSize

            val rowRect = itemRect(card.left + rowInset, rowTop, card.right - rowInset, rowBottom)

            // One index is added per drawn row, in the same order as the rows, so a rect and its
            // item index share a position.
            itemIndices.add(index)
            val focused = index == page.index && focusShown
            // An unknown style draws nothing but still takes a row slot and an index.
            when (item.style.ordinal) {
                0, 5 -> drawItem(canvas, item, rowRect, focused, flagB = true)
                1, 2 -> drawBubble(canvas, item, rowRect, focused)
                3 -> drawItem2(canvas, item, rowRect, focused)
                4 -> drawProgress(canvas, item, rowRect, focused)
                6 -> drawRow(canvas, item, rowRect, focused, false)
                7 -> drawCircleButton(canvas, item, rowRect, focused)
                8 -> drawDetailItem(canvas, item, rowRect, focused)
                9 -> drawCard(canvas, item, rowRect, focused)
                else -> {}
            }
            // Separators go only between rows, never below the last one.
            if (index < end - 1) {
                paint.style = Paint.Style.FILL

                paint.color = Ui.lineSoft()

                val lineInset = 16f * density
                canvas.drawRect(
                    lineInset + rowRect.left,

                    rowBottom - hairline,

                    rowRect.right - lineInset,

                    rowBottom,
                    paint
                )
            }

            rowTop += rowSize + 0f
        }
        if (page.items.isEmpty()) {
            textPaint.textAlign = Paint.Align.CENTER

            textPaint.typeface = Ui.face(false)

            textPaint.color = Ui.faint()

            textPaint.textSize = calcLineHeight()
            canvas.drawText("暂无内容", card.centerX(), 42f * density + (calcPageHeight() + card.top), textPaint)
        }

        if (layerSave) canvas.restore()

        canvas.restore()
    }

    fun drawGoldBorder(canvas: Canvas, rect: RectF) {

        val paint = strokePaint
        paint.style = Paint.Style.STROKE
        paint.color = Ui.gold()
        paint.strokeWidth = density * 2f
        // A radius of half the shorter side gives fully rounded ends.
        val radius = minOf(rect.width(), rect.height()) / 2f

        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    fun listColumns(): Int {
        // Two columns only for an expanded, looping list page; 0 otherwise.
        return if (page.kind == PageKind.LIST && !page.collapsed && page.loop) 2 else 0
    }

    fun rowHeight(): Float {
        val newFlagExpr = if (AppSettings.isFlagEnabled()) 60f else 54f
        return newFlagExpr * density
    }

    fun drawPress(canvas: Canvas) {
        val pressed = bounds2 ?: return
        val progress = getAnimProgress()
        // Fully faded: clear the press and redraw its area once.
        if (progress <= 0.01f) {

            if (pressStartTime > 0L) {
                bounds2 = null
                pressStartTime = 0L
                animProgress = 0f
                invalidateRect(pressed)
            }
            return
        }
        // Invalidated on every frame while the fade runs, so the animation keeps drawing.
        invalidateRect(pressed)

        // Inset grows with progress, up to 1.5 dp.
        val insetVal = 1.5f * density * progress
        val rect = RectF(pressed.left + insetVal, pressed.top + insetVal, pressed.right - insetVal, pressed.bottom - insetVal)

        fillPaint.style = Paint.Style.FILL
        fillPaint.color = Ui.pressFill()
        // Scales the press color's own alpha by progress; this must come after setting color,
        // which would overwrite it.
        fillPaint.alpha = (((Ui.pressFill() ushr 24) and 0xFF) * progress).toInt().coerceIn(0, 255)
        // Shape follows columnCount: circle for 1, 18 dp corners for 2, otherwise up to 14 dp, or
        // 10 dp when something is pending and the title is not centered.
        if (columnCount == 1) {
            canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2f, fillPaint)
            return
        }

        if (columnCount == 2) {

            val rx = 18f * density

            canvas.drawRoundRect(rect, rx, rx, fillPaint)
        } else {

            val r = if (!hasPending() || centerTitle) minOf(14f * density, rect.height() / 2f) else 10f * density

            canvas.drawRoundRect(rect, r, r, fillPaint)
        }
    }

    fun popupRect(): RectF {
        val width = viewWidth

        // 20 dp margins on each side; the popup bottom sits 34 dp above viewHeight2 and its height
        // is footerHeight2().
        val popupWidth = width - 40f * density
        val left = (width - popupWidth) / 2f
        val bottom = viewHeight2 - 34f * density
        return RectF(left, bottom - footerHeight2(), popupWidth + left, bottom)
    }

}
