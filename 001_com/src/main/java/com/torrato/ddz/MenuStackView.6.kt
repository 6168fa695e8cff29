package com.torrato.ddz

import android.content.Context
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.view.animation.PathInterpolator

class MenuStackView(context: Context) : View(context) {

    var transitionRect: RectF? = null
    var transitionActive = false
    var animStartTime = 0L
    var viewHeight = 0f
    var slideStartTime = 0L
    var animAmount = 0f
    var transitionStep = 0
    var slideFromPage: DisplayPage? = null
    var pushDuration = 0f
    var transitionStartTime = 0L
    var transitionOffset = 0f
    var slideToPage: DisplayPage? = null
    var animDone = false
    var onAnimationEnd: (() -> Unit)? = null
    var transitionFrameTime = 0L
    val announcer: MenuScreen
    val pageStack: ArrayList<DisplayPage>
    val itemRects: ArrayList<RectF>
    val itemIndices: ArrayList<Int>
    val density: Float
    val defaultDuration: Float
    val fastDuration: Float
    val easing: PathInterpolator

    // 只有可滚动的普通列表页才按滚动位置移焦点。
    fun canScroll(page: DisplayPage): Boolean {
        if (page.kind != PageKind.LIST) return false
        if (page.showBrand || page.isPopup || page.fixedLayout) return false
        if (countVisibleItems(page) <= 0) return false
        return viewHeight > 0f
    }

    fun turnPage(step: Int, silent: Boolean): Boolean {
        val slots = buildSlots(currentPage)
        if (slots.isEmpty()) return turnPage2(step, silent)
        val pageCount = currentPage.textPages.size
        // Positions run over every text page plus one extra for the button row. With 3 text pages,
        // limit is 4, and target 3 puts focus on the last button slot.
        val limit = pageCount + 1
        // 焦点在按钮上时从最后一页之后算起。
        val target = (if (currentPage.pendingId < 0) currentPage.selectedIndex else pageCount) + step
        val payload: TextPayload
        // Stepping below page 0 or past the button position only plays the border sound and speaks
        // a boundary message. The caller gets false and focus stays put.
        if (target < 0) {
            if (silent) return false
            announcer.menuSfx("border")
            payload = TextPayload("已经是第一页。")
        } else {
            if (target < limit) {
                val page = currentPage
                if (target < pageCount) {
                    page.pendingId = -1
                    currentPage.selectedIndex = target
                } else {
                    page.pendingId = slots.size - 1
                }
                invalidate()
                if (silent) return true
                if (AppSettings.isFocusSfxOn()) announcer.menuSfx("focus") else Haptics.playFocus()
                val parts = ArrayList<TextPayload>()
                if (target < pageCount && pageCount > 1 && AppSettings.isPagingOn()) {
                    parts.add(TextPayload("第${target + 1}页，共$pageCount 页。"))
                }
                announcePage(parts)
                announcer.menuAnnounce(parts, true)
                return true
            }
            if (silent) return false
            announcer.menuSfx("border")
            payload = TextPayload("已经是最后一个，${slots.last().first}。")
        }
        announcer.menuAnnounce(listOf(payload), true)
        return false
    }

    /**
     * Before any start time is set this returns 0. Once the animation is marked done it returns 1.
     */
    fun getAnimationProgress(): Float {
        if (animDone) return 1f
        if (animStartTime <= 0L) return 0f
        // Popup pages use pushDuration when one is set, falling back to fastDuration. All other
        // pages use defaultDuration.
        val duration = if (pageStack.isNotEmpty() && currentPage.isPopup) {
            if (pushDuration > 0f) pushDuration else fastDuration
        } else {
            defaultDuration
        }
        // Elapsed time is clamped to 0..1 before easing, so late frames stay at the final value.
        // With a 300 ms duration and 150 ms elapsed, the raw t is 0.5.
        val t = (SystemClock.uptimeMillis() - animStartTime) / duration
        return easing.getInterpolation(t.coerceIn(0f, 1f))
    }

    fun setFootNote(text: String) {
        // Setting the same text again skips the redraw.
        if (currentPage.footNote == text) return
        currentPage.footNote = text
        invalidate()
    }

    fun itemIndexAt(x: Float, y: Float): Int {
        if (currentPage.kind != PageKind.LIST) return -1
        val pos = itemRects.indexOfFirst { it.contains(x, y) }
        if (pos < 0) return -1
        var result = -1
        // itemRects and itemIndices are read as parallel lists. A hit rect without a matching
        // index, or one whose index is past the item list, yields -1.
        if (pos >= 0 && pos <= itemIndices.lastIndex) {
            val index = itemIndices[pos]
            if (index < currentPage.items.size) result = index
        }
        return result
    }

    fun moveFocusBy(delta: Int) {
        if (currentPage.kind != PageKind.LIST) return
        val target = getRowValue(currentPage.selectedIndex, currentPage) + delta
        // Running past the last item plays an error sound instead of wrapping.
        if (target < currentPage.items.size) {
            selectItem(target, false)
        } else {
            announcer.menuSfx("error")
        }
    }

    fun animateThen(onEnd: () -> Unit) {
        // With animation off or animAmount at 0, onEnd runs at once. Otherwise it replaces any
        // callback still pending and the progress clock restarts.
        if (AppSettings.isAnimationOn() && animAmount > 0f) {
            clearTransition()
            animDone = false
            animStartTime = SystemClock.uptimeMillis()
            onAnimationEnd = onEnd
            invalidate()
            return
        }
        onEnd()
    }

    // 从当前焦点往后循环找首字母匹配的条目。
    fun jumpToLetter(c: Char) {
        if (currentPage.kind != PageKind.LIST) return
        val size = currentPage.items.size
        if (size == 0) return
        // The scan starts at the item after the focus and wraps round. The focused item is checked
        // last, so it matches only when nothing else does.
        for (step in 1..size) {
            val index = (currentPage.focusIndex + step) % size
            val item = currentPage.items[index]
            var key = item.shortcut
            // A shortcut of ' ' means the item has none, so the uppercased first label character
            // is used. The match against c is exact, so c must be uppercase to hit a label.
            if (key == ' ') {
                key = item.label.firstOrNull()?.uppercaseChar() ?: ' '
            }
            if (key == c) {
                currentPage.focusIndex = index
                currentPage.selectedIndex = findSlotForIndex(index)
                // The page index is clamped to at least one page. An item past the last computed
                // page start still maps to a valid page.
                currentPage.selectedIndex = currentPage.selectedIndex.coerceIn(
                    0, maxOf(0, maxOf(1, computePageStarts(currentPage).size) - 1)
                )
                scrollToCurrentItem()
                invalidate()
                if (AppSettings.isFocusSfxOn()) announcer.menuSfx("focus") else Haptics.playFocus()
                announceMenu("")
                return
            }
        }
        announcer.menuSfx("error")
        announcer.menuAnnounce(listOf(TextPayload("没有以 $c 开头的条目。")), true)
    }

    fun currentTitle(): String = currentPage.title

    // 焦点跟随眼前第一个完整可见的条目，没有就取露出一半以上的那个。
    fun syncFocusToScroll() {
        if (!canScroll(currentPage)) return
        val layout = buildLayout(currentPage)
        val indices = layout.indices
        if (indices.isEmpty()) return
        val scroll = currentScroll(currentPage)
        val skipInput = isInputPage(currentPage) && currentPage.items.isNotEmpty()
        var fullyVisible = -1
        var target = -1
        for (k in indices.indices) {
            val top = layout.tops[k] - scroll
            if (top >= 0f) {
                fullyVisible = indices[k]
                break
            }
            // A row counts as half shown when its midpoint is on screen. With top -30 and height
            // 80, -30 + 40 = 10 ≥ 0, so it qualifies.
            if (target < 0 && layout.heights[k] * 0.5f + top >= 0f) {
                target = indices[k]
            }
        }
        if (fullyVisible >= 0) target = fullyVisible
        if (target < 0) return
        // On an input page, scrolling never moves focus onto the last row or beyond it.
        if (skipInput && target >= currentPage.items.size - 1) return
        if (currentPage.focusIndex != target) {
            DebugLog.log("滚动 | 焦点落到眼前第 %d 项（滚动时它一动没动）".format(target))
            currentPage.focusIndex = target
            invalidate()
        }
    }

    fun linesHeight(): Float {
        val count = listLines().size
        return if (count <= 0) {
            0f
        } else {
            // Lines use 1.5× the font size plus 18 dp of padding. With font 16 and 3 lines, that
            // is 72 + 18 × density.
            val lines = getFontSize() * 1.5f * count
            18f * density + lines
        }
    }

    fun clearStack() {
        // An empty stack is a no-op, so nothing is logged or re-announced.
        if (pageStack.isEmpty()) return
        DebugLog.log("菜单 | 清空菜单栈（原 ${pageStack.size} 层）—— 房间面板接管")
        pageStack.clear()
        updateAnnouncement()
        invalidate()
    }

    fun focusItem(i: Int) {
        if (currentPage.kind != PageKind.LIST) return
        selectItem(i.coerceIn(0, maxOf(0, currentPage.items.size - 1)), false)
    }

    fun popPage(silent: Boolean) {
        val page = currentPage
        // The stack must not be empty here, since removeAt on an empty list throws.
        pageStack.removeAt(pageStack.size - 1)
        clearHighlight(this)
        DebugLog.log("菜单 | 出栈 -> 第 ${pageStack.size} 层「${currentPage.title}」")
        updateAnnouncement()
        // Popups close without a slide and drop any slide state. Other pages slide back in
        // direction -1.
        if (page.isPopup) {
            clearTransition()
            slideStartTime = 0L
            slideFromPage = null
            slideToPage = null
        } else {
            startSlide(-1, page)
        }
        invalidate()
        if (!silent) {
            announcer.menuSfx("cd")
            announceMenu("返回 ")
        }
        announcer.menuSettled(currentPage.title)
    }

    fun describeState(): String {
        val page = currentPage
        val title = page.title + if (!page.titleVisible) "（不显示）" else ""
        val kind = page.kind
        val brand = if (kind == PageKind.LIST && page.showBrand) " 品牌=示例品牌" else ""
        val topBar = if (kind == PageKind.LIST && page.hasTopBar) " 顶栏=返回+更多" else ""
        val slot = getCurrentSlot(page)
        val focus = if (slot != null) " 焦点=按钮:${slot.first}" else ""
        val scroll = if (canScroll(page)) {
            " 滚动=${currentScroll(page).toInt()}/${calcScrollOffset(page).toInt()}"
        } else {
            ""
        }
        val score = if (page.score.isNotBlank()) " 积分=${page.score}" else ""
        val summary = when (kind) {
            PageKind.LIST -> {
                val pageCount = maxOf(1, computePageStarts(page).size)
                "列表 标题=$title 项数=${page.items.size} 焦点=${page.focusIndex}" +
                    " 第${page.selectedIndex + 1}页/共${pageCount}页 深度=${pageStack.size}" +
                    brand + topBar + focus + scroll + score
            }
            PageKind.TEXT -> {
                val closeLabel = page.closeButtonLabel
                val close = if (closeLabel.isNotBlank()) " 关闭按钮=$closeLabel" else ""
                "文本 标题=$title 段数=${page.paragraphs.size}" +
                    " 第${page.selectedIndex + 1}页/共${page.textPages.size}页 深度=${pageStack.size}" +
                    focus + close
            }
        }
        if (kind != PageKind.LIST) return summary
        val lines = page.items.mapIndexed { i, item ->
            val builder = StringBuilder("$i:${item.label}")
            val rect = getItemRect(i) ?: RectF()
            val value = item.valueText()
            if (value.isNotBlank()) {
                builder.append("=")
                builder.append(value)
            }
            if (item.subItems.isNotEmpty()) {
                builder.append("+更多(")
                builder.append(item.subItems.size)
                builder.append(")")
            }
            if (item.hint.isNotBlank()) {
                builder.append("｜")
                builder.append(item.hint)
            }
            // Labels follow the enum ordinal, so reordering the style enum changes these tags.
            // Ordinal 0 adds nothing.
            when (item.style.ordinal) {
                1 -> builder.append(" [气泡·我·靠右]")
                2 -> builder.append(" [气泡·对方·靠左]")
                3 -> builder.append(" [输入框]")
                4 -> builder.append(" [进度条]")
                5 -> builder.append(" [按钮]")
                6 -> builder.append(" [账单]")
                7 -> builder.append(" [图标]")
                8 -> builder.append(
                    describeBounds("卡片", rect.centerX() to rect.centerY(), rect).ifBlank { " [卡片]" }
                )
                9 -> builder.append(" [图格]")
            }
            if (item.onSend != null) {
                var sendCenter: Pair<Float, Float>? = null
                if (isInputPage(currentPage)) {
                    val current = getCurrentRect()
                    if (current != null) {
                        val thumb = getThumbRect(current)
                        sendCenter = thumb.centerX() to thumb.centerY()
                    }
                }
                builder.append(describeBounds("发送按钮", sendCenter, getThumbRect(rect)))
            }
            builder.toString()
        }
        return summary + " :: " + lines.joinToString(" ; ")
    }

    fun scoreWidth(): Float {
        return if (currentPage.score.isBlank()) {
            0f
        } else {
            val width = if (AppSettings.isLargeText()) 96f else 88f
            // With density 2 and large text, the width is 96 × 2 + 12 × 2 = 216.
            width * density + 12f * density
        }
    }

    fun slotLabel(index: Int, entries: List<Pair<Int, Int>>): String? {
        val entry = entries.getOrNull(index) ?: return null
        // A first value of 0 marks a button slot, and the second value indexes the buttons.
        // Otherwise the second value is a zero-based item, shown one-based.
        return if (entry.first == 0) {
            buildSlots(currentPage).getOrNull(entry.second)?.first
        } else {
            "第 ${entry.second + 1} 项"
        }
    }

    fun inputTextRect(rect: RectF): RectF {
        val inset = 4f * density
        val inner = RectF(rect.left, rect.top + inset, rect.right, rect.bottom - inset)
        // Room for the switch button is reserved only when the input page's last item has a switch
        // target. The send button's space on the right is always reserved.
        val switchTarget = if (isInputPage(currentPage)) currentPage.items.lastOrNull()?.switchTarget else null
        val left = if (switchTarget != null) inner.left + SWITCH_W + INPUT_SEND_GAP else inner.left
        return RectF(left, inner.top, inner.right - SEND_W - INPUT_SEND_GAP, inner.bottom)
    }

    fun activateFocused(): Boolean {
        val item = currentPage.items.getOrNull(currentPage.focusIndex)
        if (item == null) {
            announcer.menuSfx("error")
            return false
        }
        announcer.menuSfx("enter")
        startHighlight()
        DebugLog.log("注入 | 激活「${item.label}」")
        item.onActivate()
        return true
    }

    fun focusSwitchButton(): Boolean {
        if (currentPage.kind == PageKind.LIST && currentPage.items.isNotEmpty()) {
            val index = findInputItemIndex(currentPage)
            // All three are needed to move focus to the switch: an input item, a switch target
            // with a handler, and a button slot keyed by the switch label.
            if (index < 0) return false
            val item = currentPage.items[index]
            val target = item.switchTarget ?: return false
            if (item.onSwitch == null) return false
            val slot = indexOfKey(buildSwitchLabel(target))
            if (slot < 0) return false
            currentPage.pendingId = slot
            currentPage.focusedButtonKey = buildSwitchLabel(target)
            currentPage.focusIndex = index
            currentPage.selectedIndex = findSlotForIndex(index)
            invalidate()
            return true
        }
        return false
    }

    fun clearTransition() {
        // With no transition rect the other transition fields are left untouched.
        if (transitionRect == null) return
        transitionRect = null
        transitionStartTime = 0L
        transitionActive = false
        transitionFrameTime = 0L
        transitionOffset = 0f
        transitionStep = 0
    }

    fun listViewport(page: DisplayPage): Float {
        // The list gets 76% of the view height, minus 100 dp when a close button is shown.
        return if (page.closeButtonLabel.isNotBlank()) viewHeight * 0.76f - 100f * density else viewHeight * 0.76f
    }

    fun getItemRect(i: Int): RectF? {
        if (currentPage.kind != PageKind.LIST) return null
        val pos = itemIndices.indexOf(i)
        if (pos < 0) return null
        return itemRects.getOrNull(pos)
    }

    // 负值表示尚未初始化；输入页一开始就停在底部，并跟着底部走。
    fun currentScroll(page: DisplayPage): Float {
        if (page.scrollOffset >= 0f) {
            // Pinned pages re-snap to the bottom on every call, so added content keeps the bottom
            // in view.
            if (page.scrollPinned) {
                val bottom = calcScrollOffset(page)
                if (bottom != page.scrollOffset) {
                    page.scrollOffset = bottom
                }
            }
            return page.scrollOffset
        }
        var offset = 0f
        if (isInputPage(page)) {
            offset = calcScrollOffset(page)
        }
        // Only input pages start pinned.
        page.scrollPinned = isInputPage(page)
        page.scrollOffset = offset
        return offset
    }
}
