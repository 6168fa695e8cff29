package com.torrato.ddz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import kotlin.math.max
import kotlin.math.min

class MenuPanel(context: Context, val announcer: MenuScreen) : View(context) {

    var lockedTitle: String? = null

    val pages = ArrayList<DisplayPage>()
    var scrollIndex = 0
    var onDismiss: (() -> Unit)? = null
    var animStartTime = 0L
    var viewWidth = 0f
    var viewHeight2 = 0f
    var lastPrewarmKey: String? = null

    val itemRects = ArrayList<RectF>()
    val itemIndices = ArrayList<Int>()

    val density = context.resources.displayMetrics.density
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun drawItem(canvas: Canvas, item: ActionItem, rect: RectF, selected: Boolean) {
        val radius = 14f * density
        fillPaint.style = Paint.Style.FILL
        fillPaint.alpha = 255
        fillPaint.color = Ui.card()
        canvas.drawRoundRect(rect, radius, radius, fillPaint)

        if (selected) {
            val inset = 1.5f * density
            Ui.round(canvas,
                RectF(rect.left + inset, rect.top + inset, rect.right - inset, rect.bottom - inset),
                12.5f, fillPaint, Ui.pressFill())
        }

        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = (if (selected) 1.6f else 1f) * density
        strokePaint.color = if (item.disabled) Ui.goldLine() else if (selected) Ui.goldLine() else Ui.line()
        canvas.drawRoundRect(rect, radius, radius, strokePaint)

        val padX = 16f * density
        val chevronRight = rect.right - 17f * density
        val chevronSize = 9f * density
        // Text stops 10dp short of the chevron's left edge. At density 1 with rect 0..300: 283 - 9
        // - 10 - 16 = 248px.
        val maxTextWidth = (chevronRight - chevronSize - 10f * density) - (rect.left + padX)
        val cy = rect.centerY()

        // 主文字 15（开关打开时 16）
        val mainSize = (if (AppSettings.isFlagEnabled()) 16f else 15f) * density
        // 注释文字 11（开关打开时 12）
        val subSize = (if (AppSettings.isFlagEnabled()) 12f else 11f) * density
        val subtitle = item.subtitle()

        // 算两条文字整体高度，垂直居中
        textPaint.typeface = Ui.face(true)
        textPaint.textSize = mainSize
        // Metrics are read after each typeface and size are set, so the block height uses both
        // fonts. E.g. ascent -14 and descent 4 for the main line (18), gap 3, ascent -10 and
        // descent 3 for the sub line (13) gives a block of 34; with cy 50 the block top is 33, the
        // main baseline 47 and the sub baseline 64.
        val mainFm = Paint(textPaint).fontMetrics
        textPaint.typeface = Ui.face(false)
        textPaint.textSize = subSize
        val subFm = Paint(textPaint).fontMetrics
        val gap = 3f * density
        val blockHeight = (mainFm.descent - mainFm.ascent) + gap + (subFm.descent - subFm.ascent)
        val blockTop = cy - blockHeight / 2f
        val mainBaseline = blockTop - mainFm.ascent
        val subBaseline = blockTop + blockHeight - subFm.descent

        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Ui.face(true)
        textPaint.textSize = mainSize
        textPaint.color = if (item.disabled) Ui.gold() else Ui.text()
        canvas.drawText(
            AccessibilityHelper.ellipsize(item.label, textPaint, maxTextWidth),
            rect.left + padX, mainBaseline, textPaint
        )

        if (subtitle.isNotBlank()) {
            textPaint.typeface = Ui.face(false)
            textPaint.textSize = subSize
            textPaint.color = if (item.disabled) Ui.goldLine() else Ui.sub()
            canvas.drawText(
                AccessibilityHelper.ellipsize(subtitle, textPaint, maxTextWidth),
                rect.left + padX, subBaseline, textPaint
            )
        }

        Ui.chevron(canvas, chevronRight, cy, chevronSize, strokePaint, Ui.faint())
    }

    fun getPreferredHeight(): Float {
        val inputContentHeight = if (isListPlayable()) {
            val height = viewHeight2
            // At density 1, width 400, height 800: min(120, 124) = 120, plus 108 is 228, plus 52 +
            // 20 + 8 is 308.
            8f * density + (20f * density + (52f * density + (min(viewWidth * 0.3f, height * 0.155f) + 0.135f * height)))
        } else {
            66f * density
        }
        return inputContentHeight
    }

    fun entryCount(): Int {
        return (if (F.kind == PageKind.LIST) F.items else F.pages).size
    }

    fun allItemsAreGallery(): Boolean {
        // No visible items returns false instead of a vacuous true.
        if (F.kind != PageKind.LIST || F.collapsed || isListPlayable()) return false
        val baseSize = countVisibleItems(F)
        if (baseSize <= 0) return false
        for (index in 0 until baseSize) {
            if (F.items[index].style != ButtonStyle.GALLERY) return false
        }
        return true
    }

    // 正文按可用宽度折行，超出最大行数时末行加省略
    fun bodyLines(): List<String> {
        val body = F.body
        if (body.isBlank()) return emptyList()
        textPaint.typeface = Ui.face(false)
        textPaint.textSize = bodyTextSize()
        val text = body.trim()
        val maxWidth = min(viewWidth - 56f * density, 400f * density) - 44f * density
        val lines: List<String>
        if (!(maxWidth <= 0f) && text.isNotEmpty()) {
            val wrapped = ArrayList<String>()
            lines = wrapped
            for (paragraph in text.split("\n")) {
                // A blank paragraph keeps an empty line, so paragraph breaks survive wrapping.
                if (paragraph.isBlank()) {
                    wrapped.add("")
                    continue
                }
                var rest = paragraph
                var fitsTail = false
                // Each pass cuts the longest prefix whose per-character widths fit maxWidth, so a
                // line may break inside a word.
                while (rest.isNotEmpty()) {
                    if (textPaint.measureText(rest) <= maxWidth) {
                        fitsTail = true
                        break
                    }
                    var end = 0
                    var width = 0f
                    while (end < rest.length) {
                        width += textPaint.measureText(rest, end, end + 1)
                        if (width > maxWidth) break
                        end++
                    }
                    // A single character wider than maxWidth is still taken alone, so each pass
                    // consumes at least one character and the loop ends.
                    if (end <= 0) end = 1
                    wrapped.add(rest.substring(0, end))
                    rest = rest.substring(end)
                }
                // The tail that fits whole is added here; an empty remainder adds nothing.
                if (fitsTail) wrapped.add(rest)
            }
        } else {
            lines = emptyList()
        }
        val maxLines = if (AppSettings.isFlagEnabled()) 7 else 9
        if (lines.size <= maxLines) return lines
        val clipped = lines.subList(0, maxLines).toMutableList()
        val last = maxLines - 1
        clipped[last] = AccessibilityHelper.ellipsize(
            "${clipped[last]}${lines[maxLines]}", textPaint,
            min(viewWidth - 56f * density, 400f * density) - 44f * density
        )
        return clipped
    }

    fun drawAvatar(canvas: Canvas, x: Float, y: Float, size: Float,
                   avatar: String, hasBubble: Boolean, avatarId: String, online: Boolean): Float {
        val radius = size / 2f
        val cx = x + radius
        val cy = y
        // With no id there is no bitmap, so the gradient circle and the initial are drawn instead.
        // The callback redraws the view when the image becomes available.
        val bitmap = if (avatarId.isEmpty()) null else AvatarCache.loadBitmap(avatarId) {
            invalidate()
        }
        if (bitmap != null) {
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = Color.WHITE
            // fillPaint is shared, so any leftover shader is cleared first.
            fillPaint.shader = null
            AvatarCache.drawCircleAvatar(canvas, cx, cy, size, bitmap)
            strokePaint.style = Paint.Style.STROKE
            strokePaint.strokeWidth = 1f * density
            strokePaint.color = 0x33FFFFFF
            canvas.drawCircle(cx, cy, radius - 0.5f * density, strokePaint)
        } else {
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = Color.WHITE
            fillPaint.shader = LinearGradient(
                x, cy - radius, x + size, cy + radius,
                Ui.avatarTop(), Ui.avatarBottom(), Shader.TileMode.CLAMP
            )
            canvas.drawCircle(cx, cy, radius, fillPaint)
            fillPaint.shader = null
        }
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Ui.face(false)
        textPaint.color = Color.WHITE
        textPaint.textSize = size * 0.37f
        if (bitmap == null) {
            // The first code point is used, not the first char, so a surrogate pair is not split.
            val label = if (avatar.isEmpty()) "" else String(Character.toChars(avatar.codePointAt(0)))
            canvas.drawText(label, cx, TextHelpers.textWidthOffset(textPaint, 0.36f, cy), textPaint)
        }

        // For size 40: dot 10.4, inset 7.28 from the right and bottom edges.
        val dotSize = size * 0.26f
        if (hasBubble && online) {
            val offset = dotSize * 0.7f
            val dotCx = x + size - offset
            val dotCy = cy + radius - offset
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = Ui.bgTop()
            val dotRadius = dotSize / 2f
            // A larger disc in the background colour is drawn first, leaving a 2dp ring between
            // the dot and the avatar.
            canvas.drawCircle(dotCx, dotCy, dotRadius + 2f * density, fillPaint)
            fillPaint.color = Ui.green()
            canvas.drawCircle(dotCx, dotCy, dotRadius, fillPaint)
        }
        // Returns the x where following content starts, 12dp past the avatar.
        return x + size + 12f * density
    }

    fun announceCurrent(prefix: String) {
        val page = F
        val current = F
        if (current.kind == PageKind.LIST && current.items.isNotEmpty()) {
            // 列表内容变化时，预热前 20 项的朗读文本
            val key = "${current.title}|${current.items.size}|${current.items.first().label}|${current.items.last().label}"
            if (key != lastPrewarmKey) {
                lastPrewarmKey = key
                val texts = ArrayList<String>(min(current.items.size, 20))
                for (item in current.items) {
                    // At most 20 texts. Blank descriptions are skipped and do not count toward the
                    // 20.
                    if (texts.size >= 20) break
                    val itemText = describeItem(item)
                    if (itemText.isNotBlank()) texts.add(itemText)
                }
                if (texts.isNotEmpty()) announcer.menuPrewarm(texts)
            }
        }
        val lines: List<SpeechLine>
        if (page.kind == PageKind.LIST) {
            val notice = pageNotice(page)
            // A page notice takes precedence over the selected item, and only its first part is
            // spoken.
            if (notice != null) {
                announcer.menuAnnounce(listOf(SpeechLine("$prefix${notice.first}。")), true)
                return
            }
            val item = page.items.getOrNull(page.index)
            if (item == null) {
                announcer.menuAnnounce(listOf(SpeechLine("这一页没有内容。")), true)
                return
            }
            lines = listOf(SpeechLine(prefix + describeItem(item)))
        } else {
            val pageIndex = page.pageIndex
            // An out-of-range pageIndex speaks only the prefix.
            val pageText = if (pageIndex >= 0 && pageIndex <= page.pages.lastIndex) page.pages[pageIndex] else ""
            lines = listOf(SpeechLine(prefix + pageText))
        }
        announcer.menuAnnounce(lines, true)
    }

    fun computeBounds(): RectF {
        val width = min(viewWidth - 56f * density, 400f * density)
        val headerHeight = footerHeight() + listSpacing()
        val perPage = itemsPerPage()
        val start = F.pageIndex * perPage
        // At least one row, so an empty page still has height. E.g. 7 items, 5 per page, page 1:
        // start 5, min(7, 10) - 5 = 2 rows.
        val rows = max(1, min(F.items.size, perPage + start) - start).toFloat()
        val contentHeight = (itemHeight() + 0f) * rows + headerHeight
        val height = 10f * density + (calcPageHeight() + contentHeight)
        val totalHeight = viewHeight2
        // Centred in the view. The top goes negative when the panel is taller than the view.
        val top = (totalHeight - height) / 2f
        val left = (viewWidth - width) / 2f
        return RectF(left, top, width + left, height + top)
    }

    fun onSelected(alpha: Boolean) {
        if (pages.isEmpty()) return
        // In this case onDismiss runs at once, without waiting for the animation.
        if (!alpha && hasPending() && lockedTitle != null && F.title == lockedTitle) {
            android.gov.nist.core.mu3bd_2.m("菜单 | 弹窗「", F.title, "」被锁着（强制更新），不许关", GameLog)
            onDismiss?.invoke()
            return
        }
        // While an animation is running, repeated requests are ignored.
        if (animStartTime > 0L) return
        runAfterAnimation { onDismiss?.invoke() }
    }

    fun getItemRect2(index: Int): RectF? {
        val rects = buildSlots(F)
        if (index !in 0 until rects.size) return null

        val offset = listColumns()
        // The first listColumns() indices map to fixed rects: index 0 is the top-left rect, the
        // rest are the button rect.
        if (index < offset) return if (index == 0) getTopLeftRect() else getButtonRect()

        val inputIndex = findInputItemIndex(F)
        if (inputIndex < 0) return null

        // itemRects and itemIndices are parallel lists. An input item that is not laid out gives
        // -1 here and so null.
        val inputRect = itemRects.getOrNull(itemIndices.indexOf(inputIndex)) ?: return null
        val subIndex = index - offset
        val currentItem = F.items.getOrNull(inputIndex)
        // Sub-index 0 is the switch only when the item has both bubbleText and icon.
        val hasSwitch = currentItem?.bubbleText != null && currentItem.icon != null
        return if (subIndex == 0 && hasSwitch) switchRect(inputRect) else getThumbRect(inputRect)
    }

    fun canGoBack(): Boolean {
        return pages.size + scrollIndex > 1 || (!hasPending() && announcer.menuCanBack())
    }

    fun getCurrentRect(): RectF? {
        if (!isInputPage(F)) return null
        // Before layout the size is zero, so there is no rect yet.
        if (viewWidth <= 0f || viewHeight2 <= 0f) return null
        return popupRect()
    }

    fun handleClickAt(x: Float, y: Float): Boolean {
        val inputIndex = findInputItemIndex(F)
        if (inputIndex < 0) return false

        val item = F.items.getOrNull(inputIndex) ?: return false
        val action = item.onSelect ?: return false
        val inputRect = getSelectedRect(this) ?: return false
        // Touches outside the thumb return false, leaving them to the caller.
        if (!getThumbRect(inputRect).contains(x, y)) return false

        // Selection moves to the input item before the action runs, so the action sees it
        // selected.
        if (F.index != inputIndex) {
            F.index = inputIndex
            invalidate()
        }
        GameLog.gesture("菜单", "按下「发送」按钮")
        announcer.menuSfx("enter")
        Haptics.playConfirm()
        action.invoke()
        return true
    }

    fun getItemBounds(): Pair<RectF, RectF>? {
        if (F.kind != PageKind.LIST) return null

        val index = if (isInputPage(F)) {
            F.items.size - 1
        } else {
            findInputItemIndex(F).takeIf { it >= 0 } ?: F.index
        }

        // Tries the popup rect first, then the item's own rect.
        val rect = getCurrentRect() ?: getItemRect(index) ?: return null
        return computeInputRect(rect) to getThumbRect(rect)
    }

    fun isCurrentTitle(title: String): Boolean = pages.isNotEmpty() && F.title == title

    fun notifyContentChanged() {
        val manager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        val screenReaderOn = manager?.isEnabled ?: false
        // No event is built when accessibility is off.
        if (!screenReaderOn) return
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        event.packageName = context.packageName
        event.contentChangeTypes = AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE
        // A failing setSource is reported, but the event is still sent.
        try {
            @Suppress("DEPRECATION")
            event.setSource(this)
        } catch (e: Throwable) { ErrorReporter.Catching.report(e) }
        AccessibilityHelper.sendEvent(this, event)
    }

    fun indexOfText(text: String): Int {
        if (F.kind != PageKind.LIST) return -1
        val query = text.trim()
        if (query.isEmpty()) return -1

        // Order of precedence: exact label, then the мιо and αμ checks on the label, then αμ on
        // text. The first item in list order wins within each step.
        var index = F.items.indexOfFirst { it.label == query }
        if (index >= 0) return index
        index = F.items.indexOfFirst { it.label.мιо(query) }
        if (index >= 0) return index
        index = F.items.indexOfFirst { it.label.αμ(query) }
        if (index >= 0) return index
        return F.items.indexOfFirst { it.text.αμ(query) }
    }
}
