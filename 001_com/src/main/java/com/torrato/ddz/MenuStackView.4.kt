package com.torrato.ddz

import android.gov.nist.core.mu3bd_2
import android.view.View

// MenuStackView: the stack of menu pages and popups, covering how pages are pushed,
// replaced, updated, popped and announced, plus the focus and label helpers they use.
// The members below are declared in other parts of the class and are used by this code:
//   private val topPage: DisplayPage
//   fun getScrollOffset(page: DisplayPage): Float
//   fun indexOfKey(key: String): Int
//   fun runAfterAnimation(action: () -> Unit)
//   fun popMenu(animate: Boolean)
//   fun findSlotForIndex(index: Int): Int
//   fun updateAnnouncement()
//   fun startSlide(direction: Int, page: DisplayPage?)
//   fun announceMenu(prefix: String)
//   fun hasPending(): Boolean
//   fun announceList()
//   fun invalidate()
class MenuStackView : View {

    fun clearHighlight() {
        val page = topPage
        page.tag = null
        // The tag is always cleared, but a redraw happens only if a highlight was actually set.
        if (page.pendingId >= 0) {
            page.pendingId = -1
            invalidate()
        }
    }

    /** Builds the "切换到<label>按钮" text. */
    fun buildSwitchLabel(label: String): String = "切换到${label}按钮"


    fun colorFor(item: MenuItem): Int = when {
        // The glyph checks come first, so they win over the skin check.
        item.glyph == "gal.black" -> -15459806
        item.glyph == "gal.white" -> -854793
        ThemeConfig.isWhiteSkin() -> -1052172
        else -> ThemeConfig.parseColor("#191A1D")
    }



    /** Clears the stack and shows a single popup list with an optional banner. */
    fun pushList(title: String, items: List<MenuItem>,
                 bannerLabel: String = "", bannerValue: String = "", listScale: Int = 0, bannerSpoken: String = "") {
        // The popup becomes the only page, so back from it reaches the host rather than popping.
        pages.clear()
        pages.add(
            DisplayPage(
                kind = PageKind.LIST, title = title, items = items,
                isPopup = true,
                cornerLabel = bannerLabel, cornerValue = bannerValue,
                listScale = listScale, cornerLabelForTts = bannerSpoken,
            )
        )
        GameLog.flow("菜单 | 弹窗（清栈）「$title」-> 第 ${pages.size} 层（浮在页面上的窗口，不是另一页；下面是宿主自己画的画面，比如牌桌）")
        startSlide(1, null)
        invalidate()
        announceList()
    }

    val currentScroll: Float get() = getScrollOffset(topPage)

    /** Re-announces the current page. */
    fun reannounce() {
        announceMenu("")
    }

    fun isShowingTitle(title: String): Boolean = topPage.title == title

    /** Replaces the whole stack with a single list page.
     *  announce=false refreshes silently. */
    fun replacePage(title: String, items: List<MenuItem>, autoSelect: Boolean = false, announce: Boolean = true,
                    enabled: Boolean = true, collapsed: Boolean = false,
                    instantSlide: Boolean = false, questionRoot: Boolean = false, focusLabel: String = "",
                    autoPlay: Boolean = false) {
        // With instantSlide the outgoing page slides away instead of disappearing at once.
        val outgoing = if (instantSlide) pages.lastOrNull() else null
        // outgoing was captured above because this clear drops it, and startSlide needs it below.
        pages.clear()  // ReplacePage REPLACES the stack — single level, not append.
        val selIdx = preselectIndex(items, focusLabel)
        pages.add(DisplayPage(PageKind.LIST, title, items, autoPlay = autoPlay, index = selIdx, autoSelect = autoSelect,
            enabled = enabled, collapsed = collapsed,
            isQuestionRoot = questionRoot))
        updateAnnouncement()
        // Without instantSlide there is no slide, only a redraw.
        if (outgoing != null) startSlide(-1, outgoing) else invalidate()
        if (announce) announceList()
    }

    /** Index of the item labelled [focusLabel]; 0 when the label is blank or not on the page. */
    fun preselectIndex(items: List<MenuItem>, focusLabel: String): Int {
        if (focusLabel.isBlank()) return 0
        // If labels are duplicated, the first match wins.
        val i = items.indexOfFirst { it.label == focusLabel }
        if (i < 0) { mu3bd_2.m("菜单 | 回位：这一页没有「", focusLabel, "」了，焦点落回第一项", GameLog); return 0 }
        GameLog.flow("菜单 | 回位：焦点落到「$focusLabel」（第 ${i + 1} 项）")
        return i
    }

    /** Spoken form for a list item: its own speak text, or label plus extra / status word, plus description. */
    fun describeItem(it: MenuItem): String {
        // A non-blank speak text replaces everything else, with no ending added.
        if (it.speak.isNotBlank()) return it.speak
        val sb = StringBuilder(it.label)
        // cursorSpeak takes precedence over the selected status. A null selected adds nothing.
        val label = it.cursorSpeak
        if (label.isNotBlank()) sb.append("，").append(label)
        else it.selected?.let { v -> sb.append("，").append(if (v) "已选择" else "未选择") }
        val style = it.style
        val desc = it.desc
        // BILL items always speak their description. Other items do so only when the itemHint.v2
        // setting is on, and it defaults to off.
        if (style == ButtonStyle.BILL) {
            if (desc.isNotBlank()) sb.append("，").append(desc)
        } else if (AppSettings.sp.getBoolean("itemHint.v2", false) && desc.isNotBlank()) {
            sb.append("，").append(desc)
        }
        return TextHelpers.withEnding(sb.toString(), "。")
    }

    fun pushPopup(title: String, items: List<MenuItem>, announce: Boolean = true, notes: String = "", cursorSpeakNav: Boolean = false) {
        // pages is checked first, so topPage is only read when a page exists. Only a LIST popup
        // with the same title is refreshed. Anything else gets a new layer.
        val top = pages.isNotEmpty() && topPage.title == title
        if (top && topPage.kind == PageKind.LIST && topPage.isPopup) {
            GameLog.flow("菜单 | 弹窗「$title」已经在这一层了，原地重画（第 ${pages.size} 层）")
            updatePage(title, items, announce = announce, notes = notes, cursorSpeakNav = cursorSpeakNav,
                       cornerLabel = "", cornerValue = "", listScale = 0, cornerLabelForTts = "")
            return
        }
        pages.add(DisplayPage(PageKind.LIST, title, items, isPopup = true, notes = notes,
            cornerLabel = "", cornerValue = "", listScale = 0, cornerLabelForTts = "", cursorSpeakNav = cursorSpeakNav))
        val depth = pages.size
        // For example, 3 pages gives "；底下 2 层留着", and a single page adds nothing.
        val desc = if (pages.size > 1) "；底下 ${pages.size - 1} 层留着" else ""
        GameLog.flow("菜单 | 弹窗「$title」-> 第 $depth 层（浮在页面上的窗口，不是另一页$desc）")
        updateAnnouncement()
        startSlide(1, null)
        invalidate()
        if (announce) announceList()
    }

    /** A LIST page is an input page when it loops, is not a popup and ends with an INPUT item. */
    fun isInputPage(page: DisplayPage): Boolean =
        page.kind == PageKind.LIST && page.loop && !page.isPopup && page.items.isNotEmpty()
                && page.items.last().style == ButtonStyle.INPUT

    /** Item count of a page without the trailing input field of an input page. */
    fun visibleItemCount(page: DisplayPage): Int =
        if (isInputPage(page)) page.items.size - 1 else page.items.size

    /** Refreshes the top page in place. Optional params that are not null
     *  overwrite the matching page settings. */
    fun updatePage(title: String, items: List<MenuItem>, announce: Boolean = true,
                   enabled: Boolean? = null, cancelAll: Boolean? = null, loop: Boolean? = null,
                   headLabel: String? = null, onHover: (() -> Unit)? = null,
                   notes: String? = null, cursorSpeakNav: Boolean? = null, cornerLabel: String? = null, cornerValue: String? = null,
                   listScale: Int? = null, cornerLabelForTts: String? = null) {
        val page = topPage
        // Re-anchor focus by item label, not by raw index. Keep the focused LABEL:
        // if it moved we move with it; if removed, clamp.
        val oldLabels = page.items.map { it.label }
        val newLabels = items.map { it.label }
        val oldIdx = page.index
        // The focused item is followed by label. With old labels [A,B,C] at index 2 and new labels
        // [C,A,B], focus moves to 0. If the label appears twice, the copy nearest the old index
        // wins, and on a tie the lower index wins. An empty list gives 0. An old index outside the
        // old list, or a label that is gone, is clamped, so index 5 on 3 new items gives 2.
        val newIdx = when {
            newLabels.isEmpty() -> 0
            oldLabels.getOrNull(oldIdx) == null ->
                oldIdx.coerceIn(0, newLabels.size - 1)
            else -> newLabels.indices
                .filter { newLabels[it] == oldLabels[oldIdx] }
                .minByOrNull { kotlin.math.abs(it - oldIdx) }
                ?: oldIdx.coerceIn(0, newLabels.size - 1)
        }
        if (newIdx != oldIdx) mu3bd_2.x(
            StringBuilder("重画 | 焦点跟着原来那一项走：下标 ").append(oldIdx).append(" -> ").append(newIdx).append("（"),
            items.size, " 项）", GameLog)
        page.title = title
        page.items = items
        if (notes != null) page.notes = notes
        if (cursorSpeakNav != null) page.cursorSpeakNav = cursorSpeakNav
        if (cornerLabel != null) page.cornerLabel = cornerLabel
        if (cornerValue != null) page.cornerValue = cornerValue
        if (listScale != null) page.listScale = listScale
        if (cornerLabelForTts != null) page.cornerLabelForTts = cornerLabelForTts
        page.index = newIdx
        // Re-anchor the pending highlight on its key so it follows the item.
        val pendingTag = page.tag
        page.tag = null
        if (page.pendingId >= 0) {
            page.pendingId = -1
            invalidate()
        }
        if (pendingTag != null) {
            val foundIdx = indexOfKey(pendingTag)
            if (foundIdx >= 0) { page.pendingId = foundIdx; page.tag = pendingTag }
        }
        // This must follow the index update so the slot is computed from newIdx.
        page.selectedIndex = findSlotForIndex(newIdx)
        if (enabled != null) page.enabled = enabled
        if (cancelAll != null) page.cancelAll = cancelAll
        if (loop != null) page.loop = loop
        if (headLabel != null) page.cursorSpeak = headLabel
        if (onHover != null) page.onAction = onHover
        updateAnnouncement()
        invalidate()
        if (announce) announceMenu("")
    }

    /** Pushes a list page; if the top page already has this title it is refreshed in place. */
    fun pushPage(title: String, items: List<MenuItem>, announce: Boolean = true,
                 enabled: Boolean = true, collapsed: Boolean = false, cancelAll: Boolean = false,
                 loop: Boolean = false, headLabel: String = "", onHover: (() -> Unit)? = null,
                 focusLabel: String = "", autoPlay: Boolean = false) {
        animating4 = false
        // Unlike pushPopup, any LIST top page with this title is reused, including a popup.
        val top = pages.isNotEmpty() && topPage.title == title
        if (top && topPage.kind == PageKind.LIST) {
            GameLog.flow("菜单 | 「$title」已经在这一层了，原地重画（第 ${pages.size} 层）")
            updatePage(title, items, announce = announce, enabled = enabled,
                       cancelAll = cancelAll, loop = loop, headLabel = headLabel, onHover = onHover)
            topPage.autoPlay = autoPlay  // updatePage doesn't set autoPlay
            return
        }
        val selIdx = preselectIndex(items, focusLabel)
        pages.add(DisplayPage(kind = PageKind.LIST, title = title, items = items,
                              autoPlay = autoPlay, index = selIdx, enabled = enabled, collapsed = collapsed,
                              cancelAll = cancelAll, loop = loop, cursorSpeak = headLabel,
                              onAction = onHover))
        GameLog.flow("菜单 | 压栈「$title」-> 第 ${pages.size} 层")
        updateAnnouncement()
        startSlide(1, null)
        invalidate()
        if (announce) announceList()
    }

    /** Goes back one level; with a single page left the host handles it. */
    fun goBack(fromAnimation: Boolean = false, cleanup: MenuCallback? = null) {
        animating4 = false
        // A locked popup ignores back.
        if (hasPending() && lockedTitle != null && topPage.title == lockedTitle) {
            mu3bd_2.m("菜单 | 弹窗「", topPage.title, "」被锁着（强制更新），返回忽略", GameLog)
            onDismiss?.invoke()
        } else if (pages.size > 1) {
            // A popup plays its exit animation first, then pops.
            if (topPage.isPopup && animStartTime <= 0L) {
                runAfterAnimation {
                    popMenu(fromAnimation)
                    // In both branches cleanup runs only after popMenu, so it always sees the
                    // popped stack.
                    cleanup?.invoke()
                }
            } else {
                popMenu(fromAnimation)
                cleanup?.invoke()
            }
        } else {
            // With one page or none left, nothing is popped and the announcer handles back.
            announcer.menuBack()
        }
    }
}
