package com.torrato.ddz

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import kotlin.math.abs

class MenuPanel(context: Context) : View(context) {

    companion object {
        // 悬停命中编号：>= 此值表示槽位，否则为列表项序号 + 1
        private const val INDEX_SEGMENT_BASE = 9000
    }

    var transitionBitmap: Bitmap? = null
    var actionRect: RectF? = null
    var viewHeight = 0f
    var lastNotifyTime = 0L
    var slideDirection = 0
    var viewWidth = 0f
    var offscreenCanvas: Canvas? = null
    var focused = false
    var currentBitmap: Bitmap? = null
    var renderPage: DisplayPage? = null
    val pages = ArrayList<DisplayPage>()
    val hitRects = ArrayList<RectF>()
    val hitIndices = ArrayList<Int>()
    val density: Float = context.resources.displayMetrics.density
    val dimPaint = Paint()
    var moveDelta = 0
    var bitmapWidth = 0
    var bitmapHeight = 0

    override fun dispatchHoverEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_HOVER_ENTER -> {
                val x = event.x
                val y = event.y
                val slotCount = buildSlots(page).size
                var hit = -1
                for (slot in 0 until slotCount) {
                    val rect = getItemRect2(slot)
                    if (rect != null && rect.contains(x, Ui.topInset + y)) {
                        // Slots are encoded as slot + 9000 and list items as index + 1, so -1
                        // stays "no hit". For example, slot 2 becomes 9002 and item 0 becomes 1.
                        hit = slot + INDEX_SEGMENT_BASE
                        break
                    }
                }
                if (hit < 0) {
                    // List hit rects are recorded while the canvas is translated down by
                    // Ui.topInset, so the pointer is shifted back into that space before testing.
                    val localY = y - Ui.topInset
                    val rectIndex = hitRects.indexOfFirst { it.contains(x, localY) }
                    if (rectIndex >= 0) {
                        val dataIndex = hitIndices.getOrElse(rectIndex) { -1 }
                        if (dataIndex >= 0) {
                            hit = dataIndex + 1
                        }
                    }
                }
                if (hit < 0) return true
                if (hit >= INDEX_SEGMENT_BASE) {
                    val slot = hit - INDEX_SEGMENT_BASE
                    // Hovering the slot that already has focus does nothing, so nothing is
                    // announced again.
                    if (slot == page.pendingId && focused) return true
                    page.pendingId = slot
                    page.pendingText = buildSlots(page).getOrNull(slot)?.first
                } else {
                    val dataIndex = hit - 1
                    // The same applies to the focused list item, but only while no slot is
                    // pending.
                    if (dataIndex == page.index && page.pendingId < 0 && focused) return true
                    page.index = dataIndex
                    page.selectedIndex = findSlotForIndex(dataIndex)
                    // Clearing the pending slot lets getSelectedText return the item label again.
                    page.pendingId = -1
                }
                focused = true
                invalidate()
                announceItemEvent(hit, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                if (AccessibilityHelper.isActive(this)) {
                    announceMenu("")
                }
                return true
            }
            MotionEvent.ACTION_HOVER_EXIT -> {
                if (focused) {
                    focused = false
                    invalidate()
                }
                return true
            }
        }
        return super.dispatchHoverEvent(event)
    }

    fun bodyTextSize(): Float = (if (DisplaySettings.isLargeText()) 14.5f else 13.0f) * density

    fun scrollToOffset(offset: Float): Boolean {
        if (!canScroll(page)) return false
        val current = getScrollOffset(page)
        val max = calcScrollOffset(page)
        val target = offset.coerceIn(0.0f, max)
        // Moves under half a pixel are ignored and report false.
        if (abs(target - current) < 0.5f) return false
        page.scrollOffset = target
        // Within 1 px of the maximum counts as scrolled to the end.
        page.scrolledToEnd = target >= max - 1.0f
        invalidate()
        val now = SystemClock.uptimeMillis()
        // Notifications are sent at most once per 120 ms. The last scroll step inside that window
        // is not reported.
        if (now - lastNotifyTime >= 120L) {
            lastNotifyTime = now
            notifyContentChanged()
        }
        return true
    }

    val currentTitle: String
        get() = page.title

    fun drawDim(canvas: Canvas, amount: Float) {
        // The amount maps to alpha. For example, 0.5 gives 127, and the color becomes black with
        // that alpha, 0x7F000000.
        val alpha = (amount.coerceIn(0.0f, 1.0f) * 255.0f).toInt()
        if (alpha <= 0) return
        dimPaint.color = alpha shl 24
        canvas.drawRect(0.0f, 0.0f, viewWidth, viewHeight, dimPaint)
    }

    fun getSelectedText(): String {
        if (pages.isEmpty() || page.kind != PageKind.LIST) return ""
        if (page.pendingId >= 0) return ""
        return page.items.getOrNull(page.index)?.label ?: ""
    }

    fun isScrollMode(): Boolean = pages.isNotEmpty() && page.scrollMode

    fun getRowValue(index: Int, displayPage: DisplayPage): Int {
        val starts = computePageStarts(displayPage)
        // An out-of-range index falls back to the last start. An empty starts list throws here.
        return if (index >= 0 && index <= starts.lastIndex) starts[index] else starts.last()
    }

    fun getItemOffset(index: Int): Float {
        // Only indices 1 until items.size are located. All others yield -1, which scrollToFocus
        // treats as nothing to scroll.
        if (index > 0 && index < page.items.size) {
            val data = layoutRows()
            val singleRow = data.singleRow
            for (block in singleRow.indices) {
                val start = data.starts[block]
                val count = data.counts[block]
                if (index >= start && index < count + start) {
                    if (singleRow[block]) {
                        return data.tops[block]
                    }
                    // 带分组标题的块，行从标题下方开始
                    val header = if (data.headers[block].length > 0) 12.0f * density + 26.0f * density else 0.0f
                    val blockTop = data.tops[block] + header
                    // Rows are stacked at a fixed height below the block top. The third row of a
                    // block sits two row heights down.
                    return Ui.rowH(DisplaySettings.isLargeText()) * density * (index - start) + blockTop
                }
            }
        }
        return -1.0f
    }

    // 逐项列出朗读文本及其清洗、注音替换情况，用于排查
    fun dumpItems(): ArrayList<String> {
        val list = ArrayList<String>()
        val current = page
        val kind = current.kind
        val message: String
        if (kind != PageKind.LIST) {
            message = "（不是列表页，kind=${kind}；文本页请直接看 readPage）"
        } else {
            if (current.items.isNotEmpty()) {
                val size = current.items.size
                for (i in 0 until size) {
                    val item = current.items[i]
                    val raw = describeItem(item)
                    val phonetic = PhoneticFix.replace(raw)
                    val cleaned = SpeechText.clean(phonetic)
                    val flags = StringBuilder()
                    if (item.label.isBlank()) {
                        flags.append("⚠空标签 ")
                    }
                    if (cleaned.isBlank()) {
                        flags.append("⚠洗成空 ")
                    } else if (cleaned.none { Character.isLetterOrDigit(it) }) {
                        flags.append("⚠无可发音字 ")
                    }
                    if (cleaned != phonetic) {
                        flags.append("改字符${phonetic.length}→${cleaned.length} ")
                    }
                    if (phonetic != raw) {
                        flags.append("注音替换 ")
                    }
                    list.add("${i + 1}. $flags$raw")
                    if (cleaned != phonetic) {
                        list.add("     洗后 → $cleaned")
                    }
                }
                return list
            }
            message = "（这一页是空的）"
        }
        list.add(message)
        return list
    }

    fun sendButtonRect(row: RectF): RectF {
        val inset = 4.0f * density
        val inner = RectF(row.left, row.top + inset, row.right, row.bottom - inset)
        // The send button sits flush right in the row, inset 4 dp at the top and bottom.
        return RectF(inner.right - getSEND_W(), inner.top, inner.right, inner.bottom)
    }

    /**
     * This is a 30 dp square placed 18 dp in from the right edge.
     */
    fun closeButtonRect(): RectF =
        RectF(viewWidth - 48.0f * density, 26.0f * density, viewWidth - 18.0f * density, 56.0f * density)

    fun getCurrentPageNumber(): Int {
        val position = if (page.kind == PageKind.LIST) page.index else page.selectedIndex
        return position + 1
    }

    // 把当前焦点项（或其所在分段）滚入视口
    fun scrollToFocus() {
        if (!canScroll(page)) return
        // On an input page, focus on the last item does not scroll.
        if (isInputPage(page) && page.index >= page.items.size - 1) return
        if (page.scrollMode) {
            var top = getItemOffset(page.index)
            val height = rowHeight(page.index)
            if (top >= 0.0f) {
                val current = getScrollOffset(page)
                val viewport = itemTop(page) - calcTopPadding()
                val format = "滚动 | 大厅跟焦点：项=${page.index} 顶=%.0f 高=%.0f 当前=%.0f 视口=%.0f 上限=%.0f"
                DebugLog.log(String.format(format, top, height, current, viewport, calcScrollOffset(page)))
                // If the item's top is above the view, it is scrolled to the top. Otherwise, if
                // its bottom is below the view, the bottom is aligned to the viewport's bottom
                // edge.
                if (!(top < current)) {
                    val bottom = top + height
                    if (!(bottom > current + viewport)) return
                    top = bottom - viewport
                }
                scrollToOffset(top)
            }
            return
        }
        val layout = buildLayout(page)
        val focusIndex = page.index
        val starts = layout.starts
        var low = 0
        var high = starts.size - 1
        var section = -1
        // 二分查找焦点项所在的分段
        while (low <= high) {
            val mid = (low + high) / 2
            if (starts[mid] <= focusIndex) {
                low = mid + 1
                section = mid
                continue
            }
            high = mid - 1
        }
        if (section < 0) return
        val current = getScrollOffset(page)
        val padding = calcTopPadding()
        val total = itemTop(page)
        val sectionHeight = layout.heights[section]
        val relTop = layout.tops[section] - current
        val relBottom = relTop + sectionHeight
        val viewport = total - padding
        // A section that fits is scrolled only as far as needed to show its bottom. A taller
        // section starting below the top is scrolled so its top meets the view top.
        if (!(relTop < 0.0f)) {
            if (!(sectionHeight > viewport)) {
                if (relBottom > viewport) {
                    scrollToOffset(relBottom - viewport + current)
                }
                return
            }
            if (!(relTop > 0.0f)) return
        }
        scrollToOffset(current + relTop)
    }

    fun titleTextSize(): Float = (if (DisplaySettings.isLargeText()) 20.0f else 17.0f) * density

    // 把指定页画到离屏位图；isCurrent 为 false 时是切页过渡画面，命中区域画完后还原
    fun renderToBitmap(target: DisplayPage, isCurrent: Boolean): Boolean {
        val width = viewWidth
        if (width <= 0.0f) return false
        val height = viewHeight
        if (height <= 0.0f) return false
        val w = width.toInt()
        val h = height.toInt()
        if (w <= 0 || h <= 0) return false
        var bitmap = if (isCurrent) currentBitmap else transitionBitmap
        // Both bitmaps share bitmapWidth and bitmapHeight, so resizing one makes the other
        // mismatch and be reallocated on its next render.
        if (bitmap == null || bitmapWidth != w || bitmapHeight != h || bitmap.isRecycled) {
            bitmap?.let { old -> runCatching { old.recycle() } }
            // If allocation fails, the page is not drawn and the method returns false.
            bitmap = runCatching { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) }.getOrNull()
                ?: return false
            if (isCurrent) {
                currentBitmap = bitmap
            } else {
                transitionBitmap = bitmap
            }
            bitmapWidth = w
            bitmapHeight = h
        }
        val canvas = offscreenCanvas ?: Canvas().also { offscreenCanvas = it }
        canvas.setBitmap(bitmap)
        // Clearing to transparent keeps the previous frame from showing through.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
        // drawBoard rebuilds the hit state, so it is saved first.
        val savedRects = ArrayList(hitRects)
        val savedIndices = ArrayList(hitIndices)
        val savedActionRect = actionRect
        val savedPage = renderPage
        val savedDirection = slideDirection
        renderPage = target
        // For a transition frame, a positive moveDelta slides one way (-1) and anything else
        // slides the other way (1). Current frames use 0.
        slideDirection = if (!isCurrent) (if (moveDelta > 0) -1 else 1) else 0
        hitRects.clear()
        hitIndices.clear()
        actionRect = null
        // Drawing errors are swallowed. The state is still restored and the method returns true.
        runCatching {
            canvas.save()
            canvas.translate(0.0f, Ui.topInset)
            drawBoard(canvas)
            canvas.restore()
        }
        renderPage = savedPage
        slideDirection = savedDirection
        // The current page keeps the hit rects it just drew. A transition frame restores the saved
        // ones so input still targets the visible page.
        if (!isCurrent) {
            hitRects.clear()
            hitRects.addAll(savedRects)
            hitIndices.clear()
            hitIndices.addAll(savedIndices)
            actionRect = savedActionRect
        }
        return true
    }
}
