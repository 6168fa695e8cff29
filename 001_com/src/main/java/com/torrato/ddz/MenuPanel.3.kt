package com.torrato.ddz

import android.content.Context
import android.graphics.RectF
import android.os.SystemClock
import android.view.View

// This excerpt is one portion of the menu panel class. It covers the breadcrumb and
// accessibility text, focus movement between slots, building and laying out the rows,
// and touch and highlight geometry. The other portions hold the rest of the class.
//
// Used here, declared in other parts of the class:
// fun buildItemOrder(panel: MenuPanel): List<Pair<Int, Int>>
// fun findInputItemIndex(target: DisplayPage): Int
// fun getSelectedRect(panel: MenuPanel): RectF?
// fun clearHighlight(panel: MenuPanel)
// fun buildSwitchLabel(tag: String): String
// fun describeItem(item: ActionItem): String
// fun isInputPage(target: DisplayPage): Boolean
// fun getThumbRect(rect: RectF): RectF
// fun getButtonRect(): RectF
// fun itemAt(x: Float, y: Float): Int
// fun resolveLabel(i: Int, list: List<Pair<Int, Int>>): String?
// fun getItemRect(i: Int): RectF?
// fun computePageStarts(target: DisplayPage): IntArray
// fun switchRect(rect: RectF): RectF?
// fun getAnimProgress(): Float
// fun getPreferredHeight(): Float
// fun announceMenu(prefix: String)
// fun canGoBack(): Boolean
// fun hasPending(): Boolean
// fun moveSelection2(i: Int, z: Boolean): Boolean
// private val page: DisplayPage
// private val hasPage: Boolean
// val density: Float
// val animDuration2: Long
class MenuPanel(context: Context) : View(context) {
    lateinit var announcer: MenuScreen

    var touchRect: RectF? = null
    var bannerLabel: Long = 0L
    var bounds2: RectF? = null
    var centerTitle: Boolean = false
    var viewHeight2: Float = 0f
    var descriptionHold: Long = 0L
    var viewWidth: Float = 0f
    var columnCount: Int = 0
    var startTime: Long = 0L
    var animProgress: Float = 0f
    var lastChangeTime: Long = 0L
    var closeTime: Long = 0L
    val itemRects = ArrayList<RectF>()
    val itemIndices = ArrayList<Int>()

    /** 面包屑：按顺序链列出每一段的名字，槽位取槽位名，条目取条目名，取不到的记作「?」。 */
    fun breadcrumbText(): String {
        val items = buildItemOrder(this)
        if (items.isEmpty()) return "（这一页没有按钮段，滑动就是列表本身）"
        val labels = buildSlots(page)
        return items.map { entry ->
            if (entry.first == 0) labels.getOrNull(entry.second)?.first ?: "?"
            else page.items.getOrNull(entry.second)?.label ?: "?"
        }.joinToString(" > ")
    }

    /**
     * 面板的 contentDescription：没有页面或关读时清空；
     * 保护期内保持不变；否则由页名、位置、分页和当前项内容拼出。
     */
    fun updateContentDescription() {
      if (!hasPage) {
        if (contentDescription != null) contentDescription = null
        return
      }
      if (AppSettings.isReaderOff()) {
        if (contentDescription != null) contentDescription = null
        return
      }
      // 保护期内沿用上一份描述
      if (descriptionHold > 0L || ActionGuard.inGuard) return
      val f = page
      val label = if (f.kind == PageKind.LIST) {
        f.items.getOrNull(f.index)?.let { describeItem(it) } ?: ""
      } else {
        val pages = f.pages
        val sel = f.selectedIndex
        if (sel >= 0 && sel <= pages.lastIndex) pages[sel] else ""
      }
      var pageText = ""
      var desc: String
      if (f.kind == PageKind.LIST) {
        val n = Math.max(1, computePageStarts(f).size)
        if (n > 1) pageText = TextHelpers.formatFive("", f.selectedIndex + 1, "", n, "")
        val sections = f.items.count { it.sectionNumber > 0 }
        val cur = f.items.getOrNull(f.index)?.sectionNumber ?: 0
        if (!f.isPaged && sections <= 0) {
          desc = TextHelpers.appendAndBuild(StringBuilder().append(f.title).append("").append(f.items.size).append("").append(f.index + 1), "", pageText)
        } else {
          val position = if (cur > 0) TextFormat.Formatter.formatNumber(cur, "", "")
            else TextFormat.Formatter.formatNumber(f.index + 1, "", "")
          desc = f.title + "" + sections + "" + position + pageText
        }
      } else {
        desc = f.title + "" + (f.selectedIndex + 1) + "" + f.pages.size + ""
      }
      if (label.isNotBlank()) desc = TextHelpers.concat3(desc, "", label)
      if (contentDescription != desc) contentDescription = desc
    }

    fun moveFocus(direction: Int, silent: Boolean): Boolean {
        if (page.kind != PageKind.LIST || page.items.isEmpty()) return false
        if (buildSlots(page).isEmpty()) return moveSelection2(direction, silent)

        // 带按钮的页：条目和槽位穿插排成一条顺序链
        val order = buildItemOrder(this)
        if (order.isEmpty()) return moveSelection2(direction, silent)

        // 当前在链上的位置：有选中槽位时找该槽位，否则找当前条目
        val pending = page.pendingId
        val cur = page.index
        var ci = if (pending >= 0) order.indexOfFirst { it.first == 0 && it.second == pending }
        else -1
        if (ci < 0) ci = order.indexOfFirst { it.first == 1 && it.second == cur }
        if (ci < 0) ci = 0

        val target = ci + direction
        when {
            target < 0 -> {
                if (silent) return false
                announcer.menuSfx("border")
                announcer.menuAnnounce(listOf(TextPayload(TextFormat.Formatter.formatText("已经是第一个，", resolveLabel(0, order).orEmpty(), ""))), true)
                return false
            }
            target < order.size -> {
                val (type, idx) = order[target]
                if (type == 0) {
                    // 槽位→选中该槽位
                    page.pendingId = idx
                    if (silent) return true
                    if (AppSettings.isFocusSfxOn()) {
                        announcer.menuSfx("focus")
                    } else Haptics.tick()
                    invalidate(); announceMenu("")
                    return true
                } else {
                    // 条目→列表焦点
                    val to = idx
                    clearHighlight(this)
                    if (to != page.index) return moveSelection2(to - page.index, silent)
                    if (!silent) announceMenu("")
                    return true
                }
            }
            else -> {
                if (silent) return false
                announcer.menuSfx("border")
                announcer.menuAnnounce(listOf(TextPayload(TextFormat.Formatter.formatText("已经是最后一个，", resolveLabel(order.size - 1, order).orEmpty(), ""))), true)
                return false
            }
        }
    }

    fun getCurrentSlot(page: DisplayPage): Pair<String, Any>? {
        if (page.pendingId < 0) return null
        return buildSlots(page).getOrNull(page.pendingId)
    }

    fun buildSlots(page: DisplayPage): ArrayList<Pair<String, Any>> {
        val slots = ArrayList<Pair<String, Any>>()
        // 文字模式：只有一个「收起」槽
        if (page.kind == PageKind.TEXT) {
            val shut = page.closeLabel
            if (shut.isNotBlank()) slots.add(shut to ActionCallback(this, 1))
            return slots
        }
        // 收起的组不露槽位
        if (page.collapsed) return slots
        if (page.loop) {
            slots.add("" to ActionCallback(this, 2))
            slots.add("" to MenuPopupAction(page, this))
        }
        // 输入页：模式切换与发送两个动作
        val inputIndex = findInputItemIndex(page)
        if (inputIndex >= 0) {
            val inputItem = page.items[inputIndex]
            val tag = inputItem.tag
            if (tag != null) {
                val action = inputItem.actionA
                if (action != null) {
                    slots.add(buildSwitchLabel(tag) to MenuActionStep(this, action, 0))
                }
            }
            val send = inputItem.onDismiss
            if (send != null) slots.add(TextHelpers.appendAndBuild(StringBuilder(), inputItem.sendLabel, "") to MenuActionStep(this, send, 1))
        }
        return slots
    }

    /** 某条目所在的分页序号 */
    fun findSlotForIndex(index: Int): Int {
        val current = page
        if (isInputPage(current) && index >= current.items.size - 1) return current.selectedIndex
        val starts = computePageStarts(current)
        var page = 0
        for (p in starts.indices) if (index >= starts[p]) page = p
        return page
    }

    /**
     * 启动「刚被激活」高亮效果：锁定被激活项的位置，图标/图片类按钮走居中展示，
     * 延时播完后交给 [IdleStopTask] 收尾。
     */
    fun startHighlight() {
        val row = itemIndices.indexOf(page.index)
        val rect = itemRects.getOrNull(row) ?: return
        bounds2 = RectF(rect)
        val item = page.items.getOrNull(page.index)
        // 图标/图片类按钮
        val long = item != null &&
            (item.style == ButtonStyle.ICON || item.style == ButtonStyle.GALLERY)
        centerTitle = long
        columnCount = if (long) 2 else 0
        startTime = SystemClock.uptimeMillis()
        closeTime = 0L
        animProgress = 0f
        GameLog.note("" + (page.index + 1) + "")
        invalidate()
        val hold = bannerLabel
        postDelayed(IdleStopTask(this, 1), if (hold > 0) hold else animDuration2)
    }

    /** 当前选中槽位或当前条目的播报文本，都没有时返回空串 */
    fun getSpeechText(): String {
        val slot = getCurrentSlot(page)
        if (slot != null) {
            return TextHelpers.concat2(slot.first.trimEnd(*charArrayOf()), "")
        }
        // 无槽位 → 播报所在项内容
        val item = page.items.getOrNull(page.index) ?: return ""
        val text = describeItem(item).trimEnd(*charArrayOf())
        return if (text.isNotBlank()) TextHelpers.concat2(text, "") else ""
    }

    /** 按视图宽度算单项宽度（固定三列） */
    fun computeItemWidth(): Float {
        val panelWidth = if (viewWidth > 0) viewWidth - 32 * density   // 再减左右边距
            else 360 * density
        val gap = 10 * density
        return (panelWidth - 2 * gap) / 3
    }

    /** 轻点输入框外的空白 → 收起输入。返回 true 表示消耗了这次点击。 */
    fun closeTypingOnOutsideTap(): Boolean {
        val a = announcer
        if (!a.typingOpen()) return false
        if (!a.typingDismiss()) return false
        GameLog.gesture("", "轻点输入框外的空白 -> 收起输入框")
        return true
    }

    /** 进入松手后的释放动画阶段，只在按下高亮存在且尚未释放时生效。 */
    fun beginRelease() {
        if (bounds2 != null && closeTime <= 0) {
            closeTime = SystemClock.uptimeMillis(); lastChangeTime = closeTime
            animProgress = getAnimProgress()
            invalidate()
        }
    }

    /**
     * 一页布局：从第 1 项起把条目分成块（动作栏块与普通分段块），
     * 再用剩余高度的一半（封顶 96dp）作为顶部留白，依次算出每块的顶高。
     */
    fun layoutRows(): BlockData {
        val items = page.items
        val count = items.size
        val rowH = Ui.rowH(AppSettings.isFlagEnabled()) * density
        val tail = 58 * density                        // 动作栏块的高度
        val trail = 18 * density                       // 动作栏之后的间距

        val isActionBlock = ArrayList<Boolean>()
        val blockStarts = ArrayList<Int>()
        val blockLengths = ArrayList<Int>()
        val blockTitles = ArrayList<String>()
        var i = 1
        while (i < count) {
            if (items[i].actionBar) {
                var end = i
                while (end < count && items[end].actionBar) end++
                isActionBlock.add(true)
                blockStarts.add(i)
                blockLengths.add(end - i)
                blockTitles.add("")
                i = end
                continue
            }
            // 普通块：延续到下一个动作栏项、带段名的项或分段标记为止
            val title = items[i].section
            var end = i + 1
            while (end < count && !items[end].actionBar && items[end].section.length == 0 &&
                !items[end].breakBefore) end++
            isActionBlock.add(false)
            blockStarts.add(i)
            blockLengths.add(Math.max(1, end - i))
            blockTitles.add(title)
            i = end
        }
        val gap = 12 * density + 26 * density         // 段头的高度
        var rowCount = 0
        for (k in isActionBlock.indices) {
            if (!isActionBlock[k]) rowCount += blockLengths[k]
        }
        val titledCount = blockTitles.count { it.length > 0 }
        val actionCount = isActionBlock.count { it }
        val available = viewHeight2 - 96 * density - 20 * density
        val content = actionCount * tail + (titledCount * gap + rowCount * rowH)
        val actionGap = if (actionCount > 0) trail else 0f
        val gapCount = Math.max(0, isActionBlock.size - 1 - (if (actionCount > 0) 1 else 0))
        val spacing = if (gapCount > 0) 14 * density else 0f
        var cursor = (Math.max(0f, available - content - actionGap - gapCount * spacing) * 0.5f)
            .coerceAtMost(density * 96f)
        val topAt = FloatArray(isActionBlock.size)
        var afterAction = false
        for (k in isActionBlock.indices) {
            if (k > 0) cursor += if (afterAction && !isActionBlock[k]) trail else spacing
            topAt[k] = cursor
            val height = if (isActionBlock[k]) {
                tail
            } else {
                val titleGap = if (blockTitles[k].length > 0) gap else 0f
                blockLengths[k] * rowH + titleGap
            }
            cursor += height
            if (isActionBlock[k]) afterAction = true
        }
        return BlockData(isActionBlock.toBooleanArray(), blockStarts.toIntArray(), blockLengths.toIntArray(),
            blockTitles.toTypedArray(), topAt, cursor)
    }

    /** 按下时找出被按中的区域并开始按压高亮；没按中任何区域返回 false。 */
    fun pressAt(x: Float, y: Float): Boolean {
        val back = canGoBack()
        val target: RectF? = if (back && getCornerRect().contains(x, y)) {
            getCornerRect()
        } else if (page.loop && page.kind == PageKind.LIST && !hasPending() && y <= getPreferredHeight()) {
            if (getCornerRect().contains(x, y)) {
                getCornerRect()
            } else if (getButtonRect().contains(x, y)) {
                getButtonRect()
            } else {
                null
            }
        } else if (page.kind == PageKind.LIST) {
            val row = runCatching { itemAt(x, y) }.getOrDefault(-1)
            itemRects.getOrNull(row)
        } else {
            val rect = touchRect
            if (rect == null || !rect.contains(x, y)) null else rect
        }
        if (target == null) return false
        bounds2 = RectF(target)
        val row = runCatching { itemAt(x, y) }.getOrDefault(-1)
        var media = false
        if (row >= 0) {
            val itemIndex = itemIndices.getOrNull(row)
            if (itemIndex != null) {
                val item = page.items.getOrNull(itemIndex)
                if (item != null) {
                    val style = item.style
                    media = style == ButtonStyle.ICON || style == ButtonStyle.GALLERY
                }
            }
        }
        centerTitle = media
        columnCount = when {
            media -> 2
            target.width() - target.height() < 2 * density -> 1
            else -> 0
        }
        startTime = SystemClock.uptimeMillis()
        closeTime = 0L
        animProgress = 0f
        invalidate()
        return true
    }

    /** 当前焦点（选中槽位或当前条目）的中心点，找不到时返回 null。 */
    fun focusPoint(): FloatArray? {
        val pending = page.pendingId
        if (pending >= 0) {
            val label = buildSlots(page).getOrNull(pending)?.first ?: ""
            val selected = getSelectedRect(this)
            if (selected != null) {
                if (label.startsWith("") && label.endsWith("")) {
                    val rect = switchRect(selected)
                    if (rect != null) {
                        return floatArrayOf(rect.centerX(), rect.centerY())
                    }
                }
                val inputItem = page.items.getOrNull(findInputItemIndex(page))
                if (inputItem != null && label == inputItem.sendLabel + "") {
                    val rect = getThumbRect(selected)
                    return floatArrayOf(rect.centerX(), rect.centerY())
                }
            }
            if (label == "") {
                val rect = getCornerRect()
                return floatArrayOf(rect.centerX(), rect.centerY())
            }
            if (label == "") {
                val rect = getButtonRect()
                return floatArrayOf(rect.centerX(), rect.centerY())
            }
        }
        val rect = getItemRect(page.index)
        return if (rect != null) floatArrayOf(rect.centerX(), rect.centerY()) else null
    }

    /** 左上角按钮的区域 */
    fun getCornerRect(): RectF {
        val d = density
        return RectF(18 * d, 26 * d, 48 * d, 56 * d)
    }
}
