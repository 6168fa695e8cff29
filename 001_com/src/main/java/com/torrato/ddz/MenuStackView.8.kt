package com.torrato.ddz

import android.content.Context
import android.gov.nist.core.mu3bd_2
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Draws one menu page, either a text page with an optional bottom button or a grid of cards.
 * Spoken text goes out through announcer.
 */
class MenuStackView(context: Context, val announcer: MenuAnnouncer) : View(context) {

    val density = resources.displayMetrics.density
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    val clipPath = android.graphics.Path()

    val bounds = Rect()
    val bitmapPaint2 = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    val clipPath2 = android.graphics.Path()

    var viewWidth = 0f
    var viewHeight = 0f

    // 文本页底部按钮的位置，画的时候记下来。
    var closeButtonRect: RectF? = null

    // 可滚动页直接用的分页起点。
    val pageStarts = intArrayOf(0)

    // 画文本页：正文、底部翻页提示和按钮。
    fun drawPageContent(canvas: Canvas) {
        val page = currentPage
        // 居中正文 + 底部翻页提示。正文按 \n 切行。
        val paint = textPaint.apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT
            color = ThemeConfig.resolveColor("#E6EDF3")
            textSize = getTopPadding()
        }
        val lineHeight = paint.textSize * 1.55f
        var y = 92f * density
        val maxY = computeWidth(page)
        // A selectedIndex outside the page list gives an empty body, so nothing is drawn instead
        // of throwing.
        val body = page.pages.getOrElse(page.selectedIndex) { "" }
        for (line in body.split("\n")) {
            canvas.drawText(line, viewWidth / 2f, y, paint)
            y += lineHeight
            // The check runs after a line is drawn, so the first line always appears and no later
            // baseline goes past maxY.
            if (y > maxY) break
        }
        paint.textAlign = Paint.Align.CENTER
        paint.color = ThemeConfig.resolveColor("#5C6B7A")
        paint.textSize = 13f * density
        if (!AppSettings.isReaderOff) {
            val tip = if (AppSettings.isReaderOff) "第%d/%d页 · 点一下继续 · 三指双击返回"
                      else "第%d/%d页 · 上下滑动翻页 · 按住摸读 · 三指双击返回"
            // The page number shown starts at 1: selectedIndex 0 of 3 pages reads 第1/3页.
            canvas.drawText(tip.format(page.selectedIndex + 1, page.pages.size), viewWidth / 2f, viewHeight - 22f * density, paint)
        }

        // A blank label draws no button and leaves closeButtonRect as it was from an earlier
        // frame.
        if (page.closeLabel.isBlank()) return
        // The button leaves 32dp on each side and is capped at 300dp. At density 2 on a 720px
        // view, 720-128=592px, which is under the 600px cap.
        val btnW = min(viewWidth - 64f * density, 300f * density)
        val btnRect = RectF((viewWidth - btnW) / 2f, viewHeight - 140f * density,
            (viewWidth + btnW) / 2f, viewHeight - 94f * density)
        val pending = page.pendingId >= 0

        fillPaint.color = ThemeConfig.resolveColor(if (pending) "#1F6FEB" else "#1A2230")
        canvas.drawRoundRect(btnRect, 12f * density, 12f * density, fillPaint)
        strokePaint.color = ThemeConfig.resolveColor(if (pending) "#7FD1FF" else "#33415A")
        strokePaint.strokeWidth = if (pending) 1.6f * density else 1.2f * density
        canvas.drawRoundRect(btnRect, 12f * density, 12f * density, strokePaint)

        paint.typeface = Typeface.DEFAULT
        paint.color = if (pending) Color.WHITE else ThemeConfig.getBackgroundColor()
        paint.textSize = calcLineHeight()
        val cx = btnRect.centerY()
        canvas.drawText(
            AccessibilityHelper.fit(page.closeLabel, paint, btnW - 32f * density),
            viewWidth / 2f,
            cx - (paint.descent() + paint.ascent()) / 2f,
            paint
        )
        // Stored after drawing, so taps are tested against the rectangle from the most recent
        // frame.
        closeButtonRect = btnRect
    }

    // 画一张卡片：有图就画图，没图就画几何图标和名字，再画描边、选中徽记和下方标题。
    fun drawCard(canvas: Canvas, it: ActionItem, rect: RectF, isFocused: Boolean) {
        val cornerRadius = 12f * density
        // Keeps 22dp under the card for the caption, but the card never gets shorter than 40dp.
        val card = RectF(rect.left, rect.top, rect.right, (rect.bottom - 22f * density).coerceAtLeast(rect.top + 40f * density))
        var bg: Bitmap? = null
        if (it.artKey.isNotEmpty()) {
            if (it.artKey.startsWith("bd:")) {
                // 内置图：按编号取，没好就先请求，好了再重画。
                val id = it.artKey.removePrefix("bd:").toIntOrNull() ?: 0
                val cached = BundledArt.cached(id)
                if (cached == null) {
                    // The first frame shows the drawn placeholder. The callback may run off the UI
                    // thread, so it uses postInvalidate.
                    BundledArt.request(id) { postInvalidate() }
                } else {
                    bg = cached
                }
            } else {
                val key = it.artKey
                if (key.isNotEmpty()) {
                    val cache = ArtCache.memory
                    // Reads from the shared memory cache are locked on the cache object.
                    val cached = synchronized(cache) { cache.get(key) }
                    if (cached == null) {
                        // 内存里没有：文件够大就后台解码，否则重新获取。
                        val file = ArtCache.fileFor(key)
                        if (file != null) {
                            // Files under 512 bytes are not decoded and are fetched again.
                            if (file.exists() && file.length() >= 512L) {
                                // add succeeds only when the key is not already pending, so
                                // repeated frames start one decode thread per key.
                                if (ArtCache.pendingKeys.add("decode:$key")) {
                                    Thread(DecodeTask(key, file)).start()
                                }
                            } else {
                                ArtCache.fetch(key)
                            }
                        }
                    } else {
                        bg = cached
                    }
                }
            }
        }

        canvas.save()
        // Clipping to the rounded card gives the bitmap or fill rounded corners. It is undone at
        // restore, before the outline, so the stroke is not cut.
        clipPath.reset(); clipPath.addRoundRect(card, cornerRadius, cornerRadius, android.graphics.Path.Direction.CW)
        canvas.clipPath(clipPath)

        if (bg != null) {
            val bmpW = bg.width.toFloat(); val bmpH = bg.height.toFloat()
            val targetRatio = card.width() / card.height()
            val srcW: Float; val srcH: Float
            // Centre-crop to the card ratio. A 400x200 bitmap on a square card uses a 200x200
            // source with offsetX 100.
            if (bmpW / bmpH > targetRatio) { srcW = bmpH * targetRatio; srcH = bmpH } else { srcW = bmpW; srcH = bmpW / targetRatio }
            val offsetX = (bmpW - srcW) / 2f; val offsetY = (bmpH - srcH) / 2f
            bounds.set(offsetX.toInt(), offsetY.toInt(), (offsetX + srcW).toInt(), (offsetY + srcH).toInt())
            canvas.drawBitmap(bg, bounds, card, bitmapPaint2)
        } else {
            fillPaint.color = colorFor(it)
            canvas.drawRect(card, fillPaint)
            val icon = it.glyph
            val disabled = it.disabled
            val white = ThemeConfig.isWhiteSkin
            val tint = when {
                icon == "gal.white" && disabled -> 0xFFB7791F.toInt()
                icon == "gal.white" -> 0xFF6B7280.toInt()
                disabled -> Ui.gold()
                icon == "gal.black" && white -> 0xFF9AA0AA.toInt()
                white -> 0xFF6B7280.toInt()
                else -> ThemeConfig.resolveColor("#8A9099")
            }
            // The icon scales with 17% of the card's shorter side.
            val size = min(card.width(), card.height()) * 0.17f
            val cx = card.centerX()
            val cy = card.centerY() - card.height() * 0.07f
            strokePaint.style = Paint.Style.STROKE
            strokePaint.strokeWidth = 1.6f * density
            strokePaint.strokeCap = Paint.Cap.ROUND
            strokePaint.strokeJoin = Paint.Join.ROUND
            strokePaint.color = tint
            fillPaint.color = tint

            when (icon) {
                "gal.upload" -> {
                    strokePaint.strokeWidth = 2.2f * density
                    canvas.drawLine(cx - size * 0.86f, cy, cx + size * 0.86f, cy, strokePaint)
                    canvas.drawLine(cx, cy - size * 0.86f, cx, cy + size * 0.86f, strokePaint)
                }
                "gal.follow" -> {
                    // 关注：两张错开的圆角纸，后一张用封面色描边，前一张用图标色描边。
                    val bookW = size * 1.3f
                    val bookH = size * 1.55f
                    val cover = if (ThemeConfig.isWhiteSkin) 0xFFC3C9D2.toInt() else ThemeConfig.resolveColor("#4E5C6B")
                    strokePaint.color = cover
                    canvas.drawRoundRect(RectF(cx - bookW * 0.72f, cy - bookH * 0.5f, cx + bookW * 0.4f, cy + bookH * 0.62f), size * 0.3f, size * 0.3f, strokePaint)
                    strokePaint.color = tint
                    canvas.drawRoundRect(RectF(cx - bookW * 0.4f, cy - bookH * 0.62f, cx + bookW * 0.72f, cy + bookH * 0.5f), size * 0.3f, size * 0.3f, strokePaint)
                }
                "gal.pending" -> {
                    strokePaint.strokeWidth = 1.7f * density
                    canvas.drawCircle(cx, cy, size * 0.92f, strokePaint)
                    canvas.drawLine(cx, cy, cx, cy - size * 0.5f, strokePaint)
                    canvas.drawLine(cx, cy, cx + size * 0.42f, cy + size * 0.18f, strokePaint)
                }
                "gal.alpha" -> {
                    strokePaint.strokeWidth = 1.7f * density
                    canvas.drawCircle(cx, cy, size * 0.92f, strokePaint)
                    fillPaint.style = Paint.Style.FILL
                    fillPaint.color = tint
                    canvas.drawArc(RectF(cx - size * 0.92f, cy - size * 0.92f, cx + size * 0.92f, cy + size * 0.92f), 90f, 180f, true, fillPaint)
                }
                "gal.white" -> {
                    canvas.drawCircle(cx, cy, size * 0.62f, fillPaint)
                    strokePaint.strokeWidth = 1.6f * density
                    val count = 8
                    repeat(count) { i ->
                        val angle = Math.toRadians((i * 360 / count).toDouble())
                        val cosA = cos(angle).toFloat(); val sinA = sin(angle).toFloat()
                        canvas.drawLine(
                            cx + cosA * size * 0.86f, cy + sinA * size * 0.86f,
                            cx + cosA * size * 1.22f, cy + sinA * size * 1.22f,
                            strokePaint
                        )
                    }
                }
                "gal.black" -> {
                    canvas.drawCircle(cx, cy, size * 1.0f, fillPaint)
                    // Painting an offset circle in the card colour over the disc leaves a
                    // crescent. tint is restored afterwards for later fills.
                    fillPaint.color = colorFor(it)
                    canvas.drawCircle(cx + size * 0.46f, cy - size * 0.42f, size * 0.88f, fillPaint)
                    fillPaint.color = tint
                }
                else -> {
                    val imgW = size * 1.5f; val imgH = imgW * 0.74f
                    val imgRect = RectF(cx - imgW / 2f, cy - imgH / 2f, cx + imgW / 2f, cy + imgH / 2f)
                    canvas.drawRoundRect(imgRect, 4f * density, 4f * density, strokePaint)
                    canvas.drawCircle(imgRect.left + imgH * 0.3f, imgRect.top + imgH * 0.28f, imgH * 0.075f, strokePaint)
                    // The clip was applied when clipPath was passed to the canvas, so the path can
                    // be reused here for drawing.
                    clipPath.reset()
                    clipPath.moveTo(imgRect.left + imgW * 0.1f, imgRect.bottom - imgH * 0.1f)
                    clipPath.lineTo(imgRect.left + imgW * 0.4f, cy + imgH * 0.08f)
                    clipPath.lineTo(imgRect.left + imgW * 0.6f, imgRect.bottom - imgH * 0.22f)
                    clipPath.lineTo(imgRect.right - imgW * 0.1f, imgRect.bottom - imgH * 0.1f)
                    canvas.drawPath(clipPath, strokePaint)
                }
            }

            val labelSize = 11f * density
            textPaint.typeface = Ui.face(false)
            textPaint.textSize = labelSize
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.color = when {
                icon == "gal.white" && disabled -> 0xFF8A5A12.toInt()
                icon == "gal.white" -> 0xFF37404D.toInt()
                disabled -> Ui.gold()
                else -> Ui.text()
            }
            val label = it.label
            // Only labels that are too wide and longer than 3 characters split, with the first 3
            // characters on line one.
            val lines = if (textPaint.measureText(label) <= card.width() - 12f * density || label.length <= 3)
                listOf(label) else listOf(label.take(3), label.drop(3))
            // Two-line labels start 12dp higher so the second line ends where a single line would
            // sit.
            val labelBase = card.bottom - labelSize - if (lines.size == 1) 0f * density else 12f * density
            lines.forEachIndexed { n, line -> canvas.drawText(line, cx, labelBase + n * 12f * density, textPaint) }
            // Alignment goes back to LEFT because textPaint is shared with other drawing.
            textPaint.textAlign = Paint.Align.LEFT
        }
        canvas.restore()

        // 焦点或选中时的描边
        val highlighted = isFocused || it.disabled
        val strokeW = if (highlighted) 2f else 1f
        strokePaint.strokeWidth = strokeW * density
        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = if (highlighted) Ui.gold() else ThemeConfig.resolveColor("#2E3034")
        canvas.drawRoundRect(card, cornerRadius, cornerRadius, strokePaint)

        // 焦点外暈
        if (isFocused) {
            strokePaint.strokeWidth = 1.2f * density
            fillPaint.color = 0
            val glowRect = RectF(card.left - 2.5f * density, card.top - 2.5f * density,
                card.right + 2.5f * density, card.bottom + 2.5f * density)
            // The glow grows by 2.5dp on every side and in corner radius, so its corners follow
            // the card's.
            canvas.drawRoundRect(glowRect, cornerRadius + 2.5f * density, cornerRadius + 2.5f * density, strokePaint)
        }

        // 禁用笔记徽记（粗勾 + 金底）
        if (it.disabled) {
            val r = 11f * density
            val bx = card.right - r - 6f * density
            val by = card.top + r + 6f * density
            fillPaint.color = Ui.gold()
            canvas.drawCircle(bx, by, r, fillPaint)
            strokePaint.color = ThemeConfig.resolveColor("#221A05")
            strokePaint.strokeWidth = 2.2f * density
            strokePaint.strokeCap = Paint.Cap.ROUND
            clipPath.reset()
            clipPath.moveTo(bx - r * 0.46f, by + r * 0.04f)
            clipPath.lineTo(bx - r * 0.08f, by + r * 0.42f)
            clipPath.lineTo(bx + r * 0.48f, by - r * 0.40f)
            canvas.drawPath(clipPath, strokePaint)
        }

        // 卡片下方的标题，放不下就截断
        textPaint.typeface = Ui.face(false)
        textPaint.textSize = 10.5f * density
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.color = if (it.disabled) Ui.gold() else if (isFocused) Ui.text() else Ui.sub()
        canvas.drawText(
            AccessibilityHelper.fit(it.displayLabel(), textPaint, rect.width()),
            rect.centerX(),
            rect.bottom - 4f * density,
            textPaint,
        )
        textPaint.textAlign = Paint.Align.LEFT
    }

    // 一页放得下的行数。
    fun computeLinesPerPage(): Int {
        // Before layout gives a height, 1600px is assumed.
        val h = if (viewHeight > 0f) viewHeight else 1600f
        val available = h - 90f * density - calcPageHeight() - 10f * density - footerHeight() - listSpacing()
        val bodySize = rowHeight() + 0f
        // Always at least one line per page, even when the reserved space exceeds the height.
        return max(1, (available / bodySize).toInt())
    }

    // 播报当前页：焦点项、列表当前项或本页正文。
    fun announcePage(announcements: ArrayList<TextPayload>) {
        val page = currentPage
        val focused = getCurrentSlot(page)
        when {
            focused != null -> announcements.add(TextPayload("${focused.first}。"))
            page.kind == PageKind.LIST -> {
                // An index outside the list returns without calling the announcer at all.
                val item = page.items.getOrNull(page.index) ?: return
                announcements.add(TextPayload(describeItem(item)))
            }
            else -> mu3bd_2.ɑ(page.pages.getOrElse(page.selectedIndex) { "" }, announcements)
        }
        announcer.menuAnnounce(announcements, true)
    }

    // 分页起点。缓存键由 payload/position/lastPosition/anchor/offset 组成，变化时重算并缓存。
    fun computePageStarts(page: DisplayPage): IntArray {
        val total = countVisibleItems(page)
        // An empty page still has one start, 0.
        if (total <= 0) return intArrayOf(0)
        if (canScroll(page)) return pageStarts
        val gap = 12f * density
        val row = if (allItemsAreGallery()) calcListHeight() else footerHeight2()
        val footerReserve = if (isInputPage(currentPage)) 40f * density + row else 46f * density
        val usable = (if (viewHeight > 0f) viewHeight else 1600f) - 92f * density - footerReserve
        // At least one row per page. With 1000px usable, 100px rows and a 24px gap, that is 8.
        val perPage = max(1, (usable / (row + gap)).toInt())
        val anchor = if (page.focusable) 1 else if (page.collapsed) 2 else 0
        // Focusable and collapsed pages step by this fixed count instead of by groups.
        val offset = if (page.collapsed) computeLinesPerPage() else max(1, total)
        val items = page.items
        // The list is compared by identity. Any change to the list object, count, rows per page,
        // anchor or step recomputes the starts.
        val unchanged = items === page.payload && total == page.position &&
            perPage == page.lastPosition && anchor == page.anchor && offset == page.offset
        if (unchanged) return page.progress
        page.payload = items; page.position = total; page.lastPosition = perPage
        page.anchor = anchor; page.offset = offset
        val result = if (page.focusable || page.collapsed) {
            (0 until total step offset).toList()
        } else {
            val icons = BooleanArray(total) { items[it].style == ButtonStyle.ICON }.toList()
            val lobbies = BooleanArray(total) { items[it].style == ButtonStyle.LOBBY }.toList()
            val art = BooleanArray(total) { items[it].style == ButtonStyle.GALLERY }.toList()
            val flags = GameLoader.groupFlags(icons, lobbies, art)
            val starts = mutableListOf<Int>()
            var acc = 0
            for (group in flags) {
                // Each group counts as one row and is never split. A new page begins at a group's
                // first index once perPage groups are placed.
                if (acc >= perPage) { starts.add(group[0]); acc = 0 }
                acc += 1
            }
            // The first page must start at index 0 even when no group break was recorded.
            if (starts.isEmpty() || starts[0] != 0) starts.add(0, 0)
            starts.toList()
        }
        // An empty result still yields the single start 0.
        val array = if (result.isEmpty()) intArrayOf(0) else result.toIntArray()
        page.progress = array
        return array
    }

}
