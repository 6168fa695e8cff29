/*
 * Draws a stack of menu pages in one custom View and turns keys, taps, hovers, long presses and
 * screen-reader gestures into focus moves, activations and speech sent through the MenuScreen
 * announcer. The pages list is the stack. currentPage resolves to activePage (swapped in while a
 * lower page or a backdrop is painted), else the top page, else the shared empty page. Each page
 * carries its own focus state: index for the focused item, selectedIndex for the paging step, and
 * pendingId for a focused button slot from buildSlots. Each onDraw clears itemRects and
 * itemIndices, and drawBoard or drawMenuCard refill them through itemRect, so every hit test
 * (itemIndexAt, selectItemAt, hover, touch explore) works on the frame drawn last. Stack changes
 * go through pushPage, pushPopup, replacePage, updatePage and popPage; these update the page
 * signature, start a slide or popup fade, and then announce, in that order.
 */
package com.torrato.ddz

import android.content.Context
import android.gov.nist.core.mu3bd_2
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeProvider
import android.view.animation.PathInterpolator
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.text.мιо
import gesture.SwipeNavigator

/** The other name callers use for this view. */
typealias MenuPanel = MenuStackView

// Stacked menu view: draws list and text pages, their items and badges, and keeps the page stack.
class MenuStackView(context: Context, val announcer: MenuScreen, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Used when the view is inflated from layout XML. The context itself is cast to MenuScreen, so
     * a host activity that does not implement it fails here with ClassCastException. That host
     * then receives every sound, speech line and back request this view issues.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : this(context, context as MenuScreen, attrs)

    /**
     * This is the same list object as pages, not a copy, so clearStack, popPage and pushText
     * change the live stack through it.
     */
    val pageStack: ArrayList<DisplayPage> get() = pages

    /** The page on screen: the page being drawn in place of the top, else the top of the stack, else an empty page. */
    val currentPage: DisplayPage get() = activePage ?: pages.lastOrNull() ?: defaultPage
    /** The same page under the names other parts of the view use. */
    val page: DisplayPage get() = currentPage
    /**
     * One-letter alias of currentPage, read by switchRect, turnPage2, handleTextTap, selectItem
     * and the companion helpers.
     */
    val f: DisplayPage get() = currentPage
    /**
     * currentPage is never null because it falls back to defaultPage, so this is the test that
     * tells an empty stack apart from a real page.
     */
    val hasPage: Boolean get() = pages.isNotEmpty()

    fun announceMenu(prefix: String) = announceCurrent(prefix)
    /**
     * Maps a point in content coordinates to an item index using the rects recorded in the last
     * drawn frame. Returns -1 off every row and on non-list pages.
     */
    fun itemAt(x: Float, y: Float): Int = itemIndexAt(x, y)
    /**
     * The menu's screen-reader page (Callback22 case 1, ScrollGestureLambda 0): touch selects the row
     * under the finger, a double tap activates the focus, swipes move it, a browse step moves it
     * quietly and its end reads the focused row.
     */
    /** Set by ScrollGestureLambda when the finger lifts during a drag scroll. */
    @Volatile var released = false

    /**
     * Each reader callback maps onto the focus helpers. Down, Next, Up and Prev step the focus by
     * one with speech. Touch and read select the row under the point. Activate runs the focused
     * item. Several callbacks receive (y, x) but forward (x, y), so the parameter order must stay
     * as declared.
     */
    @JvmField val delegate: ReaderGestures = object : ReaderGestures {
        override val readerPageName: String get() = currentTitle()
        // Always declines, so a swipe-and-hold is left unhandled here.
        override fun readerSwipeHold(dir: SwipeDirection, x: Float, y: Float): Boolean = false
        override fun readerActivate(x: Float, y: Float): Boolean = activateFocused()
        // Ends a quiet browse: it speaks the item the silent steps landed on, with no prefix, and
        // always reports the gesture as handled.
        override fun readerBrowseFinish(x: Float, y: Float): Boolean { announceCurrent(""); return true }
        // Browse steps pass silent=true, so moveFocus moves the focus without sound or speech.
        // Only LEFT and RIGHT move; other directions return false so the caller sees them as
        // unhandled.
        override fun readerBrowseStep(id: SwipeDirection): Boolean = when (id) {
            SwipeDirection.LEFT -> moveFocus(-1, true); SwipeDirection.RIGHT -> moveFocus(1, true); else -> false
        }
        override fun readerDown(y: Float, x: Float): Boolean = moveFocus(1, false)
        override fun readerNext(y: Float, x: Float): Boolean = moveFocus(1, false)
        override fun readerPrev(y: Float, x: Float): Boolean = moveFocus(-1, false)
        override fun readerRead(y: Float, x: Float): Boolean = selectItemAt(x, y)
        // fakeLong is not read. A touch reports the same way as a read: it focuses the row under
        // the finger, or rereads the row when it already has focus.
        override fun readerTouch(y: Float, x: Float, fakeLong: Boolean): Boolean = selectItemAt(x, y)
        override fun readerUp(y: Float, x: Float): Boolean = moveFocus(-1, false)
    }
    fun getScrollOffset(page: DisplayPage): Float = currentScroll(page)
    fun calcScrollOffset(page: DisplayPage): Float = maxScrollOffset(page)
    fun countVisibleItems(page: DisplayPage): Int = visibleItemCount(page)
    /**
     * The send button area: the right SEND_W (78 dp) of the row, after a 4 dp inset top and
     * bottom, as computed in sendButtonRect.
     */
    fun getThumbRect(rect: RectF): RectF = sendButtonRect(rect)
    /**
     * A non-negative direction is a push and anything else a pop. On a push the outgoing page is
     * looked up from the stack and the given page is not used. On a pop the given page becomes the
     * page sliding out.
     */
    fun startSlide(direction: Int, page: DisplayPage?) = startPageSwitch(direction, page)
    /**
     * Runs the action at once when animations are off or animAmount is not positive. Otherwise it
     * stores the action in onAnimationEnd and starts the exit timer.
     */
    fun runAfterAnimation(action: () -> Unit) = animateThen(action)
    /**
     * silent suppresses the return sound and the spoken page, but menuSettled still runs. popPage
     * removes the top page without checking the stack size.
     */
    fun popMenu(silent: Boolean) = popPage(silent)
    fun scrollToCurrentItem() = scrollToFocus()
    fun pageEndIndex(index: Int, page: DisplayPage): Int = pageEnd(index, page)
    fun invalidateRect(rect: RectF) = invalidateRect4(rect)

    // ---- other names callers use for the stack operations ----
    fun pushTextPage(title: String, paragraphs: List<String>, closeLabel: String = "") = pushText(this, title, paragraphs, closeLabel)
    /**
     * closeItem is not passed on; the page is pushed exactly as pushPage would push it with the
     * other three arguments.
     */
    fun showPage(title: String, items: List<MenuItem>, announce: Boolean = true, closeItem: Boolean = false) = pushPage(title, items, announce)
    fun openPage(title: String, items: List<MenuItem>, announce: Boolean = true) = pushPage(title, items, announce)
    fun openPanel(title: String, items: List<MenuItem>, announce: Boolean = true) = pushPage(title, items, announce)
    fun showOptions(title: String, items: List<MenuItem>, announce: Boolean = true) = pushPage(title, items, announce)
    fun showItemList(title: String, items: List<MenuItem>, announce: Boolean = true) = pushPage(title, items, announce)
    fun showList(title: String, items: List<MenuItem>, announce: Boolean = true) = pushPage(title, items, announce)
    fun showSection(title: String, items: List<MenuItem>, announce: Boolean = true) = pushPage(title, items, announce)
    fun openMenuPage(title: String, items: List<MenuItem>, announce: Boolean = true) = pushPage(title, items, announce)
    fun show(title: String, items: List<MenuItem>, announce: Boolean = true) = pushPage(title, items, announce)
    /**
     * goBack either refuses for a locked popup, pops one level, or hands the request to the host
     * through menuBack when only one page is left.
     */
    fun back(silent: Boolean = false) = goBack(silent)
    fun currentText(): String = currentTitle()
    fun getTitle(): String = currentTitle()
    fun topTitle(): String = currentTitle()
    fun updatePageWithItems(title: String, items: List<MenuItem>, announce: Boolean = true) = updatePage(title, items, announce)
    /**
     * Account pages: [asRoot] retitles the account root (the top page) in place; any other page is pushed over
     * it (and announced), or refreshed in place, quietly (the caller speaks), when the top page has this title.
     */
    fun updatePageLite(title: String, items: List<MenuItem>, withBack: Boolean = true, asRoot: Boolean = false,
                       diagnosis: Boolean = false) =
        if (asRoot) updatePage(title, items, false) else pushPage(title, items, topTitle() != title)
    /** Closes the window on top (更多, a delete confirmation) and is back on the page under it. */
    fun rebuild() = goBack()
    /**
     * Java callers see this as setFocusIndexNow. setSelectedIndex ignores out-of-range indices,
     * empty lists and non-list pages.
     */
    @JvmName("setFocusIndexNow")
    fun setFocusIndex(index: Int) = setSelectedIndex(index)
    /** Whether the input row of the top page offers the voice / text switch. */
    fun isVoiceToggleAvailable(): Boolean =
        pages.isNotEmpty() && isInputPage(currentPage) && currentPage.items.lastOrNull()?.let { it.switchTarget != null && it.switchAction != null } == true

    /** One-finger swipes with the reader on move the focus one row (or button) at a time. */
    val swipeNavigator: SwipeNavigator = SwipeNavigator { step -> moveFocus(step, false) }

    /** Outgoing page of a page slide, drawn from cacheBitmap. */
    var slidePage: DisplayPage?
        get() = underPage
        set(v) { underPage = v }

    /** Height of a popup card's title bar; the title is centred in it and a hairline closes it. */
    fun calcPageHeight(): Float = (if (AppSettings.isFlagEnabled()) 62f else 56f) * density

    /** Space between a popup's title bar and its rows: the banner with its gaps, or a small gap. */
    fun footerHeight(): Float =
        if (currentPage.bannerValue.isBlank()) 6f * density
        else 12f * density + (if (AppSettings.isFlagEnabled()) 96f else 88f) * density

    /** Height of a text page's body area, from the first line (92 dp) to above the close button or page tip. */
    fun computeWidth(page: DisplayPage): Float {
        // Before the first layout viewHeight is 0, so 1600 px is used instead, which lets text
        // pages wrap before onSizeChanged. The real size rewraps them there.
        val h = if (viewHeight > 0f) viewHeight else 1600f
        // The body starts 92 dp down. It leaves 48 dp at the bottom, or 150 dp when a close button
        // is drawn. Example at density 2 with a view 2000 px high and no close label: 2000 - 184 -
        // 96 = 1720 px of body.
        return h - 92f * density - (if (page.closeLabel.isBlank()) 48f else 150f) * density
    }

    /** A page takes part in a page slide unless it is folded away under a popup. */
    fun isSlidable(page: DisplayPage, top: Boolean): Boolean = !page.collapsed

    /** Re-wraps the text pages for the current size and keeps each page index in range. */
    fun layoutItems() {
        // Text pages are rewrapped first, because their page lists depend on the current width and
        // height through wrapLines.
        for (page in pages) if (page.kind == PageKind.TEXT) page.pages = wrapLines(page)
        for (page in pages) {
            // The clamp bound is the page count from computePageStarts minus one, never below 0.
            // With starts [0, 6, 12], a selectedIndex of 5 left over from a taller layout becomes
            // 2.
            page.selectedIndex = page.selectedIndex.coerceIn(0, maxOf(0, maxOf(1, computePageStarts(page).size) - 1))
        }
    }

    /** Wraps [text] character by character to [maxWidth] with textPaint; "\n" starts a new line. */
    fun splitTextToWidth(text: String, maxWidth: Float): List<String> {
        // Breaks greedily one character at a time, so it also works for text without spaces. Each
        // produced line is the longest prefix whose measured width fits.
        val lines = ArrayList<String>()
        for (para in text.split("\n")) {
            var start = 0
            while (start < para.length) {
                // end starts one past start, so a line always takes at least one character, even
                // when that single character is wider than maxWidth. This keeps the loop
                // advancing.
                var end = start + 1
                // measureText(para, start, end + 1) measures the line with the next character
                // added, so the loop stops just before the first character that would overflow.
                while (end < para.length && textPaint.measureText(para, start, end + 1) <= maxWidth) end++
                lines.add(para.substring(start, end))
                start = end
            }
            // The inner loop adds nothing for an empty paragraph, so this keeps the blank line
            // that two consecutive newlines produce.
            if (para.isEmpty()) lines.add("")
        }
        // Falls back to the whole text as a single line if nothing was produced.
        return if (lines.isEmpty()) listOf(text) else lines
    }

    /** A lobby tile: the two-line card (name and subtitle) of the home page. */
    fun drawLobbyTile(canvas: Canvas, item: MenuItem, rect: RectF, focused: Boolean) = drawItem(canvas, item, rect, focused)

    // ---- from MenuStackView.kt ----


    var longPressArmed = false
    /** The voice row's callbacks while hold-to-talk runs: GestureHandler feeds moves and the release. */
    var onVoiceResult: ((Any?) -> Unit)?
        get() = onLongPress
        set(v) { onLongPress = v }
    /**
     * Backed by onSelect, the field that beginHoldToTalk fills from the input item's
     * onVoiceFinish.
     */
    var onVoiceFinish: ((Any?) -> Unit)?
        get() = onSelect
        set(v) { onSelect = v }
    /**
     * Pixels per dp for this display. Every dp constant in the drawing and layout code is
     * multiplied by it.
     */
    val density: Float = context.resources.displayMetrics.density

    /**
     * The three shared paints are reconfigured by every draw helper (style, colour, size,
     * alignment, typeface). Each helper must therefore set everything it relies on before drawing,
     * and cannot assume the state left by the previous helper.
     */
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Gap between the text field and the send or switch button. It is a getter, so it follows
     * density.
     */
    private val INPUT_SEND_GAP: Float
        get() = 9f * density

    /**
     * Width of the send button at the right end of the input row.
     */
    private val SEND_W: Float
        get() = 78f * density

    /**
     * Width of the voice/text switch at the left end of the input row; switchRect and
     * inputTextRect both use it.
     */
    private val SWITCH_W: Float
        get() = 46f * density


    // ---- from MenuStackView.2.kt ----

    var contentRect: RectF = RectF()
    var label: String = ""
    var focusedIndex: Int = 0
    val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var description: String = ""
    val scrollPosition: Float = 0f


    // ---- from MenuStackView.3.kt ----

    var bounds: RectF? = null
    var lastMoveTime: Long = 0L
    var highlightRect: RectF? = null
    var downTime: Long = 0L
    /**
     * View-level fling velocity in px/s, not a position. onDraw moves the page by it each frame
     * and decays it. turnPage2 and the detector's release callback set it, and a finger down
     * resets it to 0. The scroll position itself lives in each page's scrollOffset.
     */
    var scrollOffset: Float = 0f
    var upTime: Long = 0L
    /**
     * Full view height in px, set by onSizeChanged and updateHeight; 0 until the first layout.
     */
    var viewHeight: Float = 0f
    var lastSpoken: String? = null
    /**
     * Added to the page count in canGoBack, so a positive value shows the back button even with a
     * single page.
     */
    var scrollIndex: Int = 0
    var layoutDone: Boolean = false
    var fontSize: Float = 0f
    var lineCount: Int = 0
    var previousPage: DisplayPage? = null
    var lastAnnounceTime: Long = 0L
    /**
     * When set, the next non-hold gesture in onMotionEvent clears it and scrolls the focus into
     * view. While it is set, onDraw holds back the content-description refresh.
     */
    var scrollPending: Boolean = false
    var bufferCanvas: Canvas? = null
    /**
     * True while a hover (system screen-reader touch exploration) is over the view.
     * dispatchHoverEvent uses it to avoid re-announcing the same target and clears it on hover
     * exit; the reader toggle also clears it.
     */
    var focused: Boolean = false
    var bufferBitmap: Bitmap? = null
    var pendingPage: DisplayPage? = null
    var lastTapTime: Long = 0L
    var rootPage: DisplayPage? = null
    var lastFlipTime: Long = 0L
    val history = ArrayList<Any>()
    val overlays = ArrayList<Any>()
    /**
     * Last hit code computed by the touch-explore hold in onMotionEvent: an item index, 1000+
     * inside a collapsed card, 1999, or 2001..2008 for fixed regions. A report with the same code
     * is not read again.
     */
    var focusIndex: Int = 0
    var statusText: String? = null
    var firstVisible: Int = 0
    var visibleCount: Int = 0


    // ---- from MenuStackView.4.kt ----


    fun clearHighlight() {
        // Reads through currentPage, so it acts on whichever page is current at call time. popPage
        // calls it after the removal so the uncovered page loses its stale button focus.
        val page = currentPage
        // tag holds the key of the focused slot so updatePage can re-anchor it, so it is dropped
        // together with pendingId.
        page.tag = null
        // A redraw is requested only when a button slot actually had focus.
        if (page.pendingId >= 0) {
            page.pendingId = -1
            invalidate()
        }
    }


    /**
     * Placeholder fill for a gallery card without art. The glyphs gal.black and gal.white get
     * their own fills; other cards follow the white or dark skin. drawCard paints with it a second
     * time to cut the crescent for gal.black.
     */
    fun colorFor(item: MenuItem): Int = when {
        item.glyph == "gal.black" -> -15459806
        item.glyph == "gal.white" -> -854793
        ThemeConfig.isWhiteSkin() -> -1052172
        else -> ThemeConfig.parseColor("#191A1D")
    }



    /** Clears the stack and shows a single popup list with an optional banner. */
    fun pushList(title: String, items: List<MenuItem>,
                 bannerLabel: String = "", bannerValue: String = "", listScale: Int = 0, bannerSpoken: String = "") {
        // Unlike pushPopup, this replaces the whole stack, so back from this popup reaches the
        // host through menuBack instead of a page below.
        pages.clear()
        // The banner texts go into cornerLabel and cornerValue; listScale and the spoken banner
        // text are stored with them.
        pages.add(
            DisplayPage(
                kind = PageKind.LIST, title = title, items = items,
                isPopup = true,
                cornerLabel = bannerLabel, cornerValue = bannerValue,
                listScale = listScale, cornerLabelForTts = bannerSpoken,
            )
        )
        GameLog.flow("菜单 | 弹窗（清栈）「$title」-> 第 ${pages.size} 层（浮在页面上的窗口，不是另一页；下面是宿主自己画的画面，比如牌桌）")
        // With a popup on top, startPageSwitch starts the backdrop fade instead of a page slide.
        // It drops the old frosted snapshot when the page behind differs from last time.
        startSlide(1, null)
        invalidate()
        // Always announced, since pushList has no announce flag. buildMessages supplies the title,
        // item count and focused item.
        announceList()
    }

    /**
     * Reading this can also initialise the page's scroll position, because currentScroll fills in
     * an unset (negative) offset on first use.
     */
    val currentScroll: Float get() = getScrollOffset(currentPage)

    /** Re-announces the current page. */
    fun reannounce() {
        announceMenu("")
    }

    /**
     * Compares with currentPage, so on an empty stack it tests the title of the empty default
     * page.
     */
    fun isShowingTitle(title: String): Boolean = currentPage.title == title

    /** Replaces the whole stack with a single list page.
     *  announce=false refreshes silently. */
    fun replacePage(title: String, items: List<MenuItem>, autoSelect: Boolean = false, announce: Boolean = true,
                    enabled: Boolean = true, collapsed: Boolean = false,
                    instantSlide: Boolean = false, questionRoot: Boolean = false, focusLabel: String = "",
                    autoPlay: Boolean = false) {
        // With instantSlide the outgoing page slides away instead of disappearing at once.
        val outgoing = if (instantSlide) pages.lastOrNull() else null
        pages.clear()  // ReplacePage REPLACES the stack — single level, not append.
        // Focus starts on the item labelled focusLabel when that item exists, else on the first
        // item.
        val selIdx = preselectIndex(items, focusLabel)
        // Only index is seeded from the label; selectedIndex keeps its default. The announcement
        // that follows reads the item at index.
        pages.add(DisplayPage(PageKind.LIST, title, items, autoPlay = autoPlay, index = selIdx, autoSelect = autoSelect,
            enabled = enabled, collapsed = collapsed,
            isQuestionRoot = questionRoot))
        // The signature update runs before the slide, so menuPageChanged fires once for the new
        // kind|title.
        updateAnnouncement()
        // With instantSlide, the old top is handed to startPageSwitch as the page sliding out in
        // the back direction. Otherwise the new page simply appears.
        if (outgoing != null) startSlide(-1, outgoing) else invalidate()
        // announce=false keeps the refresh silent. Otherwise buildMessages speaks the title, count
        // and focused item.
        if (announce) announceList()
    }

    /** Index of the item labelled [focusLabel]; 0 when the label is blank or not on the page. */
    fun preselectIndex(items: List<MenuItem>, focusLabel: String): Int {
        // A blank label means no preference, so no search and no log happen.
        if (focusLabel.isBlank()) return 0
        // When labels repeat, the first item with an equal label wins.
        val i = items.indexOfFirst { it.label == focusLabel }
        // A missing label is logged and focus falls back to index 0; no exception is raised.
        if (i < 0) { mu3bd_2.m("菜单 | 回位：这一页没有「", focusLabel, "」了，焦点落回第一项", GameLog); return 0 }
        GameLog.flow("菜单 | 回位：焦点落到「$focusLabel」（第 ${i + 1} 项）")
        return i
    }

    /** Spoken form for a list item: its own speak text, or label plus extra / status word, plus description. */
    fun describeItem(it: MenuItem): String {
        // A non-blank speak text replaces the whole description, including the state word and the
        // hint.
        if (it.speak.isNotBlank()) return it.speak
        val sb = StringBuilder(it.label)
        val label = it.cursorSpeak
        // cursorSpeak, when present, replaces the selected/unselected word; with neither, nothing
        // follows the label. Example: label 音效 with selected=true and no cursorSpeak gives 音效，已选择,
        // and withEnding then ensures the final 。.
        if (label.isNotBlank()) sb.append("，").append(label)
        else it.selected?.let { v -> sb.append("，").append(if (v) "已选择" else "未选择") }
        val style = it.style
        // A row given only a hint (MenuItem's second field) has that hint as its description.
        val desc = it.desc.ifEmpty { it.hint }
        // Bill rows always read their description. Other rows read it only when the readItemDesc
        // setting is on.
        if (style == ButtonStyle.BILL) {
            if (desc.isNotBlank()) sb.append("，").append(desc)
        } else if (AppSettings.readItemDesc && desc.isNotBlank()) {
            sb.append("，").append(desc)
        }
        return TextHelpers.withEnding(sb.toString(), "。")
    }

    /**
     * Opens a popup layer over the current stack and keeps the pages beneath it; the title decides
     * between a new layer and an in-place refresh. notes and cursorSpeakNav are stored on the
     * page, and the banner fields start empty.
     */
    fun pushPopup(title: String, items: List<MenuItem>, announce: Boolean = true, notes: String = "", cursorSpeakNav: Boolean = false) {
        // pages is checked first, so currentPage is only read when a page exists. Only a LIST popup
        // with the same title is refreshed. Anything else gets a new layer.
        val top = pages.isNotEmpty() && currentPage.title == title
        // Only a LIST popup with the same title is refreshed. A normal page that happens to share
        // the title gets a popup layer pushed over it.
        if (top && currentPage.kind == PageKind.LIST && currentPage.isPopup) {
            GameLog.flow("菜单 | 弹窗「$title」已经在这一层了，原地重画（第 ${pages.size} 层）")
            // A refresh also blanks the banner fields and listScale, so a banner set by pushList
            // does not survive a pushPopup refresh.
            updatePage(title, items, announce = announce, notes = notes, cursorSpeakNav = cursorSpeakNav,
                       cornerLabel = "", cornerValue = "", listScale = 0, cornerLabelForTts = "")
            return
        }
        // New layers are appended, so popPage later returns to exactly the page that was on top
        // before.
        pages.add(DisplayPage(PageKind.LIST, title, items, isPopup = true, notes = notes,
            cornerLabel = "", cornerValue = "", listScale = 0, cornerLabelForTts = "", cursorSpeakNav = cursorSpeakNav))
        val depth = pages.size
        // Log suffix giving how many layers stay beneath. Example: three pages after the push
        // gives 底下 2 层留着.
        val desc = if (pages.size > 1) "；底下 ${pages.size - 1} 层留着" else ""
        GameLog.flow("菜单 | 弹窗「$title」-> 第 $depth 层（浮在页面上的窗口，不是另一页$desc）")
        // The signature changes to LIST|title, which notifies the host through menuPageChanged.
        updateAnnouncement()
        // The top is a popup, so startPageSwitch starts the backdrop fade and no slide.
        startSlide(1, null)
        invalidate()
        if (announce) announceList()
    }

    /** Item count of a page without the trailing input field of an input page. */
    fun visibleItemCount(page: DisplayPage): Int =
        if (isInputPage(page)) page.items.size - 1 else page.items.size

    /** Refreshes the top page in place. Optional params that are not null
     *  overwrite the matching page settings. */
    fun updatePage(title: String, items: List<MenuItem>, announce: Boolean = true,
                   enabled: Boolean? = null, cancelAll: Boolean? = null, loop: Boolean? = null,
                   headLabel: String? = null, onHover: (() -> Unit)? = null,
                   notes: String? = null, cursorSpeakNav: Boolean? = null, cornerLabel: String? = null, cornerValue: String? = null,
                   listScale: Int? = null, cornerLabelForTts: String? = null,
                   chatMode: Boolean? = null, accountButtonLabel: String? = null, actionHandler: (() -> Any?)? = null) {
        // Edits currentPage in place. No page is pushed, so the stack depth and the slide state
        // stay as they are.
        val page = currentPage
        // Re-anchor focus by item label, not by raw index. Keep the focused LABEL:
        // if it moved we move with it; if removed, clamp.
        val oldLabels = page.items.map { it.label }
        val newLabels = items.map { it.label }
        val oldIdx = page.index
        // Focus follows the label. An empty new list gives 0. An old index outside the old list is
        // clamped. Otherwise the nearest new position with the same label wins. Example: old [A,
        // B, C, B] focused at 3 (B), new [B, X, B]: candidates 0 and 2 are at distances 3 and 1,
        // so focus goes to 2. A label that disappeared clamps the old index into the new range.
        val newIdx = when {
            newLabels.isEmpty() -> 0
            oldLabels.getOrNull(oldIdx) == null ->
                oldIdx.coerceIn(0, newLabels.size - 1)
            else -> newLabels.indices
                .filter { newLabels[it] == oldLabels[oldIdx] }
                .minByOrNull { kotlin.math.abs(it - oldIdx) }
                ?: oldIdx.coerceIn(0, newLabels.size - 1)
        }
        // Logged only when the re-anchored position differs from the old index.
        if (newIdx != oldIdx) mu3bd_2.x(
            StringBuilder("重画 | 焦点跟着原来那一项走：下标 ").append(oldIdx).append(" -> ").append(newIdx).append("（"),
            items.size, " 项）", GameLog)
        // Title and items are replaced before the pending key is looked up again, so indexOfKey
        // sees the slots of the new items.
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
        page.selectedIndex = findSlotForIndex(newIdx)
        if (enabled != null) page.enabled = enabled
        if (cancelAll != null) page.cancelAll = cancelAll
        if (loop != null) page.loop = loop
        if (headLabel != null) page.cursorSpeak = headLabel
        if (onHover != null) page.onAction = onHover
        // Chat pages: the top bar (back + more) with the peer's name as its label, and the "more" action.
        if (chatMode != null) page.loop = chatMode
        if (accountButtonLabel != null) { page.headLabel = accountButtonLabel; page.cursorSpeak = accountButtonLabel }
        if (actionHandler != null) page.onAction = { actionHandler(); Unit }
        updateAnnouncement()
        invalidate()
        if (announce) announceMenu("")
    }

    /** Pushes a list page; if the top page already has this title it is refreshed in place. */
    fun pushPage(title: String, items: List<MenuItem>, announce: Boolean = true,
                 enabled: Boolean = true, collapsed: Boolean = false, cancelAll: Boolean = false,
                 loop: Boolean = false, headLabel: String = "", onHover: (() -> Unit)? = null,
                 focusLabel: String = "", autoPlay: Boolean = false,
                 chatMode: Boolean? = null, accountButtonLabel: String? = null, actionHandler: (() -> Any?)? = null) {
        animating4 = false
        val top = pages.isNotEmpty() && currentPage.title == title
        if (top && currentPage.kind == PageKind.LIST) {
            GameLog.flow("菜单 | 「$title」已经在这一层了，原地重画（第 ${pages.size} 层）")
            updatePage(title, items, announce = announce, enabled = enabled,
                       cancelAll = cancelAll, loop = loop, headLabel = headLabel, onHover = onHover,
                       chatMode = chatMode, accountButtonLabel = accountButtonLabel, actionHandler = actionHandler)
            currentPage.autoPlay = autoPlay  // updatePage doesn't set autoPlay
            return
        }
        val selIdx = preselectIndex(items, focusLabel)
        pages.add(DisplayPage(kind = PageKind.LIST, title = title, items = items,
                              autoPlay = autoPlay, index = selIdx, enabled = enabled, collapsed = collapsed,
                              cancelAll = cancelAll, loop = chatMode ?: loop, cursorSpeak = accountButtonLabel ?: headLabel,
                              headLabel = accountButtonLabel ?: "",
                              onAction = actionHandler?.let { a -> { a(); Unit } } ?: onHover))
        GameLog.flow("菜单 | 压栈「$title」-> 第 ${pages.size} 层")
        updateAnnouncement()
        startSlide(1, null)
        invalidate()
        if (announce) announceList()
    }

    /** Goes back one level; with a single page left the host handles it. */
    var animating4 = false

    fun goBack(fromAnimation: Boolean = false, cleanup: (() -> Unit)? = null) {
        animating4 = false
        // A locked popup ignores back.
        if (hasPending() && lockedTitle != null && currentPage.title == lockedTitle) {
            mu3bd_2.m("菜单 | 弹窗「", currentPage.title, "」被锁着（强制更新），返回忽略", GameLog)
            onDismiss?.invoke()
        } else if (pages.size > 1) {
            // A popup plays its exit animation first, then pops.
            if (currentPage.isPopup && animStartTime <= 0L) {
                runAfterAnimation {
                    popMenu(fromAnimation)
                    cleanup?.invoke()
                }
            } else {
                popMenu(fromAnimation)
                cleanup?.invoke()
            }
        } else {
            announcer.menuBack()
        }
    }


    // ---- from MenuStackView.5.kt ----

    /** Pages currently stacked; the one below the top is drawn behind it. */
    val pushes = ArrayList<DisplayPage>()

    var instantBlur = false
    var cachedBitmap: Bitmap? = null
    var layoutPending = false
    var backBitmap: Bitmap? = null
    var bounds2: RectF? = null
    var fadeStartTime = 0L
    var centerTitle = false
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
    var backdropPage: DisplayPage? = null
    var closing = false
    var activePage: DisplayPage? = null
    var pressStartTime = 0L

    /** Row rects and their item indices from the last draw. */
    val itemRects = ArrayList<RectF>()
    val itemIndices = ArrayList<Int>()
    val baseSize: Float = 0f
    val clipPath = Path()
    val clipPath2 = Path()
    val a11yProvider: Lazy<*> get() = a11yLazy
    var spokenText: String? = null
    /** Entry animation of a popup card, ms, when animOffset is not set. */
    val staggerDelay: Float = 320f
    val easing: PathInterpolator = PathInterpolator(0.2f, 0.0f, 0.0f, 1.0f)
    val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun drawMenuCard(canvas: Canvas) {
        if (viewWidth <= 0f || viewHeight2 <= 0f) return

        // The page below the top one is drawn first, behind the card.
        val previousPage = pages.getOrNull(pages.size - 2)
        val rects = itemRects
        val indices = itemIndices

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

        val fade = fadeAmount()
        if (SystemClock.uptimeMillis() - animDuration3 > 1000L) {
            animDuration3 = SystemClock.uptimeMillis()
            val bitmap = backBitmap
            val hex = if (bitmap != null) "%08X".format(bitmap.getPixel(0, 0)) else "-" // top-left pixel ARGB
            val backdropInfo = if (bitmap == null) "没有" else "${bitmap.width}x${bitmap.height} 角像素=$hex"
            GameLog.flow("雾 | 弹窗 fk=${(100 * fade).toInt()}% isPopup=${hasPending()} closeAt=$closeTime frostAt=$fadeStartTime 底片=$backdropInfo 画布=${viewWidth.toInt()}x${viewHeight.toInt()}")
        }
        if (fade > 0.001f) {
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
                        frostCanvas.scale(
                            bitmapWidth.toFloat() / width,
                            bitmapHeight.toFloat() / height
                        )
                        frostCanvas.drawColor(if (ThemeConfig.isDark()) -1183757 else -16117736)
                        frostCanvas.save()
                        frostCanvas.translate(0f, Ui.topInset)
                        val backdrop = backdropPage
                        var drewContent = backdrop != null

                        if (backdrop != null) {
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
                                val out = if (drewContent) {
                                    BitmapUtils.blurStrong(bitmap) ?: bitmap
                                } else {
                                    bitmap
                                }
                                runCatching { BitmapUtils.darken(out, 0.18f) }.getOrDefault(out)
                            }.onFailure { error -> Logger.error("雾 | 背景变雾失败：$error") }
                                .mapCatching { frosted ->
                                    val host = announcer.menuBackdropView()

                                    if (host != null) {
                                        post {
                                            if (announcer.menuBackdropView() === host) {
                                                backBitmap = frosted
                                                invalidate()
                                            }
                                        }
                                    }
                                }.onFailure { error -> Logger.error("雾 | 背景变雾失败：$error") }
                        }
                        frostThread.name = "ddz-frost"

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
        val scale = if (exitProgress > 0f) {
            1f - 0.04f * exitProgress
        } else 0.08f * enter + 0.92f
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
        val layerSave = cardAlpha < 0.999f
        if (layerSave) {
            canvas.saveLayerAlpha(card, (cardAlpha * 255f).toInt().coerceIn(0, 255))
        }

        val paint = fillPaint

        paint.style = Paint.Style.FILL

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
            titleWidth -= textPaint.measureText(pageText) + smallSize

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
        val start = page.selectedIndex * perPage
        val end = minOf(page.items.size, perPage + start)
        val listTop = calcPageHeight() + card.top
        var rowTop = footerHeight() + listTop

        val lines = bodyLines()
        if (lines.isNotEmpty()) {
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.typeface = Ui.face(false)
            textPaint.color = Ui.sub()
            textPaint.textSize = bodyTextSize()
            var baseline = bodyTextSize() + (15f * density + rowTop)
            for (line in lines) {
                if (line.length > 0) {
                    canvas.drawText(
                        line,
                        card.left + margin,
                        baseline,
                        textPaint
                    )
                }
                baseline += bodyTextSize() * 1.5f
            }
            rowTop += linesHeight()
        }
        for (index in start until end) {

            val item = page.items[index]

            val rowInset = 6f * density

            val rowBottom = rowTop + rowSize

            val rowRect = itemRect(card.left + rowInset, rowTop, card.right - rowInset, rowBottom)

            itemIndices.add(index)
            val focused = index == page.index && focusShown
            when (item.style.ordinal) {
                0, 5 -> drawItem(this, canvas, item, rowRect, focused, min = true)
                1, 2 -> drawBubble(canvas, item, rowRect, focused)
                3 -> drawItem2(canvas, item, rowRect, focused)
                4 -> drawProgress(canvas, item, rowRect, focused)
                6 -> drawRow(canvas, item, rowRect, focused, false)
                7 -> drawCircleButton(canvas, item, rowRect, focused)
                8 -> drawLobbyTile(canvas, item, rowRect, focused)
                9 -> drawCard(canvas, item, rowRect, focused)
                else -> {}
            }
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

            textPaint.textSize = bodyTextSize()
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
        val radius = minOf(rect.width(), rect.height()) / 2f

        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    fun listColumns(): Int {
        return if (page.kind == PageKind.LIST && !page.collapsed && page.loop) 2 else 0
    }

    fun rowHeight(): Float {
        val newFlagExpr = if (AppSettings.isFlagEnabled()) 60f else 54f
        return newFlagExpr * density
    }

    fun drawPress(canvas: Canvas) {
        val pressed = bounds2 ?: return
        val progress = animationProgress()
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
        invalidateRect(pressed)

        val insetVal = 1.5f * density * progress
        val rect = RectF(pressed.left + insetVal, pressed.top + insetVal, pressed.right - insetVal, pressed.bottom - insetVal)

        fillPaint.style = Paint.Style.FILL
        fillPaint.color = Ui.pressFill()
        fillPaint.alpha = (((Ui.pressFill() ushr 24) and 0xFF) * progress).toInt().coerceIn(0, 255)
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
        // is rowHeight2().
        val popupWidth = width - 40f * density
        val left = (width - popupWidth) / 2f
        val bottom = viewHeight2 - 34f * density
        return RectF(left, bottom - rowHeight2(), popupWidth + left, bottom)
    }



    // ---- from MenuStackView.6.kt ----


    var transitionRect: RectF? = null
    var transitionActive = false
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
        val limit = pageCount + 1
        // 焦点在按钮上时从最后一页之后算起。
        val target = (if (currentPage.pendingId < 0) currentPage.selectedIndex else pageCount) + step
        val payload: TextPayload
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
                return true
            }
            if (silent) return false
            announcer.menuSfx("border")
            payload = TextPayload("已经是最后一个，${slots.last().first}。")
        }
        announcer.menuAnnounce(listOf(payload), true)
        return false
    }

    fun getAnimationProgress(): Float {
        if (animDone) return 1f
        if (animStartTime <= 0L) return 0f
        val duration = if (pageStack.isNotEmpty() && currentPage.isPopup) {
            if (pushDuration > 0f) pushDuration else fastDuration
        } else {
            defaultDuration
        }
        val t = (SystemClock.uptimeMillis() - animStartTime) / duration
        return easing.getInterpolation(t.coerceIn(0f, 1f))
    }

    fun setFootNote(text: String) {
        if (currentPage.footNote == text) return
        currentPage.footNote = text
        invalidate()
    }

    fun itemIndexAt(x: Float, y: Float): Int {
        if (currentPage.kind != PageKind.LIST) return -1
        val pos = itemRects.indexOfFirst { it.contains(x, y) }
        if (pos < 0) return -1
        var result = -1
        if (pos >= 0 && pos <= itemIndices.lastIndex) {
            val index = itemIndices[pos]
            if (index < currentPage.items.size) result = index
        }
        return result
    }

    fun moveFocusBy(delta: Int) {
        if (currentPage.kind != PageKind.LIST) return
        val target = getRowValue(currentPage.selectedIndex, currentPage) + delta
        if (target < currentPage.items.size) {
            selectItem(target, false)
        } else {
            announcer.menuSfx("error")
        }
    }

    fun animateThen(onEnd: () -> Unit) {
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
        for (step in 1..size) {
            val index = (currentPage.focusIndex + step) % size
            val item = currentPage.items[index]
            var key = item.shortcut
            if (key == ' ') {
                key = item.label.firstOrNull()?.uppercaseChar() ?: ' '
            }
            if (key == c) {
                currentPage.focusIndex = index
                currentPage.selectedIndex = findSlotForIndex(index)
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
            if (target < 0 && layout.heights[k] * 0.5f + top >= 0f) {
                target = indices[k]
            }
        }
        if (fullyVisible >= 0) target = fullyVisible
        if (target < 0) return
        if (skipInput && target >= currentPage.items.size - 1) return
        if (currentPage.focusIndex != target) {
            DebugLog.log("滚动 | 焦点落到眼前第 %d 项（滚动时它一动没动）".format(target))
            currentPage.focusIndex = target
            invalidate()
        }
    }

    fun linesHeight(): Float {
        val count = bodyLines().size
        return if (count <= 0) {
            0f
        } else {
            val lines = bodyTextSize() * 1.5f * count
            18f * density + lines
        }
    }

    fun clearStack() {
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
        pageStack.removeAt(pageStack.size - 1)
        this.clearHighlight()
        DebugLog.log("菜单 | 出栈 -> 第 ${pageStack.size} 层「${currentPage.title}」")
        updateAnnouncement()
        if (page.isPopup) {
            clearTransition()
            slideStartTime = 0L
            slideFromPage = null
            slideToPage = null
            announcer.menuPopupClosed()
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
            width * density + 12f * density
        }
    }

    fun slotLabel(index: Int, entries: List<Pair<Int, Int>>): String? {
        val entry = entries.getOrNull(index) ?: return null
        return if (entry.first == 0) {
            buildSlots(currentPage).getOrNull(entry.second)?.first
        } else {
            "第 ${entry.second + 1} 项"
        }
    }

    fun inputTextRect(rect: RectF): RectF {
        val inset = 4f * density
        val inner = RectF(rect.left, rect.top + inset, rect.right, rect.bottom - inset)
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
        if (transitionRect == null) return
        transitionRect = null
        transitionStartTime = 0L
        transitionActive = false
        transitionFrameTime = 0L
        transitionOffset = 0f
        transitionStep = 0
    }

    fun listViewport(page: DisplayPage): Float {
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
        page.scrollPinned = isInputPage(page)
        page.scrollOffset = offset
        return offset
    }


    // ---- from MenuStackView.7.kt ----
    var chevronPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    var currentTheme: String = ""

    fun handleTap(touchX: Float, touchY: Float): Boolean {
        val focusIndex = findInputItemIndex(currentPage)
        if (focusIndex < 0) return false

        val action = currentPage.items.getOrNull(focusIndex)?.switchAction ?: return false
        val targetRect = inputRect(this) ?: return false
        val switchBtnRect = switchRect(targetRect) ?: return false

        if (switchBtnRect.contains(touchX, touchY)) {
            GameLog.gesture(
                "菜单",
                "按下「${currentPage.items[focusIndex].tag}」切换键"
            )
            announcer.menuSfx("enter")
            Haptics.playConfirm()
            action()
            return true
        }

        return false
    }

    var animating2 = false

    fun invalidateRect4(rect: RectF) {
        val pad = 3f * density
        postInvalidateOnAnimation(
            (rect.left - pad).toInt(),
            (rect.top + Ui.topInset - pad).toInt(),
            (rect.right + pad).toInt(),
            (rect.bottom + Ui.topInset + pad).toInt(),
        )
    }

    var lastSignature = 0f

    fun activateFocus() {
        if (currentPage.kind != PageKind.LIST || currentPage.items.isEmpty()) return
        val inputIdx = findInputItemIndex(currentPage)
        if (inputIdx < 0) return
        if (!currentPage.items[inputIdx].multiline) return
        currentPage.index = inputIdx
        currentPage.pendingId = -1
        currentPage.selectedIndex = findSlotForIndex(inputIdx)

        invalidate()
        mu3bd_2.ta("焦点 | 落到「按住说话」第 ", inputIdx + 1, " 项（下半屏长按生效）", GameLog)
    }

    fun updateGradients() {
        val h = viewHeight
        if (h <= 0f) return
        currentTheme = ThemeConfig.skin

        backgroundPaint.shader =
            LinearGradient(
                0f,
                0f,
                0f,
                h,
                intArrayOf(Ui.bgTop(), Ui.bgMid(), Ui.bgBottom()),
                null,
                Shader.TileMode.CLAMP,
            )

        val scrimH = Math.max(viewWidth * 0.62f, 220f * density)
        chevronPaint.shader =
            RadialGradient(
                viewWidth * 0.76f,
                viewHeight * 0.14f,
                scrimH,
                intArrayOf(Ui.glow(), 0x00FFFFFF),
                null,
                Shader.TileMode.CLAMP,
            )
        // 背景渐变与光晕合成为一个着色器；失败时记录错误，animating2 保持 false。
        animating2 = false
        runCatching {
            badgePaint.shader =
                ComposeShader(
                    backgroundPaint.shader,
                    chevronPaint.shader,
                    PorterDuff.Mode.SRC_OVER,
                )
            animating2 = true
        }.onFailure { e -> Logger.error("菜单 | 渐变重建失败：$e") }
    }

    /** 页面类型或标题变化时通知一次换页。 */
    fun updateAnnouncement() {
        lastSignature = 0f
        notifyContentChanged()
        val signature =
            if (pages.isEmpty()) {
                ""
            } else {
                "${currentPage.kind}|${currentPage.title}"
            }
        if (signature == title) return
        title = signature
        announcer.menuPageChanged()
    }

    fun selectItemAt(touchX: Float, touchY: Float): Boolean {
        if (currentPage.kind != PageKind.LIST) return false
        val idx = itemRects.indexOfFirst { it.contains(touchX, touchY) }
        if (idx < 0) return false
        val itemIndex = itemIndices.getOrNull(idx) ?: return false
        if (itemIndex >= currentPage.items.size) return false
        enabled2 = false
        if (itemIndex == currentPage.index) {
            announceMenu("")
            return true
        }
        currentPage.index = itemIndex
        invalidate()
        if (AppSettings.isFocusSfxOn()) {
            announcer.menuSfx("focus")
        } else {
            Haptics.playFocus()
        }
        announceMenu("")
        return true
    }

    fun paddedCardHeight(): Float {
        val cardHeight = computeItemWidth() * 16f / 9f
        return 22f * density + cardHeight
    }

    /** 朗读当前屏（或当前页）可见的内容，文本页则朗读当前页正文。 */
    fun announceVisible() {
        val page = currentPage
        if (page.kind == PageKind.TEXT) {
            val lines = ArrayList<SpeechLine>()
            val text = page.pages.getOrElse(page.selectedIndex) { "" }
            lines.add(SpeechLine(text))
            for (slot in buildSlots(page)) {
                lines.add(SpeechLine("还有${slot.first}。"))
            }
            announcer.menuAnnounce(lines, true)
            return
        }
        if (page.items.isEmpty()) {
            announceMenu("")
            return
        }
        val range: IntRange =
            if (!canScroll(page)) {
                val start = getRowValue(page.selectedIndex, page)
                val end = Math.min(pageEnd(page.selectedIndex, page), page.items.size)
                if (end > start) start until end else IntRange.EMPTY
            } else if (page.rowMode) {
                val scroll = getScrollOffset(page)
                val viewport = itemTop(page) - reservedHeight()
                var first = -1
                var last = -1
                for (i in 1 until page.items.size) {
                    val top = getItemOffset(i)
                    if (!(top < 0f) && rowHeight(i) + top > scroll && top < scroll + viewport) {
                        if (first < 0) first = i
                        last = i
                    }
                }
                if (first >= 0) IntRange(first, last) else IntRange.EMPTY
            } else {
                val layout = buildLayout(page)
                val starts = layout.starts
                if (starts.isNotEmpty()) {
                    val scroll = getScrollOffset(page)
                    val viewport = itemTop(page) - reservedHeight()
                    var first = -1
                    var last = -1
                    for (run in starts.indices) {
                        val top = layout.tops[run] - scroll
                        if (layout.heights[run] + top > 0f && top < viewport) {
                            if (first < 0) first = run
                            last = run
                        }
                    }
                    if (first >= 0) {
                        starts[first] until starts[last] + layout.sizes[last]
                    } else {
                        IntRange.EMPTY
                    }
                } else {
                    IntRange.EMPTY
                }
            }
        var from = if (range.isEmpty()) 0 else range.first
        val to = if (range.isEmpty()) 0 else range.last + 1
        if (to <= from) {
            announceMenu("")
            return
        }
        val lines = ArrayList<SpeechLine>()
        if (canScroll(page)) {
            val total = page.items.size
            val shown = to - from
            val summary =
                if (total > shown) {
                    mu3bd_2.βιп("这一屏 ", shown, " 项", describeCount(page), "。")
                } else {
                    TextHelpers.concat2(describeCount(page).removePrefix("，"), "。")
                }
            lines.add(SpeechLine(summary))
        } else if (Math.max(1, computePageStarts(page).size) > 1) {
            val summary =
                TextHelpers.formatFive(
                    "第",
                    page.selectedIndex + 1,
                    "页，共",
                    Math.max(1, computePageStarts(page).size),
                    "页。",
                )
            lines.add(SpeechLine(summary))
        }
        var slotIndex = 0
        for (slot in buildSlots(currentPage)) {
            val spoken =
                if (page.pendingId == slotIndex) {
                    "当前项，${slot.first}。"
                } else {
                    "还有${slot.first}。"
                }
            lines.add(SpeechLine(spoken))
            slotIndex++
        }
        while (from < to) {
            val builder = StringBuilder()
            if (from == page.index) {
                builder.append("当前项，")
            }
            lines.add(SpeechLine(builder.append(describeItem(page.items[from])).toString()))
            from++
        }
        val closing =
            if (canScroll(page)) {
                "这一屏念完了。可以左右滑动挑选，双击确认。"
            } else {
                "这一页念完了。可以左右滑动挑选，双击确认。"
            }
        lines.add(SpeechLine(closing))
        announcer.menuAnnounce(lines, true)
    }

    fun maxScrollOffset(page: DisplayPage): Float {
        if (!canScroll(page)) return 0f
        val viewport = itemTop(page) - reservedHeight()
        val contentHeight = if (page.rowMode) layoutRows().height else buildLayout(page).totalHeight
        return Math.max(0f, contentHeight - viewport)
    }

    fun controlBarHeight(): Float = (if (AppSettings.isFlagEnabled()) 64f else 58f) * density

    /** 第 index 页之后一页的起始项；最后一页则为项目总数。 */
    fun pageEnd(index: Int, page: DisplayPage): Int {
        val starts = computePageStarts(page)
        val next = index + 1
        return if (next < starts.size) starts[next] else countVisibleItems(page)
    }

    fun drawCircleButton(canvas: Canvas, item: ActionItem, rect: RectF, isPressed: Boolean) {
        val density = this.density
        val base = Math.min(rect.width(), rect.height())
        val circleSize = Math.min(52f * density, base * 0.92f)
        val cx = rect.centerX()
        val cy = rect.centerY()
        val fp = fillPaint
        val sp = strokePaint
        Ui.circleBtn(canvas, cx, cy, circleSize / density, fp, sp, item.disabled)
        if (isPressed) {
            fp.style = Paint.Style.FILL
            fp.color = Ui.pressFill()
            canvas.drawCircle(cx, cy, circleSize / 2f, fp)
        }
        val glyphSize = circleSize * 0.20f *
            when (item.glyph) {
                "speaker.slash.fill" -> 1.25f
                "speaker.wave.1.fill", "speaker.wave.2.fill",
                "speaker.wave.3.fill",
                -> 1.25f

                "repeat", "repeat.1" -> 1.36f
                "shuffle" -> 0.92f
                else -> 1f
            }
        drawIcon(
            canvas,
            item.glyph,
            cx,
            cy,
            glyphSize,
            if (item.disabled) {
                Ui.gold()
            } else {
                Ui.text()
            },
        )
        if (isPressed) {
            sp.style = Paint.Style.STROKE
            sp.color = Ui.gold()
            sp.strokeWidth = 2f * density
            canvas.drawCircle(cx, cy, circleSize / 2f + 2f * density, sp)
        }
    }

    fun bodyTextSize(): Float = (if (AppSettings.isFlagEnabled()) 22f else 19f) * density

    fun reservedHeight(): Float = (if (currentPage.rowMode) 96f else 92f) * density

    /** 把文字按宽度折成最多两行，第二行放不下时截断。 */
    fun wrapTwoLines(text: String, maxWidth: Float): List<String> {
        if (!(maxWidth <= 0f) && text.isNotEmpty()) {
            val lines = ArrayList<String>()
            var rest = text
            while (rest.isNotEmpty() && lines.size < 2) {
                val paint = textPaint
                if (paint.measureText(rest) <= maxWidth) {
                    lines.add(rest)
                    break
                }
                if (lines.size == 1) {
                    lines.add(AccessibilityHelper.ellipsize(rest, paint, maxWidth))
                    break
                }
                var count = 0
                var width = 0f
                while (count < rest.length) {
                    val next = count + 1
                    width += paint.measureText(rest, count, next)
                    if (width > maxWidth) break
                    count = next
                }
                val cut = if (count > 0) count else 1
                lines.add(rest.substring(0, cut))
                rest = rest.substring(cut)
            }
            return if (lines.isEmpty()) listOf(text) else lines
        }
        return listOf(text)
    }

    var badgePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun onKeyEvent(keyCode: Int, event: KeyEvent?): Boolean {
        if (pages.isEmpty()) {
            return false
        }

        val controlDown = event?.isCtrlPressed == true
        val altDown = event?.isAltPressed == true

        when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                goBack()
                return true
            }
            KeyEvent.KEYCODE_TAB -> {
                announceMenu("")
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT -> {
                when {
                    currentPage.kind == PageKind.LIST ->
                        moveSelection2(-1, false)
                    buildSlots(currentPage).isEmpty() ->
                        turnPage2(-1, false)
                    else -> turnPage(-1, false)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                when {
                    currentPage.kind == PageKind.LIST ->
                        moveSelection2(1, false)
                    buildSlots(currentPage).isEmpty() ->
                        turnPage2(1, false)
                    else -> turnPage(1, false)
                }
                return true
            }
            KeyEvent.KEYCODE_PAGE_UP -> {
                turnPage2(-1, false)
                return true
            }
            KeyEvent.KEYCODE_PAGE_DOWN -> {
                turnPage2(1, false)
                return true
            }
            KeyEvent.KEYCODE_MOVE_HOME -> {
                selectItem(0, false)
                return true
            }
            KeyEvent.KEYCODE_MOVE_END -> {
                selectItem(currentPage.items.size - 1, false)
                return true
            }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                if (controlDown) {
                    announcer.menuStopSpeak()
                    return true
                }
                val action: () -> Any?
                if (currentPage.kind == PageKind.LIST) {
                    val item = currentPage.items.getOrNull(currentPage.index) ?: return true
                    announcer.menuSfx("enter")
                    action = item.onSelect
                } else {
                    val slot = getCurrentSlot(currentPage)
                    if (slot == null) {
                        turnPage2(1, false)
                        return true
                    }
                    announcer.menuSfx("enter")
                    Haptics.playConfirm()
                    action = slot.second
                }
                action.invoke()
                return true
            }
            else -> {
                if (controlDown) {
                    announcer.menuStopSpeak()
                    return true
                }
                if (keyCode in KeyEvent.KEYCODE_1..KeyEvent.KEYCODE_9) {
                    moveFocusBy(keyCode - KeyEvent.KEYCODE_1)
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_0) {
                    moveFocusBy(9)
                    return true
                }
                if (currentPage.kind == PageKind.LIST) {
                    val letter = ('A' + (keyCode - KeyEvent.KEYCODE_A))
                    if (altDown && keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z) {
                        jumpToLetter(letter)
                        return true
                    }
                    if (keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z) {
                        jumpToLetter(letter)
                        return true
                    }
                }
            }
        }
        return false
    }


    // ---- from MenuStackView.8.kt ----
    val bitmapPaint2 = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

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
            textSize = bodyTextSize()
        }
        val lineHeight = paint.textSize * 1.55f
        var y = 92f * density
        val maxY = 92f * density + computeWidth(page)
        val body = page.pages.getOrElse(page.selectedIndex) { "" }
        for (line in body.split("\n")) {
            canvas.drawText(line, viewWidth / 2f, y, paint)
            y += lineHeight
            if (y > maxY) break
        }
        paint.textAlign = Paint.Align.CENTER
        paint.color = ThemeConfig.resolveColor("#5C6B7A")
        paint.textSize = 13f * density
        if (!AppSettings.isReaderOff) {
            val tip = if (AppSettings.isReaderOff) "第%d/%d页 · 点一下继续 · 三指双击返回"
                      else "第%d/%d页 · 上下滑动翻页 · 按住摸读 · 三指双击返回"
            canvas.drawText(tip.format(page.selectedIndex + 1, page.pages.size), viewWidth / 2f, viewHeight - 22f * density, paint)
        }

        if (page.closeLabel.isBlank()) return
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
        paint.textSize = bodyTextSize()
        val cx = btnRect.centerY()
        canvas.drawText(
            AccessibilityHelper.fit(page.closeLabel, paint, btnW - 32f * density),
            viewWidth / 2f,
            cx - (paint.descent() + paint.ascent()) / 2f,
            paint
        )
        closeButtonRect = btnRect
    }

    // 画一张卡片：有图就画图，没图就画几何图标和名字，再画描边、选中徽记和下方标题。
    fun drawCard(canvas: Canvas, it: ActionItem, rect: RectF, isFocused: Boolean) {
        val cornerRadius = 12f * density
        val card = RectF(rect.left, rect.top, rect.right, (rect.bottom - 22f * density).coerceAtLeast(rect.top + 40f * density))
        var bg: Bitmap? = null
        if (it.artKey.isNotEmpty()) {
            if (it.artKey.startsWith("bd:")) {
                // 内置图：按编号取，没好就先请求，好了再重画。
                val id = it.artKey.removePrefix("bd:").toIntOrNull() ?: 0
                val cached = BundledArt.cached(id)
                if (cached == null) {
                    BundledArt.request(id) { postInvalidate() }
                } else {
                    bg = cached
                }
            } else {
                val key = it.artKey
                if (key.isNotEmpty()) {
                    val cache = ArtCache.memory
                    val cached = synchronized(cache) { cache.get(key) }
                    if (cached == null) {
                        // 内存里没有：文件够大就后台解码，否则重新获取。
                        val file = ArtCache.fileFor(key)
                        if (file != null) {
                            if (file.exists() && file.length() >= 512L) {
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
        clipPath.reset(); clipPath.addRoundRect(card, cornerRadius, cornerRadius, android.graphics.Path.Direction.CW)
        canvas.clipPath(clipPath)

        if (bg != null) {
            val bmpW = bg.width.toFloat(); val bmpH = bg.height.toFloat()
            val targetRatio = card.width() / card.height()
            val srcW: Float; val srcH: Float
            if (bmpW / bmpH > targetRatio) { srcW = bmpH * targetRatio; srcH = bmpH } else { srcW = bmpW; srcH = bmpW / targetRatio }
            val offsetX = (bmpW - srcW) / 2f; val offsetY = (bmpH - srcH) / 2f
            bounds3.set(offsetX.toInt(), offsetY.toInt(), (offsetX + srcW).toInt(), (offsetY + srcH).toInt())
            canvas.drawBitmap(bg, bounds3, card, bitmapPaint2)
        } else {
            fillPaint.color = colorFor(it)
            canvas.drawRect(card, fillPaint)
            val icon = it.glyph
            val disabled = it.disabled
            val white = ThemeConfig.isWhiteSkin()
            val tint = when {
                icon == "gal.white" && disabled -> 0xFFB7791F.toInt()
                icon == "gal.white" -> 0xFF6B7280.toInt()
                disabled -> Ui.gold()
                icon == "gal.black" && white -> 0xFF9AA0AA.toInt()
                white -> 0xFF6B7280.toInt()
                else -> ThemeConfig.resolveColor("#8A9099")
            }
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
                    val cover = if (ThemeConfig.isWhiteSkin()) 0xFFC3C9D2.toInt() else ThemeConfig.resolveColor("#4E5C6B")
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
                    fillPaint.color = colorFor(it)
                    canvas.drawCircle(cx + size * 0.46f, cy - size * 0.42f, size * 0.88f, fillPaint)
                    fillPaint.color = tint
                }
                else -> {
                    val imgW = size * 1.5f; val imgH = imgW * 0.74f
                    val imgRect = RectF(cx - imgW / 2f, cy - imgH / 2f, cx + imgW / 2f, cy + imgH / 2f)
                    canvas.drawRoundRect(imgRect, 4f * density, 4f * density, strokePaint)
                    canvas.drawCircle(imgRect.left + imgH * 0.3f, imgRect.top + imgH * 0.28f, imgH * 0.075f, strokePaint)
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
            val lines = if (textPaint.measureText(label) <= card.width() - 12f * density || label.length <= 3)
                listOf(label) else listOf(label.take(3), label.drop(3))
            val labelBase = card.bottom - labelSize - if (lines.size == 1) 0f * density else 12f * density
            lines.forEachIndexed { n, line -> canvas.drawText(line, cx, labelBase + n * 12f * density, textPaint) }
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
        val h = if (viewHeight > 0f) viewHeight else 1600f
        val available = h - 90f * density - calcPageHeight() - 10f * density - footerHeight() - linesHeight()
        val bodySize = rowHeight() + 0f
        return max(1, (available / bodySize).toInt())
    }

    // 播报当前页：焦点项、列表当前项或本页正文。
    fun announcePage(announcements: ArrayList<TextPayload> = ArrayList()) {
        val page = currentPage
        val focused = getCurrentSlot(page)
        when {
            focused != null -> announcements.add(TextPayload("${focused.first}。"))
            page.kind == PageKind.LIST -> {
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
        if (total <= 0) return intArrayOf(0)
        if (canScroll(page)) return pageStarts
        val gap = 12f * density
        val row = if (allItemsAreGallery()) paddedCardHeight() else rowHeight2()
        val footerReserve = if (isInputPage(currentPage)) 40f * density + row else 46f * density
        val usable = (if (viewHeight > 0f) viewHeight else 1600f) - 92f * density - footerReserve
        val perPage = max(1, (usable / (row + gap)).toInt())
        val anchor = if (page.focusable) 1 else if (page.collapsed) 2 else 0
        val offset = if (page.collapsed) computeLinesPerPage() else max(1, total)
        val items = page.items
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
            val flags = groupFlags(icons, lobbies, art)
            val starts = mutableListOf<Int>()
            var acc = 0
            for (group in flags) {
                if (acc >= perPage) { starts.add(group[0]); acc = 0 }
                acc += 1
            }
            if (starts.isEmpty() || starts[0] != 0) starts.add(0, 0)
            starts.toList()
        }
        val array = if (result.isEmpty()) intArrayOf(0) else result.toIntArray()
        page.progress = array
        return array
    }



    // ---- from MenuStackView.9.kt ----

    var listener: TouchGestureListener? = null
    var onDismiss: (() -> Unit)? = null
    val pages = ArrayList<DisplayPage>()
    val iconPaint = Paint().apply {
        isAntiAlias = true
    }

    fun drawBoard(canvas: Canvas) {
        if (isListPlayable()) {
            val w = viewWidth
            val h = viewHeight
            val cx = w / 2f
            val logoSize = min(w * 0.30f, h * 0.155f)
            val logoLeft = cx - logoSize / 2f
            val logoTop = h * 0.135f
            val logo = heroLogo.value
            if (logo != null) {
                val logoRect = RectF(logoLeft, logoTop, logoLeft + logoSize, logoTop + logoSize)
                val saveCount = canvas.save()
                clipPath.reset()
                val radius = logoSize * 0.25f
                clipPath.addRoundRect(logoRect, radius, radius, Path.Direction.CW)
                canvas.clipPath(clipPath)
                logo.setBounds(
                    logoRect.left.toInt(), logoRect.top.toInt(),
                    logoRect.right.toInt(), logoRect.bottom.toInt()
                )
                logo.draw(canvas)
                canvas.restoreToCount(saveCount)
            } else {
                fillPaint.color = ThemeConfig.resolveColor("#1F6FEB")
                canvas.drawRoundRect(
                    RectF(logoLeft, logoTop, logoLeft + logoSize, logoTop + logoSize),
                    logoSize * 0.25f, logoSize * 0.25f, fillPaint
                )
            }

            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.color = ThemeConfig.resolveColor("#EAF2FF")
            textPaint.textSize = (if (AppSettings.isFlagEnabled()) 34f else 30f) * density
            val logoBottom = h * 0.135f + min(w * 0.30f, h * 0.155f)
            canvas.drawText("听见畅玩", cx, logoBottom + 52f * density, textPaint)

            val lineY = logoBottom + 52f * density + 20f * density
            fillPaint.color = ThemeConfig.resolveColor("#2A3B52")
            canvas.drawRoundRect(
                RectF(cx - 30f * density, lineY, cx + 30f * density, lineY + 3f * density),
                1.5f * density, 1.5f * density, fillPaint
            )

            val mainPageItems = currentPage.items
            val count = mainPageItems.size
            if (count == 0) return
            val itemH = if (AppSettings.isFlagEnabled()) 62f * density else 56f * density
            val gap = 15f * density
            val boxW = min(w - 120f * density, 330f * density)
            val listTop = lineY + 34f * density
            val contentH = count * itemH + (count - 1) * gap
            val top = ((h - 52f * density) - listTop - contentH) / 2f + listTop
            var boxTop = if (top < listTop) listTop else top
            val boxLeft = cx - boxW / 2f
            val boxRight = cx + boxW / 2f

            for (i in 0 until count) {
                val item = currentPage.items[i]
                val rect = itemRect(boxLeft, boxTop, boxRight, boxTop + itemH)
                itemIndices.add(i)

                val focused = i == currentPage.index && focusShown
                fillPaint.color = if (focused) ThemeConfig.resolveColor("#1F6FEB")
                else ThemeConfig.resolveColor("#141C2A")
                canvas.drawRoundRect(rect, gap, gap, fillPaint)

                strokePaint.color = if (focused) ThemeConfig.resolveColor("#7FD1FF") else ThemeConfig.resolveColor("#2A3B52")
                strokePaint.strokeWidth = (if (focused) 2f else 1.2f) * density
                canvas.drawRoundRect(rect, gap, gap, strokePaint)

                textPaint.textAlign = Paint.Align.CENTER
                textPaint.typeface = Typeface.DEFAULT_BOLD
                textPaint.color = if (focused) Color.WHITE else ThemeConfig.getBackgroundColor()
                textPaint.textSize = (if (AppSettings.isFlagEnabled()) 24f else 21f) * density
                val label = AccessibilityHelper.ellipsize(
                    item.label, textPaint, rect.width() - 30f * density
                )
                canvas.drawText(label, rect.centerX(), TextHelpers.textWidthOffset(textPaint,0.36f, rect.centerY()), textPaint)
                boxTop += itemH + gap
            }

            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT
            textPaint.color = ThemeConfig.resolveColor("#5C6B7A")
            textPaint.textSize = 13f * density
            if (!AppSettings.isReaderOff()) {
                val hint = if (AppSettings.isReaderOff()) "点一下就行 · 三指双击返回"
                else "滑动选一项 · 双击确认 · 按住摸读 · 三指双击返回"
                canvas.drawText(hint, cx, h - 22f * density, textPaint)
            }
            return
        }

        val hasBanner = currentPage.bannerVisible
        if (hasBanner) {
            val pad = 16f * density
            val items = currentPage.items
            val heroH = 58f * density
            val stripGap = 12f * density
            val rowH = Ui.rowH(AppSettings.isFlagEnabled()) * density
            val rowIcoSz = 26f * density
            val groupGap = 96f * density

            textPaint.textAlign = Paint.Align.LEFT
            textPaint.typeface = Ui.face(true)
            textPaint.color = Ui.text()
            textPaint.textSize = 21f * density
            canvas.drawText("听见畅玩", pad, 52f * density, textPaint)
            textPaint.typeface = Ui.face(false)
            textPaint.color = Ui.faint()
            textPaint.textSize = 10f * density
            canvas.drawText("游戏大厅", pad, 71f * density, textPaint)

            if (items.isNotEmpty()) {
                val status = items[0]
                val statusTop = 18f * density
                val maxStatusW = min(viewWidth * 0.46f, 190f * density)
                textPaint.textSize = 11.5f * density
                textPaint.typeface = Ui.face(true)
                val nameW = textPaint.measureText(status.label)
                textPaint.textSize = 9.5f * density
                textPaint.typeface = Ui.face(false)
                val subW = textPaint.measureText(status.subtitle())
                val statusW = min(maxStatusW, max(nameW, subW) + 52f * density)
                val statusRight = viewWidth - pad
                val statusRect = RectF(
                    statusRight - statusW, statusTop, statusRight,
                    statusTop + 34f * density
                )
                itemRects.add(statusRect)
                itemIndices.add(0)
                Ui.pill(canvas, statusRect, fillPaint, strokePaint, false)
                val avSz = rowIcoSz
                val avL = statusRect.left + 6f * density
                val profileBmp = AvatarCache.loadBitmap("me") {
                    post { invalidate() }
                }
                if (profileBmp != null) {
                    AvatarCache.drawCircleAvatar(
                        canvas, avL + avSz / 2f, statusRect.centerY(), avSz, profileBmp
                    )
                    strokePaint.style = Paint.Style.STROKE
                    strokePaint.strokeWidth = 1f * density
                    strokePaint.color = Ui.goldLine()
                    canvas.drawCircle(
                        avL + avSz / 2f, statusRect.centerY(), avSz / 2f - 0.5f * density,
                        strokePaint
                    )
                } else {
                    Ui.avatar(
                        canvas, avL + avSz / 2f, statusRect.centerY(),
                        avSz, 0, fillPaint, strokePaint, true
                    )
                }
                textPaint.textAlign = Paint.Align.LEFT
                textPaint.typeface = Ui.face(true)
                textPaint.color = Ui.text()
                textPaint.textSize = 11.5f * density
                val statusName = AccessibilityHelper.ellipsize(
                    items[0].label, textPaint, statusRect.width() - 52f * density
                )
                canvas.drawText(
                    statusName, avL + avSz + 9f * density, statusRect.centerY() - 1f * density,
                    textPaint
                )
                textPaint.typeface = Ui.face(false)
                textPaint.color = Ui.faint()
                textPaint.textSize = 9.5f * density
                canvas.drawText(
                    AccessibilityHelper.ellipsize(
                        items[0].subtitle(), textPaint, statusRect.width() - 52f * density
                    ),
                    avL + avSz + 9f * density, statusRect.centerY() + stripGap, textPaint
                )
            }

            val scrollPage = currentPage
            val built = layoutRows()
            val offset = if (canScroll(scrollPage)) getScrollOffset(scrollPage) else 0f

            canvas.save()
            canvas.clipRect(0f, groupGap, viewWidth, viewHeight)
            val blockCount = built.blkPill.size
            for (b in 0 until blockCount) {
                val isPill = built.blkPill[b]
                val from = built.blkFrom[b]
                val cols = built.blkRows[b]
                var top = built.top[b] + groupGap - offset
                if (isPill) {
                    val bottom = top + heroH
                    if (bottom < groupGap || top > viewHeight) continue
                    val cardW = (viewWidth - 2 * pad - (cols - 1) * stripGap) / cols
                    for (k in 0 until cols) {
                        val ai = from + k
                        val cl = pad + k * (cardW + stripGap)
                        val rect = itemRect(cl, top, cl + cardW, bottom)
                        itemIndices.add(ai)
                        val primary = k == 0
                        Ui.heroBtn(canvas, rect, fillPaint, strokePaint)
                        if (ai == currentPage.index && currentPage.pendingId < 0 && focusShown) {
                            val badge = RectF(
                                rect.left + 2f * density, rect.top + 2f * density,
                                rect.right - 2f * density, rect.bottom - 2f * density
                            )
                            Ui.round(canvas, badge, 16f, fillPaint, Ui.pressFill())
                            strokePaint.style = Paint.Style.STROKE
                            strokePaint.color = Ui.goldLine()
                            strokePaint.strokeWidth = 1.6f * density
                            canvas.drawRoundRect(badge, pad, pad, strokePaint)
                        }
                        textPaint.textAlign = Paint.Align.CENTER
                        textPaint.typeface = Ui.face(true)
                        textPaint.color = if (primary) Ui.gold() else Ui.ink()
                        textPaint.textSize = 15.5f * density
                        val sub = items[ai].subtitle()
                        val hasSub = sub.isNotBlank()
                        val mainY =
                            if (hasSub) rect.centerY() - 1f * density else rect.centerY() + 6f * density
                        val heroName = AccessibilityHelper.ellipsize(
                            items[ai].label, textPaint, cardW - 24f * density
                        )
                        canvas.drawText(heroName, rect.centerX(), mainY, textPaint)
                        if (hasSub) {
                            textPaint.typeface = Ui.face(false)
                            textPaint.color = Ui.withAlpha(
                                if (primary) Ui.gold() else Ui.ink(), 192
                            )
                            textPaint.textSize = 10.5f * density
                            canvas.drawText(
                                AccessibilityHelper.ellipsize(
                                    sub, textPaint, cardW - 24f * density
                                ),
                                rect.centerX(), rect.centerY() + 15f * density, textPaint
                            )
                        }
                    }
                    continue
                }
                val head = built.blkHead[b].orEmpty()
                if (head.isNotEmpty()) {
                    textPaint.textAlign = Paint.Align.LEFT
                    textPaint.typeface = Ui.face(true)
                    textPaint.color = Ui.sub()
                    textPaint.textSize = 11.5f * density
                    canvas.drawText(head, pad + 2f * density, top + 9f * density, textPaint)
                    top += 12f * density + 26f * density
                }
                val cardH = cols * rowH
                val cardRect = RectF(pad, top, viewWidth - pad, top + cardH)
                Ui.card(canvas, cardRect, fillPaint, strokePaint, 14f)
                for (k in 0 until cols) {
                    val ai = from + k
                    val rt = top + k * rowH
                    val rb = rt + rowH
                    if (rb < groupGap || rt > viewHeight) continue
                    val rect = itemRect(pad, rt, viewWidth - pad, rb)
                    itemIndices.add(ai)
                    if (k > 0) Ui.divider(
                        canvas, pad, viewWidth - pad, rt, strokePaint, 16f
                    )
                    drawItem(
                        this, canvas, items[ai], rect,
                        ai == currentPage.index && currentPage.pendingId < 0 && focusShown,
                        true
                    )
                }
            }
            canvas.restore()

            return
        }

        val showBack = canGoBack()
        if (showBack) {
            val button = getCornerRect()
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = Ui.card()
            canvas.drawCircle(button.centerX(), button.centerY(), button.width() / 2f, fillPaint)

            strokePaint.style = Paint.Style.STROKE
            strokePaint.color = Ui.line()
            strokePaint.strokeWidth = 1.2f * density
            canvas.drawCircle(button.centerX(), button.centerY(), button.width() / 2f, strokePaint)

            strokePaint.color = Ui.sub()
            strokePaint.strokeWidth = 1.8f * density
            strokePaint.strokeCap = Paint.Cap.ROUND
            val bcx = button.centerX() + 1f * density
            val bcy = button.centerY()
            val arrowSize = 4.5f * density
            canvas.drawLine(bcx + arrowSize * 0.6f, bcy - arrowSize, bcx - arrowSize * 0.6f, bcy, strokePaint)
            canvas.drawLine(bcx - arrowSize * 0.6f, bcy, bcx + arrowSize * 0.6f, bcy + arrowSize, strokePaint)
            strokePaint.strokeCap = Paint.Cap.BUTT
        }

        if (currentPage.enabled) {
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.typeface = Ui.face(true)
            textPaint.color = Ui.text()
            textPaint.textSize = Ui.titleSp(AppSettings.isFlagEnabled()) * density
            val tx = if (showBack) 60f * density else 20f * density
            val titleText = if (currentPage.loop && !currentPage.headLabel.isBlank()) currentPage.headLabel else currentPage.title
            val titleAvailW = viewWidth - tx - (if (currentPage.loop && showBack) 96f else 24f) * density
            val visibleTitle = AccessibilityHelper.ellipsize(titleText, textPaint, titleAvailW)
            canvas.drawText(visibleTitle, tx, 50f * density, textPaint)
        }

        if (currentPage.loop && currentPage.kind == PageKind.LIST && !hasPending()) {
            val button = closeButtonRect()
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = Ui.card()
            canvas.drawCircle(button.centerX(), button.centerY(), button.width() / 2f, fillPaint)
            strokePaint.style = Paint.Style.STROKE
            strokePaint.color = Ui.line()
            strokePaint.strokeWidth = 1.2f * density
            canvas.drawCircle(button.centerX(), button.centerY(), button.width() / 2f, strokePaint)
            fillPaint.color = Ui.sub()
            for (k in -1..1) {
                canvas.drawCircle(
                    button.centerX() + k * 4.5f * density, button.centerY(),
                    1.4f * density, fillPaint
                )
            }
            if (currentPage.pendingId == 1 && focusShown) {
                drawGoldBorder(canvas, button)
            }
        }

        if (currentPage.kind == PageKind.LIST) {
            val count = countVisibleItems(currentPage)

            val left: Float
            val available: Float
            if (currentPage.repeat) {
                available = min(viewWidth - 40f * density, 430f * density)
                left = (viewWidth - available) / 2f
            } else {
                left = 16f * density
                available = viewWidth - 32f * density
            }
            val vLayout = buildLayout(currentPage)
            val offset = if (currentPage.repeat) {
                val content = vLayout.scale
                max(74f * density, (viewHeight - content) / 2f)
            } else {
                92f * density
            }
            val scrollNow = canScroll(currentPage)
            val scrollOffset = if (scrollNow) getScrollOffset(currentPage) else 0f
            val clipTop = if (scrollNow) reservedHeight() else 0f
            val clipBottom = if (scrollNow) itemTop(currentPage) else viewHeight
            if (scrollNow) {
                canvas.save()
                canvas.clipRect(0f, clipTop, viewWidth, clipBottom)
            }
            val first = vLayout.first
            val count2 = vLayout.count
            val runCount = first.size
            for (r in 0 until runCount) {
                val ry = offset + vLayout.top[r] - scrollOffset
                val rh = vLayout.height[r]
                if (scrollNow && (ry + rh < clipTop || ry > clipBottom)) continue
                val slots = count2[r]
                if (slots <= 1) {
                    val ai = first[r]
                    val item = currentPage.items[ai]
                    val iw = if (item.style.ordinal == 9) {
                        val acCap = available
                        val acGap = 10f * density
                        (acCap - acGap * 2) / 3
                    } else {
                        available
                    }
                    val rect = itemRect(left, ry, left + iw, ry + rh)
                    itemIndices.add(ai)
                    val focused = ai == currentPage.index && currentPage.pendingId < 0 && focusShown
                    val showSubOnHover = vLayout.runStart[r] || vLayout.inCard[r]
                    if (vLayout.runStart[r]) {
                        val runH = vLayout.runLen[r]
                        val runRect = RectF(left, ry, left + available, ry + runH * rh)
                        Ui.card(canvas, runRect, fillPaint, strokePaint, 14f)
                    } else if (vLayout.inCard[r]) {
                        Ui.divider(canvas, left, left + available, ry, strokePaint, 16f)
                    }
                    // Dispatch on the style's declaration order.
                    when (item.style.ordinal) {
                        0, 5 ->
                            drawItem(
                                this, canvas, item, rect, focused,
                                showSubOnHover
                            )
                        1, 2 -> drawBubble(canvas, item, rect, focused)
                        3 -> drawItem2(canvas, item, rect, focused)
                        4 -> drawProgress(canvas, item, rect, focused)
                        6 -> drawRow(
                            canvas, item, rect, focused,
                            showSubOnHover
                        )
                        7 -> drawCircleButton(canvas, item, rect, focused)
                        8 -> drawLobbyTile(canvas, item, rect, focused)
                        9 -> drawCard(canvas, item, rect, focused)
                    }
                } else {
                    val n = slots - 1
                    val widthCap = available
                    val cardW = if (currentPage.items[first[r]].style == ButtonStyle.LOBBY) {
                        val gCap = 12f * density
                        (widthCap - gCap * n) / slots
                    } else if (currentPage.items[first[r]].style == ButtonStyle.GALLERY) {
                        computeItemWidth()
                    } else {
                        val gCap = 14f * density
                        (widthCap - gCap * n) / slots
                    }
                    val gridGap = if (currentPage.items[first[r]].style == ButtonStyle.LOBBY) 12f * density
                    else if (currentPage.items[first[r]].style == ButtonStyle.GALLERY) 10f * density
                    else 14f * density
                    for (c in 0 until slots) {
                        val ai = first[r] + c
                        val cl = left + c * (cardW + gridGap)
                        val rect = itemRect(cl, ry, cl + cardW, ry + rh)
                        itemIndices.add(ai)
                        val focused = ai == currentPage.index && currentPage.pendingId < 0 && focusShown
                        when (currentPage.items[first[r]].style) {
                            ButtonStyle.GALLERY -> drawCard(canvas, currentPage.items[ai], rect, focused)
                            ButtonStyle.LOBBY -> drawLobbyTile(canvas, currentPage.items[ai], rect, focused)
                            else -> drawCircleButton(canvas, currentPage.items[ai], rect, focused)
                        }
                    }
                }
            }
            if (scrollNow) canvas.restore()

            if (isInputPage(currentPage)) {
                val popupIndex = currentPage.items.size - 1
                val popupRect = popupRect()
                fillPaint.color = ThemeConfig.resolveColor("#223049")

                canvas.drawRect(24f * density, popupRect.top - 9f * density, viewWidth - 24f * density, popupRect.top - 8f * density, fillPaint)
                itemRects.add(popupRect)
                itemIndices.add(popupIndex)
                drawItem2(
                    canvas,
                    currentPage.items[popupIndex],
                    popupRect,
                    popupIndex == currentPage.index && currentPage.pendingId < 0 && focusShown
                )
                if (focusShown && currentPage.pendingId >= 0) {
                    val popup = currentPage.items[popupIndex]
                    val tag = popup.tag
                    val switchIdx = if (tag != null) indexOfKey(buildSwitchLabel(tag)) else -1
                    if (switchIdx >= 0 && currentPage.pendingId == switchIdx) {
                        val switchRect = switchRect(popupRect)
                        if (switchRect != null) {
                            drawGoldBorder(canvas, switchRect)
                        }
                    } else if (currentPage.pendingId == indexOfKey(popup.sendLabel + "按钮")) {
                        drawGoldBorder(canvas, getThumbRect(popupRect))
                    }
                }
            }

            if (count == 0) {
                textPaint.textAlign = Paint.Align.CENTER
                textPaint.typeface = Typeface.DEFAULT
                textPaint.color = ThemeConfig.resolveColor("#7A8CA0")
                textPaint.textSize = bodyTextSize()
                val emptyY = if (isInputPage(currentPage)) popupRect().top - 40f * density else
                    offset + footerHeight()
                canvas.drawText("暂无内容", viewWidth / 2f, emptyY, textPaint)
            }

            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT
            textPaint.color = ThemeConfig.resolveColor("#5C6B7A")
            textPaint.textSize = 13f * density
        } else {
            drawPageContent(canvas)
        }
    }


    // ---- from MenuStackView.10.kt ----
    var inlineSendHidden = false
    private var cachedPage: GameColors? = null
    var holdSink: TouchGestureListener? = null
    var popupLockBlocked: (() -> Unit)? = null
    private var drawCanvas: Canvas? = null
    private var cachedPage2: GameColors? = null
    var popupLock: String? = null
    private val fullScreenPages = ArrayList<Any>()
    private val pendingActions = ArrayList<Any>()

    private val animDuration2 = 420L
    private val popDuration = 320.0f
    private val transitions = ArrayList<Any>()

    val depth: Int get() = pages.size
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val tmpRect = Rect()
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val scratchPath = Path()
    private val heroLogoLazy: Lazy<Any?> = lazy { heroLogo.value }
    /** Long presses on the view: hold-to-talk on the input row first, then the host's hold sink. */
    private val holdListener = GestureHandler(this)
    private val clickHandler = TouchGestureDetector(
        this,
        GameMode.READER,
        longPressMs = { AppSettings.longPressMs },
        cb = { e -> onMotionEvent(this, e) },
        holdOf = { holdListener },
        // Two-finger drags (any drag with the reader off) scroll a long list with the finger.
        dragPredicate = { fingers -> acceptsDragScroll(this, fingers) },
        dragCallback = { dy, _ -> scrollToOffset(getScrollOffset(currentPage) - dy) },
        // The release speed keeps the list moving; onDraw decays it.
        pinchCallback = { velocity, _ ->
            scrollOffset = (-velocity).coerceIn(-6000f * density, 6000f * density)
            lastAnimationTime = SystemClock.uptimeMillis()
            postInvalidateOnAnimation()
        },
    )

    /** The gesture detector's callback (MenuActionLambda3 mode 0): one recognised gesture becomes a menu action. */
    fun setModel(e: BaseModel) = onMotionEvent(this, e)

    /** The detector's drag test (MenuActionLambda3 mode 1): whether a drag with [fingers] scrolls this list. */
    fun tryScroll(fingers: Int): Boolean = acceptsDragScroll(this, fingers)

    /** The action GestureHandler runs while a long-pressed item is dragged, and on release. */
    @JvmField var dragMode = 0
    @JvmField var onLongPress: ((Any?) -> Unit)? = null

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        Ui.density = density
    }

    private val a11yLazy = lazy<AccessibilityNodeProvider?> { ViewAccessibilityProvider(this, 1) }

    private val a11y: AccessibilityNodeProvider? get() = a11yLazy.value as AccessibilityNodeProvider?

    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider? = a11y

    private var hintText = ""


    private val scratchInt = intArrayOf(0)

    private val fraction = 0.33f

    private val focusShown: Boolean get() = !AppSettings.isReaderOff()

    private var displayMode = 1

    private val openDuration = 380.0f
    private val closeDuration = 200.0f
    private val fadeDuration = 150.0f

    private val decelerateInterpolator = PathInterpolator(0.2f, 0.0f, 0.0f, 1.0f)
    private val easeInterpolator = PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f)

    private var cachedWidth = -1

    private val filterPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val settleDuration = 500.0f
    private val focusPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokeWidthDp = 2.2f

    override fun invalidate() {
        super.invalidate()
        updateContentDescription()
    }

    //卸载时释放 bitmap 内存
    override fun onDetachedFromWindow() {
        try {
            cacheBitmap?.recycle()
        } catch (e: Throwable) {
            Logger.searchField(e)
        }
        cacheBitmap = null
        try {
            cacheBitmap2?.recycle()
        } catch (e: Throwable) {
            Logger.searchField(e)
        }
        cacheBitmap2 = null
        drawCanvas = null
        cachedWidth = -1
        cachedHeight = -1
        cachedPage = null
        cachedPage2 = null
        super.onDetachedFromWindow()
    }


    // ---- from MenuPanel.kt ----

    var transitionBitmap: Bitmap? = null
    var actionRect: RectF? = null
    var lastNotifyTime = 0L
    var slideDirection = 0
    var offscreenCanvas: Canvas? = null
    var currentBitmap: Bitmap? = null
    var renderPage: DisplayPage? = null
    val hitRects = ArrayList<RectF>()
    val hitIndices = ArrayList<Int>()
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
                    if (rect != null && rect.contains(x, y - Ui.topInset)) {
                        hit = slot + INDEX_SEGMENT_BASE
                        break
                    }
                }
                if (hit < 0) {
                    val localY = y - Ui.topInset
                    val rectIndex = itemRects.indexOfFirst { it.contains(x, localY) }
                    if (rectIndex >= 0) {
                        val dataIndex = itemIndices.getOrElse(rectIndex) { -1 }
                        if (dataIndex >= 0) {
                            hit = dataIndex + 1
                        }
                    }
                }
                if (hit < 0) return true
                if (hit >= INDEX_SEGMENT_BASE) {
                    val slot = hit - INDEX_SEGMENT_BASE
                    if (slot == page.pendingId && focused) return true
                    page.pendingId = slot
                    page.pendingText = buildSlots(page).getOrNull(slot)?.first
                } else {
                    val dataIndex = hit - 1
                    if (dataIndex == page.index && page.pendingId < 0 && focused) return true
                    page.index = dataIndex
                    page.selectedIndex = findSlotForIndex(dataIndex)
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

    fun bodyTextSize2(): Float = (if (AppSettings.isFlagEnabled()) 14.5f else 13.0f) * density

    fun scrollToOffset(offset: Float): Boolean {
        if (!canScroll(page)) return false
        val current = getScrollOffset(page)
        val max = calcScrollOffset(page)
        val target = offset.coerceIn(0.0f, max)
        if (abs(target - current) < 0.5f) return false
        page.scrollOffset = target
        page.scrolledToEnd = target >= max - 1.0f
        invalidate()
        val now = SystemClock.uptimeMillis()
        if (now - lastNotifyTime >= 120L) {
            lastNotifyTime = now
            notifyContentChanged()
        }
        return true
    }

    val currentTitle: String
        get() = page.title

    fun drawDim(canvas: Canvas, amount: Float) {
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
        return if (index >= 0 && index <= starts.lastIndex) starts[index] else starts.last()
    }

    fun getItemOffset(index: Int): Float {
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
                    return Ui.rowH(AppSettings.isFlagEnabled()) * density * (index - start) + blockTop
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
                    val phonetic = HomophoneReplacer.replaceWords(raw)
                    val cleaned = cleanText(phonetic)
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
        return RectF(inner.right - SEND_W, inner.top, inner.right, inner.bottom)
    }

    fun closeButtonRect(): RectF =
        RectF(viewWidth - 48.0f * density, 26.0f * density, viewWidth - 18.0f * density, 56.0f * density)

    fun getCurrentPageNumber(): Int {
        val position = if (page.kind == PageKind.LIST) page.index else page.selectedIndex
        return position + 1
    }

    // 把当前焦点项（或其所在分段）滚入视口
    fun scrollToFocus() {
        if (!canScroll(page)) return
        if (isInputPage(page) && page.index >= page.items.size - 1) return
        if (page.scrollMode) {
            var top = getItemOffset(page.index)
            val height = rowHeight(page.index)
            if (top >= 0.0f) {
                val current = getScrollOffset(page)
                val viewport = itemTop(page) - reservedHeight()
                val format = "滚动 | 大厅跟焦点：项=${page.index} 顶=%.0f 高=%.0f 当前=%.0f 视口=%.0f 上限=%.0f"
                DebugLog.log(String.format(format, top, height, current, viewport, calcScrollOffset(page)))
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
        val padding = reservedHeight()
        val total = itemTop(page)
        val sectionHeight = layout.heights[section]
        val relTop = layout.tops[section] - current
        val relBottom = relTop + sectionHeight
        val viewport = total - padding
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

    fun titleTextSize(): Float = (if (AppSettings.isFlagEnabled()) 20.0f else 17.0f) * density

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
        if (bitmap == null || bitmapWidth != w || bitmapHeight != h || bitmap.isRecycled) {
            bitmap?.let { old -> runCatching { old.recycle() } }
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
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
        val savedRects = ArrayList(hitRects)
        val savedIndices = ArrayList(hitIndices)
        val savedActionRect = actionRect
        val savedPage = renderPage
        val savedDirection = slideDirection
        renderPage = target
        slideDirection = if (!isCurrent) (if (moveDelta > 0) -1 else 1) else 0
        hitRects.clear()
        hitIndices.clear()
        actionRect = null
        runCatching {
            canvas.save()
            canvas.translate(0.0f, Ui.topInset)
            drawBoard(canvas)
            canvas.restore()
        }
        renderPage = savedPage
        slideDirection = savedDirection
        if (!isCurrent) {
            hitRects.clear()
            hitRects.addAll(savedRects)
            hitIndices.clear()
            hitIndices.addAll(savedIndices)
            actionRect = savedActionRect
        }
        return true
    }


    // ---- from MenuPanel.2.kt ----


    var flag = false
    var cacheBitmap: Bitmap? = null
    var dragging = false
    /** The press in the lower half that arms hold-to-talk: the flag beginHoldToTalk reads. */
    var micHoldHalf by this::longPressArmed
    var darkShadow = false
    var knobRect: RectF? = null
    var lastAnimationTime = 0L
    var slideLogged = false
    var rolloffStartTime = 0L
    var dragStartY = 0f
    var flingEnded = false
    var hasShadow = false
    var nextPage: DisplayPage? = null
    var cacheBitmap2: Bitmap? = null
    var lastPage: DisplayPage? = null
    var isCollapsing = false
    var closeCallback: (() -> Unit)? = null
    val rowList: ArrayList<Any> = ArrayList()
    val rowSpacing: Float = 0f
    val itemPadding: Float = 0f
    val itemPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val lazyValue: Lazy<*> get() = heroLogoLazy
    val path: Path = Path()
    /** Fling decay time constant in seconds. */
    val flingTimeConstant: Float = 0.325f
    var transitionShift = 0
    val closeInterpolator: PathInterpolator = PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f)
    /** A collapsed top page holds its close this long, ms. */
    val collapseDelay: Float = 200f
    /** Text shadow radius over an image background, dp. */
    val shadowRadius: Float = 2.5f

    override fun onDraw(canvas: Canvas) {
        val __t0 = SystemClock.uptimeMillis()
        super.onDraw(canvas)
        ThemeConfig.refreshTheme()

        // ====== 更新文字阴影 ======
        val __hasImg = ThemeConfig.hasImageBg()
        val __isDk = ThemeConfig.isDark()
        if (__hasImg != hasShadow || (__hasImg && __isDk != darkShadow)) {
            hasShadow = __hasImg
            darkShadow = __isDk
            val r = shadowRadius * density
            if (__hasImg) textPaint.setShadowLayer(r, 0f, 0f, if (__isDk) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
            else textPaint.clearShadowLayer()
        }

        if (animStartTime > 0 && !isCollapsing) {
            val __collapsed = currentPage.collapsed && (SystemClock.uptimeMillis() - animStartTime < collapseDelay)
            if (getAnimationProgress() >= 1f && !__collapsed) {
                val cb = closeCallback
                closeCallback = null
                isCollapsing = true
                post(MultiTaskRunnable(15, this, cb, false))
            } else postInvalidateOnAnimation()
        }

        // ====== 惯性滚动 ======
        if (scrollOffset != 0f) {
            val now = SystemClock.uptimeMillis()
            val dtMs = (now - lastAnimationTime).coerceAtLeast(1)
            lastAnimationTime = now
            val speed = Math.abs(scrollOffset)
            val base = getScrollOffset(currentPage)
            val moved = scrollToOffset(scrollOffset * dtMs / 1000f + base)
            // 撞到边界且速度够大时播放边界音效
            if (!moved && speed > 400f * density) {
                announcer.menuSfx("border")
            }
            scrollOffset *= Math.exp(-dtMs / 1000.0 / flingTimeConstant).toFloat()
            if (moved && !(Math.abs(scrollOffset) < 120f * density)) postInvalidateOnAnimation()
            else { scrollOffset = 0f; flingEnded = true }
        }

        if (hasPending() && rolloffStartTime > 0L) postInvalidateOnAnimation()
        if (hasPending() && fadeStartTime > 0L && fadeAmount() < 1f) postInvalidateOnAnimation()
        if (animStartTime > 0L) postInvalidateOnAnimation()

        if (pages.isNotEmpty()) {
            if (currentTheme != ThemeConfig.skin) updateGradients()

            if (rolloffStartTime <= 0L || hasPending() || nextPage == null || cacheBitmap2 == null) {
                itemRects.clear(); itemIndices.clear(); knobRect = null
            }

            val __coverOnly = hasPending() && pages.getOrNull(pages.size - 2)?.collapsed != false
            if (!__coverOnly) {
                val __slot = Ui.imageSlot(false)
                if (__slot < 0 && animating2) { canvas.drawRect(0f, 0f, viewWidth, viewHeight, badgePaint) } else {
                    canvas.drawRect(0f, 0f, viewWidth, viewHeight, backgroundPaint)
                    if (__slot >= 0) BackgroundImageCache.drawCover(canvas, viewWidth, viewHeight, __slot, ready = { postInvalidateOnAnimation() })
                    canvas.drawRect(0f, 0f, viewWidth, viewHeight, chevronPaint)
                }
            }

            if (pages.isNotEmpty()) {
                val offset: Float = if (rolloffStartTime <= 0L) 1f else run {
                    val e = (SystemClock.uptimeMillis() - rolloffStartTime).toFloat()
                    val dur0 = if (animOffset > 0f) animOffset else animDuration.toFloat()
                    val f0 = e / dur0
                    val f = if (f0 >= 1f) { rolloffStartTime = 0L; 1f } else closeInterpolator.getInterpolation(f0.coerceIn(0f, 1f))
                    f
                }
                val scroll = rolloffStartTime > 0L || scrollPending
                val dx = offset * viewWidth

                if (offset < 1f && !hasPending()) {
                    // 滑行帧：两页随进度平移
                    val __bcFirst = slidePage != null && cacheBitmap != null
                    val __bcLast = nextPage != null && cacheBitmap2 != null
                    if (transitionShift > 0) {
                        if (__bcFirst) cacheBitmap?.let { canvas.drawBitmap(it, -dx, 0f, bitmapPaint) }
                        if (!ThemeConfig.isDark()) drawDim(canvas, offset * 0.34f)
                        val seamX = viewWidth - dx
                        val seamStyle = if (ThemeConfig.isDark()) 64 else 78
                        SeamRenderer.draw(canvas, seamX, 26f * density, viewHeight, seamStyle)
                        // nextPage 从右缘平移跟进
                        val bitmapX = viewWidth - dx
                        if (__bcLast) cacheBitmap2?.let { canvas.drawBitmap(it, bitmapX, 0f, bitmapPaint) }
                        else { canvas.save(); canvas.translate(bitmapX, Ui.topInset); drawBoard(canvas); canvas.restore() }
                    } else {
                        if (__bcLast) cacheBitmap2?.let { canvas.drawBitmap(it, dx - viewWidth, 0f, bitmapPaint) }
                        else { canvas.save(); canvas.translate(dx - viewWidth, Ui.topInset); drawBoard(canvas); canvas.restore() }
                        if (!ThemeConfig.isDark()) drawDim(canvas, ((1f - offset) * 0.34f))
                        val __seamStyle = if (ThemeConfig.isDark()) 64 else 78
                        SeamRenderer.draw(canvas, dx, 26f * density, viewHeight, __seamStyle)
                        if (__bcFirst) cacheBitmap?.let { canvas.drawBitmap(it, dx, 0f, bitmapPaint) }
                    }
                    if (!slideLogged) { slideLogged = true; GameLog.flow("滑动 | 双贴图滑行帧生效（贴图×2+暗罩，本帧 0 个控件重画）") }
                    postInvalidateOnAnimation()
                } else {
                    canvas.save(); canvas.translate(0f, Ui.topInset)
                    if (hasPending()) {
                        if (__coverOnly && announcer.menuPopupOverDark()) {
                            val sv = ThemeConfig.lightOverride
                            ThemeConfig.lightOverride = true
                            try {
                                drawMenuCard(canvas); drawPress(canvas)
                            } finally { ThemeConfig.lightOverride = sv }
                        } else if (__coverOnly) {
                            val sv = ThemeConfig.forceDark
                            ThemeConfig.forceDark = true
                            try {
                                drawMenuCard(canvas); drawPress(canvas)
                            } finally { ThemeConfig.forceDark = sv }
                        } else {
                            drawMenuCard(canvas); drawPress(canvas)
                        }
                    } else {
                        drawBoard(canvas); drawPress(canvas)
                    }
                    canvas.restore()

                    val rolloff = rolloffStartTime
                    if (rolloff <= 0L) { slidePage = null; nextPage = null; slideLogged = false }
                    if (scroll && rolloff <= 0L && !scrollPending) updateContentDescription()
                }
            }
        }
        val __dt = SystemClock.uptimeMillis() - __t0
        if (__dt >= 32)
            GameLog.perf("慢 | 画「${currentPage.title}」 ${__dt}ms")
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        viewHeight2 = (viewHeight - Ui.topInset).coerceAtLeast(1f)
        updateGradients()
        // 文本页按新尺寸重新分行，选中索引收回有效范围
        for (page in pages) if (page.kind == PageKind.TEXT) page.pages = wrapLines(page)
        for (page in pages) {
            page.selectedIndex = page.selectedIndex.coerceIn(0, maxOf(0, maxOf(1, computePageStarts(page).size) - 1))
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val touchY = event.y - Ui.topInset
        val consumed = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = false
                val item = currentPage.items.lastOrNull()
                if (item != null && item.multiline) {
                    val ddIndex = findInputItemIndex(currentPage)
                    var ddTab: RectF? = null
                    if (ddIndex >= 0) {
                        val ddItem = currentPage.items.getOrNull(ddIndex)
                        if (ddItem != null && ddItem.multiline) {
                            val selected = inputRect(this)
                            if (selected != null) ddTab = inputTextRect(selected)
                        }
                    }
                    val onTap = item.actionB
                    if (ddTab != null && ddTab.contains(event.x, touchY) && onTap != null) {
                        onTap(); dragging = true
                        dragStartY = touchY
                        dragging
                    } else false
                } else false
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    currentPage.items.lastOrNull()?.onStart?.invoke(touchY - dragStartY)
                    true
                } else false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    currentPage.items.lastOrNull()?.onEnd?.invoke(event.actionMasked == MotionEvent.ACTION_CANCEL)
                    true
                } else false
            }
            else -> false
        }
        if (consumed) return true

        // 下半屏按下时标记长按说话
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                val y = event.y - Ui.topInset
                micHoldHalf = false
                val ddIndex = findInputItemIndex(currentPage)
                if (ddIndex >= 0) {
                    val ddItem = currentPage.items.getOrNull(ddIndex)
                    if (ddItem != null && ddItem.multiline && ddItem.actionB != null && currentPage.index == ddIndex
                        && currentPage.pendingId < 0 && !(y < viewHeight2 / 2f)
                    ) {
                        micHoldHalf = true
                        GameLog.gesture("菜单", "下半屏长按说话 | 就位 (%.0f,%.0f) 屏高=%.0f".format(x, y, viewHeight2))
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                micHoldHalf = false
            }
        }
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            scrollOffset = 0f
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> if (AppSettings.isReaderOff()) {
                val x = event.x
                val y = event.y - Ui.topInset
                if (pressAt(x, y)) {
                    GameLog.gesture("菜单", "按下高亮 | 按下亮起 (%.0f,%.0f)".format(x, y))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> beginRelease()
        }
        // 事件坐标减去 topInset 后再交给 clickHandler
        if (Ui.topInset != 0f) {
            event.offsetLocation(0f, -Ui.topInset)
        }
        clickHandler.onTouchEvent(event)
        return true
    }

    internal fun buildLayout(page: DisplayPage): RunLayout {
        val gallery = allItemsAreGallery()
        val itemH = if (gallery) paddedCardHeight() else rowHeight2()
        val gap = 12f * density
        val last = countVisibleItems(page)
        val first = getRowValue(page.selectedIndex, page)
        val hi = minOf(last, pageEndIndex(page.selectedIndex, page))
        val cached = page.owner
        if (cached != null && page.result === page.items && last == page.retryCount
            && itemH == page.volume && gallery == page.muted && first == page.version
        ) return cached
        // 缓存未命中：记下本次的源、条数、行高、模式与起点
        page.result = page.items; page.retryCount = last; page.volume = itemH; page.muted = gallery; page.version = first
        if (hi <= first) {
            val empty = RunLayout(IntArray(0), IntArray(0), FloatArray(0), FloatArray(0),
                IntArray(0), BooleanArray(0), BooleanArray(0), itemH)
            page.owner = empty; return empty
        }
        // 按 ICON / LOBBY / GALLERY 样式分组
        val tagsCt = ArrayList<Boolean>(); for (i in first until hi) tagsCt.add(page.items[i].style == ButtonStyle.ICON)
        val setsCt = ArrayList<Boolean>(); for (i in first until hi) setsCt.add(page.items[i].style == ButtonStyle.LOBBY)
        val fgCt = ArrayList<Boolean>(); for (i in first until hi) fgCt.add(page.items[i].style == ButtonStyle.GALLERY)
        val groups = groupFlags(tagsCt, setsCt, fgCt)
        val k = groups.size
        val rowFirstIndices = IntArray(k); val rowLengths = IntArray(k)
        val rowTops = FloatArray(k); val rowHeights = FloatArray(k)
        val fixColTitle = BooleanArray(k)
        // 连续的单项 PLAIN/ACTION/BILL 行合成一组
        val groupCount = IntArray(k)
        var i = 0
        while (i < k) {
            val head = page.items[groups[i][0] + first]
            if (groups[i].size == 1 && !head.checked && head.style in
                    arrayOf(ButtonStyle.PLAIN, ButtonStyle.ACTION, ButtonStyle.BILL)) {
                var j = i
                while (j + 1 < k && groups[j + 1].size == 1) {
                    val it = page.items[groups[j + 1][0] + first]
                    if (it.checked || it.style !in arrayOf(ButtonStyle.PLAIN, ButtonStyle.ACTION, ButtonStyle.BILL)) break
                    j++
                }
                fixColTitle[i] = true; groupCount[i] = j - i + 1; i = j + 1
            } else i++
        }
        // 组内非首行标记出来，它们之前不加间距
        val columnStart = BooleanArray(k)
        var r = 0
        while (r < k) {
            val span = groupCount[r]
            if (span > 1) for (t in r + 1 until r + span) columnStart[t] = true
            r += if (span > 0) span else 1
        }
        var acc = 0f
        val listH = paddedCardHeight()
        for (row in 0 until k) {
            rowFirstIndices[row] = groups[row][0] + first
            rowLengths[row] = groups[row].size
            rowTops[row] = acc
            val h = if (page.items[rowFirstIndices[row]].style == ButtonStyle.GALLERY) listH else itemH
            rowHeights[row] = h
            acc += h + (if (row + 1 < k && columnStart[row + 1]) 0f else gap)
        }
        val layout = RunLayout(rowFirstIndices, rowLengths, rowTops, rowHeights, groupCount, fixColTitle, columnStart, maxOf(rowHeights[k - 1], acc - gap))
        page.owner = layout
        return layout
    }

    fun indexOfKey(s: String): Int =
        buildSlots(currentPage).indexOfFirst { it.first == s }

    fun setSelectedIndex(index: Int) {
        if (currentPage.kind != PageKind.LIST || currentPage.items.isEmpty() || index < 0 || index >= currentPage.items.size) return
        this.clearHighlight()
        currentPage.index = index
        currentPage.selectedIndex = findSlotForIndex(currentPage.index)
        scrollToCurrentItem(); invalidate(); announceMenu("")
    }

    fun itemTop(page: DisplayPage): Float =
        if (page.bannerVisible) viewHeight2
        else (if (isInputPage(page)) popupRect().top - 9f * density else viewHeight2 - 34f * density)


    // ---- from MenuPanel.3.kt ----

    var touchRect: RectF? = null
    var bannerLabel: Long = 0L
    var descriptionHold: Long = 0L
    var startTime: Long = 0L
    var lastChangeTime: Long = 0L

    /** 面包屑：按顺序链列出每一段的名字，槽位取槽位名，条目取条目名，取不到的记作「?」。 */
    fun breadcrumbText(): String {
        val items = focusOrder(this)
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
        val order = focusOrder(this)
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
                announcer.menuAnnounce(listOf(TextPayload(TextFormat.Formatter.formatText("已经是第一个，", slotLabel(0, order).orEmpty(), ""))), true)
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
                    this.clearHighlight()
                    if (to != page.index) return moveSelection2(to - page.index, silent)
                    if (!silent) announceMenu("")
                    return true
                }
            }
            else -> {
                if (silent) return false
                announcer.menuSfx("border")
                announcer.menuAnnounce(listOf(TextPayload(TextFormat.Formatter.formatText("已经是最后一个，", slotLabel(order.size - 1, order).orEmpty(), ""))), true)
                return false
            }
        }
    }

    fun getCurrentSlot(page: DisplayPage): Pair<String, () -> Any?>? {
        if (page.pendingId < 0) return null
        return buildSlots(page).getOrNull(page.pendingId)
    }

    fun buildSlots(page: DisplayPage): ArrayList<Pair<String, () -> Any?>> {
        val slots = ArrayList<Pair<String, () -> Any?>>()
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
            slots.add("" to { val more = page.onAction; if (more != null) more() else announcer.menuMore() })
        }
        // 输入页：模式切换与发送两个动作
        val inputIndex = findInputItemIndex(page)
        if (inputIndex >= 0) {
            val inputItem = page.items[inputIndex]
            val tag = inputItem.tag
            if (tag != null) {
                val action = inputItem.switchAction
                if (action != null) {
                    slots.add(buildSwitchLabel(tag) to MenuActionStep(this, action, 0))
                }
            }
            val send = inputItem.onSend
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
            animProgress = animationProgress()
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
            } else if (closeButtonRect().contains(x, y)) {
                closeButtonRect()
            } else {
                null
            }
        } else if (page.kind == PageKind.LIST) {
            val row = runCatching { itemAt(x, y) }.getOrDefault(-1)
            if (row >= 0) itemRects.firstOrNull { it.contains(x, y) } else null
        } else {
            val rect = touchRect
            if (rect == null || !rect.contains(x, y)) null else rect
        }
        if (target == null) return false
        bounds2 = RectF(target)
        val row = runCatching { itemAt(x, y) }.getOrDefault(-1)
        var media = false
        if (row >= 0) {
            val itemIndex: Int? = row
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
            val selected = inputRect(this)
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
                val rect = closeButtonRect()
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


    // ---- from MenuPanel.4.kt ----
    @JvmField var onSelect: ((Any?) -> Unit)? = null
    var usableHeight = 0f
    @get:JvmName("titleField") @set:JvmName("titleField")
    var title: String? = null
    var underPage: GameColors? = null
    var pageAnimDuration = 0f
    var animating = false
    var slidingPage: GameColors? = null
    var popupUnderPage: GameColors? = null
    var actionQueued = false
    val cells = ArrayList<RectF>()
    /** Press highlight fade-in, ms. */
    val bannerValue: Float = 90f
    /** Press highlight fade-out after release, ms. */
    val maxDuration: Float = 220f
    var dragDirection = 0
    val popupDuration: Float = 320f
    var cachedHeight = 0
    val cardGap: Float = 12f

    // 从缓存池取一个矩形，并记为本帧已用
    fun itemRect(l: Float, t: Float, r: Float, b: Float): RectF {
        val rc = if (itemRects.size < cells.size) cells[itemRects.size] else RectF().also { cells += it }
        rc.set(l, t, r, b); itemRects += rc; return rc
    }

    fun startPageSwitch(direction: Int, previous: GameColors?) {
        clearTransition()
        actionQueued = false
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
        if (dragDirection > 0) below = pages.getOrNull(pages.size - 2)
        underPage = if (popup || below == null || below.isPopup || !isSlidable(below, false)) null else below
        val last = pages.lastOrNull()
        slidingPage = if (popup || last == null || last.isPopup || !isSlidable(last, true)) null else last
        if (popup) {
            fadeStartTime = SystemClock.uptimeMillis()
            var behind = pages.getOrNull(pages.size - 2)
            if (behind == null || behind.isPopup) behind = null
            if (popupUnderPage != behind) {
                popupUnderPage = behind
                backBitmap = null
            }
            postInvalidateOnAnimation()
        }
        lastChangeTime = SystemClock.uptimeMillis()
        val msg = if (popup) {
            TextHelpers.formatFive("\u5f39\u7a97 | \u5f39\u51fa\u52a8\u753b ", popupDuration.toInt(),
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
        if (height <= 0) return
        viewHeight = height.toFloat()
        usableHeight = (viewHeight - Ui.topInset).coerceAtLeast(1f)
        layoutItems()
        invalidate()
    }

    fun drawProgress(canvas: Canvas, item: MenuItem, rc: RectF, running: Boolean) {
        val v = item.position.coerceIn(0, 100)
        val h = (46f * density).coerceAtMost(rc.height() - 10f * density)
        val pad = 22f * density
        val r = h / 2f
        val track = RectF(rc.left + pad, rc.centerY() - r, rc.right - pad, rc.centerY() + r)

        val tint = Ui.ink()
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = Ui.withAlpha(tint, if (ThemeConfig.isDark()) 10 else 18)
        canvas.drawRoundRect(track, r, r, fillPaint)
        val fillW = track.width() * v / 100f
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
            color = if (fillW > track.centerX() - track.left) Ui.bgTop() else tint
        }
        canvas.drawText(label, track.centerX(), TextHelpers.textWidthOffset(textPaint, 0.36f, track.centerY()), textPaint)
    }

    fun switchRect(rc: RectF): RectF? {
        // A switch area exists only when the last item has a toggle; it is SWITCH_W wide from
        // the left edge and inset 4dp top and bottom.
        val item = f.items.lastOrNull() ?: return null
        if (item.switchTarget == null) return null

        val pad = 4f * density
        val r   = RectF(rc.left, rc.top + pad, rc.right, rc.bottom - pad)
        val w   = SWITCH_W
        return RectF(r.left, r.top, r.left + w, r.bottom)
    }

    fun animationProgress(): Float {
        val now = SystemClock.uptimeMillis()
        return if (closeTime > 0L)
            animProgress * (1f - ((now - closeTime)  / maxDuration).coerceIn(0f, 1f))
        else
            ((now - startTime) / bannerValue).coerceIn(0f, 1f)
    }

    fun turnPage2(step: Int, silent: Boolean): Boolean {
        this.clearHighlight(); clearTransition()
        val a = announcer
        if (f.kind == PageType.LIST && canScroll(f)) {
            if (canScroll(f)) {
                val content = itemTop(f) - reservedHeight()
                val dy  = step * max(80f * density, content * .9f)
                val from  = getScrollOffset(f)
                val to    = (from + dy).coerceIn(0f, calcScrollOffset(f))
                if (abs(to - from) < 0.5f) {
                    a.menuSfx("border")
                    val msg = if (step > 0) "已经到底了。" else "已经是最上面了。"
                    a.menuAnnounce(listOf(TextMessage(msg)), true)
                } else {
                    Logger.flow("滚动 | 甩一屏 %s：%.0f → %.0f".format(if (step > 0) "往下" else "往上", from, to))
                    scrollOffset = (dy / flingTimeConstant).coerceIn(-6000f * density, 6000f * density)
                    downTime   = SystemClock.uptimeMillis()
                    lastAnimationTime = SystemClock.uptimeMillis()
                    postInvalidateOnAnimation()
                }
            }
            return true
        }

        val total = if (f.kind == PageType.LIST)
            max(1, computePageStarts(f).size) else
            f.pages.size
        if (total > 1) {
            val target = f.selectedIndex + step
            val msg: TextMessage
            if (target < 0) { if (silent) return false; a.menuSfx("error"); msg = TextMessage("已经是第一页。") }
            else if (target >= total) {
                if (f.kind == PageType.TEXT) { goBack(false); return true }
                if (silent) return false; a.menuSfx("error"); msg = TextMessage("已经是最后一页。")
            } else {
                f.selectedIndex = target
                if (f.kind == PageType.LIST)
                    f.index = getRowValue(target, f).coerceAtMost(f.items.size - 1)
                invalidate(); if (silent) return true
                if (!AppSettings.isReaderOff()) {
                    if (AppSettings.isFocusSfxOn()) a.menuSfx("focus") else Feedback.playFocus()
                }
                val extras = ArrayList<TextMessage>().apply {
                    if (AppSettings.isPagingOn())
                        this += TextMessage(TextHelpers.formatFive("第", f.selectedIndex + 1, "页，共", total, " 页。"))
                    if (f.kind == PageType.TEXT)
                        mu3bd_2.ɑ(f.pages.getOrElse(f.selectedIndex) { "" }, this)
                    else announcePage(this)
                }
                if (f.kind == PageType.TEXT) a.menuAnnounce(extras, true); return true
            }
            a.menuAnnounce(listOf(msg), true); return false
        }

        if (f.kind == PageType.TEXT) {
            if (step > 0) { goBack(false); return true }
            if (!silent) {
                a.menuSfx("error")
                a.menuAnnounce(listOf(TextMessage("已经是第一页。")), true)
            }
        }

        return false
    }

    fun handleTextTap(x: Float, y: Float): Boolean {
        // The tap is claimed only on a text page that has a non-blank close label and only inside
        // the drawn close button.
        if (f.kind != PageType.TEXT || f.closeLabel.isBlank()) return false
        val b = closeButtonRect ?: return false
        if (!b.contains(x, y)) return false
        f.pendingId = 0
        invalidate()
        announcer.run { menuSfx("position"); menuAnnounce(listOf(TextMessage("${f.closeLabel}按钮。")), true) }
        return true
    }

    fun rowHeight2(): Float =
        Ui.rowH(AppSettings.isFlagEnabled()) * density

    fun fadeAmount(): Float {
        if (actionQueued) return 0f
        if (!hasPending() && animStartTime <= 0L) return 0f

        val animTime = animDuration.toFloat()
        if (animStartTime > 0L) {
            val t   = 1f - ((SystemClock.uptimeMillis() - animStartTime) / animTime).coerceIn(0f, 1f)
            return t * t * (3f - 2f * t)
        }
        if (fadeStartTime <= 0L) return 1f
        val raw = (SystemClock.uptimeMillis() - fadeStartTime) / animTime
        if (raw >= 1f) return 1f
        val clamped = raw.coerceIn(0f, 1f)
        return clamped * clamped * (3f - 2f * clamped)
    }

    // 在 (x, y) 处画一个沿 (dx, dy) 方向的实心箭头
    fun drawArrow(canvas: Canvas, x: Float, y: Float, dx: Float, dy: Float, size: Float) {
        val len = hypot(dx, dy).coerceAtLeast(0.0001f)
        val uy = dy / len
        clipPath.reset()
        clipPath.moveTo(x, y)
        val back = dx / len * size
        val baseX = x - back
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
        textPaint.color = deltaColor(status)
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
        textPaint.color = deltaColor(status)
        textPaint.textAlign = Paint.Align.RIGHT
        if (status.isNotBlank()) canvas.drawText(status, statusRight, labelBaseline, textPaint)
        val firstLine = item.detail.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: ""
        val statusW = if (status.isBlank()) 0f else textPaint.measureText(status)
        val maxW = max(60f * density, rc.width() - 2 * pad - statusW - 26f * density)
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Ui.face(true)
        textPaint.textSize = labelSize
        textPaint.color = Ui.text()
        canvas.drawText(AccessibilityHelper.ellipsize(item.label, textPaint, maxW), rc.left + pad, labelBaseline, textPaint)
        if (firstLine.isNotBlank()) {
            textPaint.typeface = Ui.face(false)
            textPaint.textSize = detailSize
            textPaint.color = Ui.faint()
            canvas.drawText(AccessibilityHelper.ellipsize(firstLine, textPaint, maxW), rc.left + pad, detailBaseline, textPaint)
        }
        Ui.chevron(canvas, chevronX, centerY, 9f * density, strokePaint, Ui.faint())
    }

    fun selectItem(index: Int, silent: Boolean): Boolean {
        if (f.kind != PageType.LIST || f.items.isEmpty()) return false
        animating = false; this.clearHighlight(); f.index = index.coerceIn(0, f.items.size - 1)
        f.selectedIndex = findSlotForIndex(f.index); scrollToCurrentItem(); invalidate()
        if (silent) return true
        if (AppSettings.isFocusSfxOn()) announcer.menuSfx("focus") else Feedback.playFocus()
        announceMenu(""); return true
    }


    // ---- from MenuPanel.5.kt ----


    var lockedTitle: String? = null
    var lastPrewarmKey: String? = null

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
            8f * density + (20f * density + (52f * density + (min(viewWidth * 0.3f, height * 0.155f) + 0.135f * height)))
        } else {
            66f * density
        }
        return inputContentHeight
    }

    fun entryCount(): Int {
        return (if (currentPage.kind == PageKind.LIST) currentPage.items else currentPage.pages).size
    }

    fun allItemsAreGallery(): Boolean {
        if (currentPage.kind != PageKind.LIST || currentPage.collapsed || isListPlayable()) return false
        val baseSize = countVisibleItems(currentPage)
        if (baseSize <= 0) return false
        for (index in 0 until baseSize) {
            if (currentPage.items[index].style != ButtonStyle.GALLERY) return false
        }
        return true
    }

    // 正文按可用宽度折行，超出最大行数时末行加省略
    fun bodyLines(): List<String> {
        val body = currentPage.body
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
                if (paragraph.isBlank()) {
                    wrapped.add("")
                    continue
                }
                var rest = paragraph
                var fitsTail = false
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
                    if (end <= 0) end = 1
                    wrapped.add(rest.substring(0, end))
                    rest = rest.substring(end)
                }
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
        val bitmap = if (avatarId.isEmpty()) null else AvatarCache.loadBitmap(avatarId) {
            invalidate()
        }
        if (bitmap != null) {
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = Color.WHITE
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
            val label = if (avatar.isEmpty()) "" else String(Character.toChars(avatar.codePointAt(0)))
            canvas.drawText(label, cx, TextHelpers.textWidthOffset(textPaint, 0.36f, cy), textPaint)
        }

        val dotSize = size * 0.26f
        if (hasBubble && online) {
            val offset = dotSize * 0.7f
            val dotCx = x + size - offset
            val dotCy = cy + radius - offset
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = Ui.bgTop()
            val dotRadius = dotSize / 2f
            canvas.drawCircle(dotCx, dotCy, dotRadius + 2f * density, fillPaint)
            fillPaint.color = Ui.green()
            canvas.drawCircle(dotCx, dotCy, dotRadius, fillPaint)
        }
        return x + size + 12f * density
    }

    fun announceCurrent(prefix: String) {
        val page = currentPage
        val current = currentPage
        if (current.kind == PageKind.LIST && current.items.isNotEmpty()) {
            // 列表内容变化时，预热前 20 项的朗读文本
            val key = "${current.title}|${current.items.size}|${current.items.first().label}|${current.items.last().label}"
            if (key != lastPrewarmKey) {
                lastPrewarmKey = key
                val texts = ArrayList<String>(min(current.items.size, 20))
                for (item in current.items) {
                    if (texts.size >= 20) break
                    val itemText = describeItem(item)
                    if (itemText.isNotBlank()) texts.add(itemText)
                }
                if (texts.isNotEmpty()) announcer.menuPrewarm(texts)
            }
        }
        val lines: List<SpeechLine>
        if (page.kind == PageKind.LIST) {
            val notice = getCurrentSlot(page)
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
            val pageText = if (pageIndex >= 0 && pageIndex <= page.pages.lastIndex) page.pages[pageIndex] else ""
            lines = listOf(SpeechLine(prefix + pageText))
        }
        announcer.menuAnnounce(lines, true)
    }

    fun computeBounds(): RectF {
        val width = min(viewWidth - 56f * density, 400f * density)
        val headerHeight = footerHeight() + linesHeight()
        val perPage = computeLinesPerPage()
        val start = currentPage.pageIndex * perPage
        val rows = max(1, min(currentPage.items.size, perPage + start) - start).toFloat()
        val contentHeight = (rowHeight() + 0f) * rows + headerHeight
        val height = 10f * density + (calcPageHeight() + contentHeight)
        val totalHeight = viewHeight2
        val top = (totalHeight - height) / 2f
        val left = (viewWidth - width) / 2f
        return RectF(left, top, width + left, height + top)
    }

    fun onSelected(alpha: Boolean) {
        if (pages.isEmpty()) return
        if (!alpha && hasPending() && lockedTitle != null && currentPage.title == lockedTitle) {
            android.gov.nist.core.mu3bd_2.m("菜单 | 弹窗「", currentPage.title, "」被锁着（强制更新），不许关", GameLog)
            onDismiss?.invoke()
            return
        }
        if (animStartTime > 0L) return
        runAfterAnimation { onDismiss?.invoke() }
    }

    fun getItemRect2(index: Int): RectF? {
        val rects = buildSlots(currentPage)
        if (index !in 0 until rects.size) return null

        val offset = listColumns()
        if (index < offset) return if (index == 0) getCornerRect() else closeButtonRect()

        val inputIndex = findInputItemIndex(currentPage)
        if (inputIndex < 0) return null

        val inputRect = itemRects.getOrNull(itemIndices.indexOf(inputIndex)) ?: return null
        val subIndex = index - offset
        val currentItem = currentPage.items.getOrNull(inputIndex)
        // Sub-index 0 is the switch only when the item has both a tag and a switch action.
        val hasSwitch = currentItem?.tag != null && currentItem.switchAction != null
        return if (subIndex == 0 && hasSwitch) switchRect(inputRect) else getThumbRect(inputRect)
    }

    fun canGoBack(): Boolean {
        return pages.size + scrollIndex > 1 || (!hasPending() && announcer.menuCanBack())
    }

    fun getCurrentRect(): RectF? {
        if (!isInputPage(currentPage)) return null
        if (viewWidth <= 0f || viewHeight2 <= 0f) return null
        return popupRect()
    }

    fun handleClickAt(x: Float, y: Float): Boolean {
        val inputIndex = findInputItemIndex(currentPage)
        if (inputIndex < 0) return false

        val item = currentPage.items.getOrNull(inputIndex) ?: return false
        val action = item.onSend ?: return false
        val inputRect = inputRect(this) ?: return false
        if (!getThumbRect(inputRect).contains(x, y)) return false

        if (currentPage.index != inputIndex) {
            currentPage.index = inputIndex
            invalidate()
        }
        GameLog.gesture("菜单", "按下「发送」按钮")
        announcer.menuSfx("enter")
        Haptics.playConfirm()
        action.invoke()
        return true
    }

    fun getItemBounds(): Pair<RectF, RectF>? {
        if (currentPage.kind != PageKind.LIST) return null

        val index = if (isInputPage(currentPage)) {
            currentPage.items.size - 1
        } else {
            findInputItemIndex(currentPage).takeIf { it >= 0 } ?: currentPage.index
        }

        val rect = getCurrentRect() ?: getItemRect(index) ?: return null
        return inputTextRect(rect) to getThumbRect(rect)
    }

    fun isCurrentTitle(title: String): Boolean = pages.isNotEmpty() && currentPage.title == title

    /** Closes the popup on top when [show] is false (a popup row chose and is done). */
    fun pickerShow(show: Boolean) {
        if (!show && pages.isNotEmpty() && currentPage.isPopup) popPage(true)
    }

    /** A confirmation popup: [note] is read under the title; [danger] plays the warning cue. */
    fun confirmPopup(title: String, items: List<MenuItem>, note: String = "", danger: Boolean = false) {
        if (danger) Haptics.feedback?.playSound("error")
        pushPopup(title, items, notes = note)
    }

    fun notifyContentChanged() {
        val manager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        val screenReaderOn = manager?.isEnabled ?: false
        if (!screenReaderOn) return
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        event.packageName = context.packageName
        event.contentChangeTypes = AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE
        try {
            @Suppress("DEPRECATION")
            event.setSource(this)
        } catch (e: Throwable) { Logger.error("菜单 | 内容变更通知失败：$e") }
        AccessibilityHelper.sendEvent(this, event)
    }

    fun indexOfText(text: String): Int {
        if (currentPage.kind != PageKind.LIST) return -1
        val query = text.trim()
        if (query.isEmpty()) return -1

        var index = currentPage.items.indexOfFirst { it.label == query }
        if (index >= 0) return index
        index = currentPage.items.indexOfFirst { it.label.мιо(query) }
        if (index >= 0) return index
        index = currentPage.items.indexOfFirst { it.label.αμ(query) }
        if (index >= 0) return index
        return currentPage.items.indexOfFirst { it.text.αμ(query) }
    }


    // ---- from MenuPanel.6.kt ----
    val defaultDuration = 100f
    val fastDuration = 70f
    val bounds3 = Rect()
    val heroLogo = lazy { ThemeConfig.loadLogoVectorDrawable(context) }

    lateinit var animator: com.torrato.ddz.GestureHandler


    var currentPage2: GameColors? = null
    var animating3 = false

    @JvmField
    var enabled = false





    fun drawItem2(canvas: Canvas, item: MenuItem, rect: RectF, active: Boolean) {
        val thumbRect = getThumbRect(rect)
        val inputRect = inputTextRect(rect)
        val switchRect = switchRect(rect)
        val fillPaint = fillPaint
        val strokePaint = strokePaint
        val textPaint = textPaint
        val density = density
        if (switchRect != null) {
            val tag = item.tag ?: ""
            val right = 10f * density
            fillPaint.color = if (Ui.dark()) 0x14FFFFFF else 0xFFF3F6FA.toInt()
            fillPaint.style = Paint.Style.FILL
            canvas.drawRoundRect(switchRect, right, right, fillPaint)
            strokePaint.style = Paint.Style.STROKE
            strokePaint.color = Ui.line()
            strokePaint.strokeWidth = 1f * density
            canvas.drawRoundRect(switchRect, right, right, strokePaint)
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.color = if (item.voiceMode) Ui.text() else Ui.faint()
            textPaint.textSize = 12f * density
            canvas.drawText(tag, switchRect.centerX(), TextHelpers.textWidthOffset(textPaint, 0.36f, switchRect.centerY()), textPaint)
            if (item.voiceMode) {
                strokePaint.color = if (ThemeConfig.isDark()) 0xFF12161C.toInt() else 0xFFFFFFFF.toInt()
                strokePaint.strokeWidth = 1.8f * density
                canvas.drawRoundRect(switchRect, right, right, strokePaint)
            }
        }
        val dotSize = inputRect.height() / 2f
        fillPaint.color = when {
            active -> Ui.goldFill()
            Ui.dark() -> 0x14FFFFFF
            else -> 0xFFF3F6FA.toInt()
        }
        canvas.drawRoundRect(inputRect, dotSize, dotSize, fillPaint)
        strokePaint.color = if (active) {
            if (ThemeConfig.isDark()) 0xFF12161C.toInt() else 0xFFFFFFFF.toInt()
        } else {
            Ui.line()
        }
        strokePaint.strokeWidth = (if (active) 2f else 1f) * density
        canvas.drawRoundRect(inputRect, dotSize, dotSize, strokePaint)
        val sendYOffset = item.visible
        val sendColor = if (sendYOffset) Ui.ink() else Ui.inkOff()
        // The send button is drawn only while inlineSendHidden is false.
        if (!inlineSendHidden) {
            if (active) {
                Ui.round(canvas, thumbRect, thumbRect.height() / 2f / density, fillPaint, Ui.pressFill())
            }
            strokePaint.style = Paint.Style.STROKE
            strokePaint.color = sendColor
            strokePaint.strokeWidth = (if (active) 2f else 1.4f) * density
            canvas.drawRoundRect(thumbRect, thumbRect.height() / 2f, thumbRect.height() / 2f, strokePaint)
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.color = sendColor
            textPaint.textSize = 14f * density
            canvas.drawText(item.sendLabel, thumbRect.centerX(), TextHelpers.textWidthOffset(textPaint, 0.36f, thumbRect.centerY()), textPaint)
        }
        if (item.voiceMode) {
            fillPaint.color = Ui.goldFill()
            fillPaint.style = Paint.Style.FILL
            canvas.drawRoundRect(inputRect, dotSize, dotSize, fillPaint)
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.color = Ui.text()
            textPaint.textSize = 14f * density
            canvas.drawText("按住 说话", inputRect.centerX(), TextHelpers.textWidthOffset(textPaint, 0.36f, inputRect.centerY()), textPaint)
        } else {
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.typeface = Typeface.DEFAULT
            textPaint.color = if (sendYOffset) Ui.text() else Ui.faint()
            textPaint.textSize = bodyTextSize() * 0.82f
            val availableWidth = inputRect.width() - 26f * density
            if (textPaint.measureText(item.label) <= availableWidth) {
                canvas.drawText(item.label, inputRect.left + 16f * density, TextHelpers.textWidthOffset(textPaint, 0.36f, inputRect.centerY()), textPaint)
            } else {
                val measureFn = { s: String -> this.textPaint.measureText(s) }
                val lines = splitTextToWidth(item.label, availableWidth)
                val lineHeight = textPaint.textSize * 1.25f
                var startY = TextHelpers.textWidthOffset(textPaint, 0.36f, inputRect.centerY()) - (lines.size - 1) * lineHeight / 2f
                lines.forEach { line ->
                    canvas.drawText(line, inputRect.left + 16f * density, startY, textPaint)
                    startY += lineHeight
                }
            }
        }
    }

    fun selectItemByText(text: String): Int {
        val index = indexOfText(text)
        if (index < 0) return -1
        selectItem(index, false)
        return index
    }

    fun moveSelection(delta: Int, animate: Boolean): Boolean {
        val belt = currentPage
        if (belt.kind != PageType.LIST || belt.items.isEmpty() || belt.pendingId >= 0) {
            return moveFocus(delta, animate)
        }
        val start = getRowValue(belt.selectedIndex, belt)
        val end = Math.min(countVisibleItems(belt), pageEndIndex(belt.selectedIndex, belt))
        // Groups of item indices on this page; moving jumps from one group to the next.
        val clusters = if (end <= start) listOf<List<Int>>()
        else {
            val icons = (start until end).map { belt.items[it].style == ButtonStyle.ICON }
            val lobbies = (start until end).map { belt.items[it].style == ButtonStyle.LOBBY }
            val galleries = (start until end).map { belt.items[it].style == ButtonStyle.GALLERY }
            groupFlags(icons, lobbies, galleries).map { group ->
                group.map { it.toInt() + start }
            }
        }
        if (clusters.isEmpty()) return moveFocus(delta, animate)
        for (cluster in clusters) {
            if (cluster.size <= 1) continue
            val currentCluster = clusters.indexOfFirst { it.contains(belt.index) }.takeIf { it >= 0 } ?: -1
            val target = if (currentCluster >= 0) {
                if (delta > 0) {
                    clusters.getOrNull(currentCluster + 1)?.first()
                } else {
                    clusters.getOrNull(currentCluster - 1)?.last()
                }
            } else null
            return if (target != null) selectItem(target, animate) else moveFocus(delta, animate)
        }
        return moveFocus(delta, animate)
    }

    fun rowHeight(index: Int): Float {
        val item = currentPage.items.getOrNull(index)
        val rowBase = if (item != null && item.hidden) 58f else Ui.rowH(AppSettings.isFlagEnabled())
        return rowBase * density
    }

    fun wrapLines(colors: GameColors): List<String> {
        val paragraphs = colors.paragraphs
        val width = if (viewWidth > 0f) viewWidth else resources.displayMetrics.widthPixels.toFloat()
        val maxTextWidth = width - 48f * density
        val topPadding = bodyTextSize()
        val textPaint = textPaint
        textPaint.textSize = topPadding
        textPaint.typeface = Typeface.DEFAULT
        val maxLines = Math.max(6, (computeWidth(colors) / (topPadding * 1.55f)).toInt())
        val result = ArrayList<String>()
        val current = StringBuilder()
        val count = Ref.IntRef()

        for (paragraphStr in paragraphs) {
            for (line in paragraphStr.split("\n")) {
                if (line.isEmpty()) {
                    current.append("\n")
                    count.element++
                } else {
                    var sb = StringBuilder()
                    var width = 0f
                    for (i in line.indices) {
                        val charWidth = textPaint.measureText(line, i, i + 1)
                        if (sb.length > 0 && width + charWidth > maxTextWidth) {
                            current.append(sb)
                            current.append("\n")
                            count.element++
                            sb = StringBuilder()
                            if (count.element >= maxLines) {
                                flushParagraph(current, result, count)
                            }
                            width = 0f
                        }
                        sb.append(line[i])
                        width += charWidth
                    }
                    if (sb.length > 0) {
                        current.append(sb)
                        current.append("\n")
                        count.element++
                    }
                    if (count.element >= maxLines) {
                        flushParagraph(current, result, count)
                    }
                }
            }
        }
        flushParagraph(current, result, count)
        return if (result.isEmpty()) listOf("") else result
    }






    fun drawBubble(canvas: Canvas, item: MenuItem, rect: RectF, highlighted: Boolean) {
        val isMine = item.style == ButtonStyle.BUBBLE_ME
        val fillPaint = fillPaint
        val d = density
        if (highlighted) {
            fillPaint.color = ThemeConfig.resolveColor("#1A2230")
            val r = 12f * d
            canvas.drawRoundRect(rect, r, r, fillPaint)
        }

        val textPaint = textPaint
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.DEFAULT

        // pick text: bubbleText if non-blank else label
        val pickedText = if (item.bubbleText.isNotBlank()) item.bubbleText else item.label
        val voiceExtra = if (item.weight > 0f) 15f * d else 0f
        val maxLen = rect.width() * 0.76f
        val horizPad = 26f * d
        val maxContentWidth = maxLen - horizPad - voiceExtra

        var minFontSize = bodyTextSize() * 0.86f
        textPaint.textSize = minFontSize
        var lines = splitTextToWidth(pickedText, maxContentWidth)
        if (lines.size > 1) {
            minFontSize = bodyTextSize() * 0.72f
            textPaint.textSize = minFontSize
            lines = splitTextToWidth(pickedText, maxContentWidth)
        }

        var maxLineWidth = 0f
        lines.forEach { l ->
            maxLineWidth = Math.max(maxLineWidth, textPaint.measureText(l))
        }
        val bubbleWidth = Math.min(maxLineWidth, maxContentWidth) + horizPad + voiceExtra
        val lineSpacing = textPaint.textSize * 1.32f
        val bubbleHeight = if (lines.size <= 1) rect.height() - 10f * d else Math.min(rect.height() - 2f * d, lines.size * lineSpacing + 14f * d)
        val left = if (isMine) rect.right - bubbleWidth else rect.left
        val top = rect.centerY() - bubbleHeight / 2f
        val bubbleRect = RectF(left, top, left + bubbleWidth, top + bubbleHeight)

        fillPaint.color = when {
            isMine && ThemeConfig.isWhiteSkin() -> 0xFF95EC69.toInt()
            isMine -> ThemeConfig.resolveColor("#95EC69")
            highlighted -> ThemeConfig.resolveColor("#3A4A61")
            else -> ThemeConfig.resolveColor("#2A3441")
        }
        val cornerR = 11f * d
        canvas.drawRoundRect(bubbleRect, cornerR, cornerR, fillPaint)

        if (highlighted && !isMine) {
            strokePaint.color = ThemeConfig.resolveColor("#7FD1FF")
            strokePaint.strokeWidth = 1.6f * d
            canvas.drawRoundRect(bubbleRect, cornerR, cornerR, strokePaint)
        }

        textPaint.color = when {
            isMine && ThemeConfig.isWhiteSkin() -> 0xFF101418.toInt()
            isMine -> ThemeConfig.resolveColor("#101418")
            else -> ThemeConfig.getBackgroundColor()
        }

        if (item.weight > 0f) {
            val voiceLeft = bubbleRect.left + cornerR
            val voiceCenterY = bubbleRect.centerY()
            val voiceColor = textPaint.color
            val barWidth = minFontSize * 0.62f
            val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG)
            wavePaint.style = Paint.Style.FILL
            wavePaint.color = voiceColor
            val wavePath = Path()
            wavePath.moveTo(voiceLeft, voiceCenterY - minFontSize * 0.2f)
            wavePath.lineTo(voiceLeft + barWidth * 0.32f, voiceCenterY - minFontSize * 0.2f)
            wavePath.lineTo(voiceLeft + barWidth * 0.64f, voiceCenterY - minFontSize * 0.42f)
            wavePath.lineTo(voiceLeft + barWidth * 0.64f, voiceCenterY + minFontSize * 0.42f)
            wavePath.lineTo(voiceLeft + barWidth * 0.32f, voiceCenterY + minFontSize * 0.2f)
            wavePath.lineTo(voiceLeft, voiceCenterY + minFontSize * 0.2f)
            wavePath.close()
            canvas.drawPath(wavePath, wavePaint)
            wavePaint.style = Paint.Style.STROKE
            wavePaint.strokeWidth = 1.3f * d
            wavePaint.strokeCap = Paint.Cap.ROUND
            val arcLeft = voiceLeft + barWidth * 0.7f
            val arcRadius = minFontSize * 0.26f
            canvas.drawArc(RectF(arcLeft, voiceCenterY - arcRadius, arcLeft + minFontSize * 0.4f, voiceCenterY + arcRadius), -52f, 104f, false, wavePaint)
            canvas.drawArc(RectF(arcLeft, bubbleRect.centerY() - minFontSize * 0.42f, arcLeft + barWidth, bubbleRect.centerY() + minFontSize * 0.42f), -52f, 104f, false, wavePaint)
        }

        var textY = bubbleRect.centerY() - lines.size * lineSpacing / 2f + lineSpacing * 0.72f
        for (line in lines) {
            canvas.drawText(line, bubbleRect.left + voiceExtra + 13f * d, textY, textPaint)
            textY += lineSpacing
        }

        val speaker = item.displayValue
        if (speaker.isNotBlank()) {
            textPaint.typeface = Typeface.DEFAULT
            textPaint.color = ThemeConfig.resolveColor("#6E7E92")
            textPaint.textSize = cornerR
            textPaint.textAlign = if (isMine) Paint.Align.LEFT else Paint.Align.RIGHT
            val speakerX = if (isMine) rect.left + 2f * d else rect.right - 2f * d
            canvas.drawText(speaker, speakerX, TextHelpers.textWidthOffset(textPaint, 0.36f, bubbleRect.centerY()), textPaint)
        }
    }

    fun buildMessages(): List<TextMessage> {
        val colors = currentPage
        if (colors.kind != PageType.LIST) {
            val title2 = if (colors.pages.size > 1) {
                "${colors.title}，共${colors.pages.size}页。"
            } else {
                TextHelpers.concat2(colors.title, "。")
            }
            val list = ArrayList<TextMessage>()
            mu3bd_2.ɑ(title2, list)
            val paragraph = if (colors.pages.size >= 1) colors.pages[0] else ""
            mu3bd_2.ɑ(paragraph, list)
            if (!colors.closeLabel.isBlank()) {
                val closeMsg = TextHelpers.concat3("下面有一个", colors.closeLabel, "按钮。")
                list.add(TextMessage(closeMsg))
            }
            return list
        }

        val selectedItem = colors.items.getOrNull(colors.index)
        return when {
            colors.locked -> listOf(TextMessage(TextHelpers.concat2(colors.title, "，已打开。")))
            colors.bannerVisible -> {
                if (!animating) {
                    animating = true
                    val nick = AppSettings.getAccountNick().ifBlank { AppSettings.getAccountUser() }.trim()
                    val nameMsg = if (nick.isBlank()) "欢迎你。" else TextHelpers.concat3("欢迎你，", nick, "。")
                    listOf(TextMessage(nameMsg))
                } else {
                    listOf(TextMessage(TextHelpers.concat2(colors.title, "。")))
                }
            }
            colors.title == "房间大厅" -> listOf(TextMessage(TextHelpers.concat2(colors.title, "。")))
            else -> {
                if (!AppSettings.sp.getBoolean("titleEnter", true)) {
                    val itemDesc = selectedItem?.let { describeItem(it) } ?: "这一页没有内容。"
                    return mu3bd_2.lineToSpeak(itemDesc)
                }
                val pageCount = Math.max(1, computePageStarts(colors).size)
                val announcement = StringBuilder()
                if (colors.focusable) {
                    announcement.append("听见畅玩。")
                }
                announcement.append(colors.title)
                announcement.append(describeCount(colors))
                if (colors.collapsed && colors.bannerSpoken.isNotBlank()) {
                    announcement.append("，").append(colors.bannerSpoken)
                }
                if (pageCount > 1) {
                    announcement.append("，第").append(colors.selectedIndex + 1).append("页，共").append(pageCount).append("页")
                }
                announcement.append("。")
                if (selectedItem == null) {
                    listOf(TextMessage(TextHelpers.concat2(announcement.toString(), "暂无内容。")))
                } else {
                    val msg1 = TextMessage(announcement.toString())
                    val msg2 = TextMessage(describeItem(selectedItem))
                    listOf(msg1, msg2)
                }
            }
        }
    }

    fun hasPending(): Boolean = pages.isNotEmpty() && currentPage.collapsed



    // ---- from MenuPanel.7.kt ----
    var animStarted: Long = 0
    val animDuration: Long = AppSettings.pageAnimMs
    var navForward: Boolean = true
    var closeProgress: Float = 0f
    var lastFocusChangeTime: Long = 0

    fun announceItemEvent(idx: Int, eventType: Int) {
        // 9000 起为页面按钮，其余为列表项（从 1 开始）
        val text: String = if (idx >= 9000) {
            buildSlots(currentPage).getOrNull(idx - 9000)?.first ?: return
        } else {
            val item = currentPage.items.getOrNull(idx - 1) ?: return
            describeItem(item)
        }
        val ev = AccessibilityEvent.obtain(eventType)
        ev.packageName = context.packageName
        ev.className = "android.widget.Button"
        ev.contentDescription = text
        ev.isEnabled = true
        try { ev.setSource(this, idx) } catch (error: Throwable) { Logger.error("菜单 | 无障碍事件失败：$error") }
        AccessibilityHelper.sendEvent(this, ev)
    }

    fun isListPlayable(): Boolean = currentPage.kind == PageType.LIST && currentPage.focusable

    fun moveSelection2(delta: Int, silent: Boolean): Boolean {
        if (currentPage.items.isEmpty()) {
            return false
        }
        if (animating) {
            animating = false
            scrollToFocus()
        }
        this.clearHighlight()
        val total = currentPage.items.size
        val next = currentPage.index + delta
        val message: TextMessage
        if (next < 0) {
            if (silent) {
                return false
            }
            announcer.menuSfx("border")
            message = TextMessage(TextFormatter.format("已经是第一项。", getSpeechText()))
        } else {
            if (next < total) {
                currentPage.index = next
                val previousSelected = currentPage.selectedIndex
                currentPage.selectedIndex = findSlotForIndex(currentPage.index)
                scrollToCurrentItem()
                invalidate()
                if (silent) {
                    return true
                }
                if (AppSettings.focusSfxOn) {
                    announcer.menuSfx("focus")
                } else {
                    Feedback.playFocus()
                }
                val moved = currentPage.selectedIndex != previousSelected
                if (moved && AppSettings.pagingOn && kotlin.math.max(1, computePageStarts(currentPage).size) > 1) {
                    announcePage(arrayListOf(TextMessage(TextHelpers.formatFive(
                        "第", currentPage.selectedIndex + 1, "页，共", kotlin.math.max(1, computePageStarts(currentPage).size), "页。"
                    ))))
                } else {
                    announceMenu("")
                }
                return true
            }
            if (silent) {
                return false
            }
            announcer.menuSfx("border")
            message = TextMessage(TextFormatter.format("已经是最后一项。", getSpeechText()))
        }
        announcer.menuAnnounce(listOf(message), true)
        return false
    }

    fun announceList() {
        val messages = buildMessages()
        announcer.menuAnnounce(messages, true)
    }

    /** 手指按下时高亮落点，命中后延时执行后续处理 */
    fun highlightTouchAt(x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        if (now - lastFocusChangeTime < 400L) return
        if (pressAt(x, y)) {
            Logger.flow("按下高亮 | 确认点亮手指这一块 (%.0f,%.0f)".format(x, y))
            postDelayed({ beginRelease() }, if (bannerLabel <= 0L) animDuration else bannerLabel)
        }
    }

    fun drawIcon(canvas: Canvas, name: String, cx: Float, cy: Float, size: Float, color: Int) {
        val fill = fillPaint
        fill.color = color
        val stroke = strokePaint
        stroke.color = color
        stroke.strokeWidth = 1.8f * density
        stroke.style = Paint.Style.STROKE
        stroke.strokeCap = Paint.Cap.ROUND
        val path = clipPath
        when (name) {
            "play.fill" -> {
                path.reset()
                path.moveTo(cx - size * 0.58f, cy - size * 0.78f)
                path.lineTo(cx + size * 0.72f, cy + size * 0.0f)
                path.lineTo(cx - size * 0.58f, cy + size * 0.78f)
                path.close(); canvas.drawPath(path, fill)
            }
            "pause.fill" -> {
                canvas.drawRect(cx - size * 0.56f, cy - size * 0.78f, cx - size * 0.16f, cy + size * 0.78f, fill)
                canvas.drawRect(cx + size * 0.16f, cy - size * 0.78f, cx + size * 0.56f, cy + size * 0.78f, fill)
            }
            "backward.end.fill" -> {
                canvas.drawRect(cx - size * 0.8f, cy - size * 0.78f, cx - size * 0.58f, cy + size * 0.78f, fill)
                path.reset()
                path.moveTo(cx + size * 0.76f, cy - size * 0.78f)
                path.lineTo(cx + size * 0.76f, cy + size * 0.78f)
                path.lineTo(cx - size * 0.46f, cy + size * 0.0f)
                path.close(); canvas.drawPath(path, fill)
            }
            "forward.end.fill" -> {
                canvas.drawRect(cx + size * 0.58f, cy - size * 0.78f, cx + size * 0.8f, cy + size * 0.78f, fill)
                path.reset()
                path.moveTo(cx - size * 0.76f, cy - size * 0.78f)
                path.lineTo(cx - size * 0.76f, cy + size * 0.78f)
                path.lineTo(cx + size * 0.46f, cy + size * 0.0f)
                path.close(); canvas.drawPath(path, fill)
            }
            "speaker.wave.1.fill", "speaker.wave.2.fill", "speaker.wave.3.fill", "speaker.slash.fill" -> {
                val waves = when (name) {
                    "speaker.wave.1.fill" -> 1
                    "speaker.wave.2.fill" -> 2
                    "speaker.wave.3.fill" -> 3
                    else -> 0
                }
                path.reset()
                path.moveTo(cx - size * 0.74f, cy - size * 0.24f)
                path.lineTo(cx - size * 0.36f, cy - size * 0.24f)
                path.lineTo(cx - size * 0.02f, cy - size * 0.62f)
                path.lineTo(cx - size * 0.02f, cy + size * 0.62f)
                path.lineTo(cx - size * 0.36f, cy + size * 0.24f)
                path.lineTo(cx - size * 0.74f, cy + size * 0.24f)
                path.close(); canvas.drawPath(path, fill)
                var sound = 1
                while (sound < 4) {
                    val radius = size * (0.30f + 0.26f * (sound - 1))
                    val arc = RectF(cx - size * 0.02f - radius, cy - radius, cx - size * 0.02f + radius, cy + radius)
                    stroke.alpha = if (sound <= waves) 255 else 56
                    canvas.drawArc(arc, -50f, 100f, false, stroke); sound++
                }
                stroke.alpha = 255
                if (waves == 0) {
                    stroke.strokeWidth = 2.4f * density
                    canvas.drawLine(cx - size * 0.82f, cy - size * 0.82f, cx + size * 0.82f, cy + size * 0.82f, stroke)
                }
            }
            "repeat", "repeat.1" -> {
                val box = RectF(cx - size * 0.66f, cy - size * 0.50f, cx + size * 0.66f, cy + size * 0.50f)
                canvas.drawRoundRect(box, size * 0.36f, size * 0.36f, stroke)
                if (name == "repeat.1") {
                    canvas.drawRect(cx - size * 0.10f, cy - size * 0.30f, cx + size * 0.14f, cy + size * 0.30f, fill)
                    path.reset()
                    path.moveTo(cx - size * 0.32f, cy - size * 0.06f)
                    path.lineTo(cx - size * 0.10f, cy - size * 0.32f)
                    path.lineTo(cx - size * 0.10f, cy - size * 0.04f)
                    path.close(); canvas.drawPath(path, fill)
                } else {
                    canvas.drawLine(cx - size * 0.36f, cy, cx + size * 0.18f, cy, stroke)
                    drawArrow(canvas, cx + size * 0.40f, cy, 1f, 0f, size * 0.28f)
                }
            }
            "shuffle" -> {
                canvas.drawLine(cx - size * 0.78f, cy + size * 0.62f, cx + size * 0.34f, cy - size * 0.62f, stroke)
                canvas.drawLine(cx - size * 0.78f, cy - size * 0.62f, cx + size * 0.34f, cy + size * 0.62f, stroke)
                drawArrow(canvas, cx + size * 0.62f, cy - size * 0.86f, 0.707f, -0.707f, size * 0.52f)
                drawArrow(canvas, cx + size * 0.62f, cy + size * 0.86f, 0.707f, 0.707f, size * 0.52f)
            }
            // ── 大厅导航图标 ──
            "hall.rank" -> {
                // 奖杯：杯身梯形 + 杯耳圆弧
                val trophy = Path()
                trophy.moveTo(cx - size * 0.52f, cy - size * 0.78f)
                trophy.lineTo(cx + size * 0.52f, cy - size * 0.78f)
                trophy.lineTo(cx + size * 0.40f, cy + size * 0.02f)
                trophy.lineTo(cx - size * 0.40f, cy + size * 0.02f); trophy.close()
                canvas.drawPath(trophy, stroke)
                canvas.drawLine(cx, cy + size * 0.02f, cx, cy + size * 0.48f, stroke)
                canvas.drawLine(cx - size * 0.46f, cy + size * 0.78f, cx + size * 0.46f, cy + size * 0.78f, stroke)
                canvas.drawArc(RectF(cx - size * 0.94f, cy - size * 0.70f, cx - size * 0.50f, cy - size * 0.16f), 90f, 180f, false, stroke)
                canvas.drawArc(RectF(cx + size * 0.50f, cy - size * 0.70f, cx + size * 0.94f, cy - size * 0.16f), -90f, 180f, false, stroke)
            }
            "hall.lobby" -> {
                path.reset()
                path.moveTo(cx - size * 0.86f, cy - size * 0.10f)
                path.lineTo(cx, cy - size * 0.82f); path.lineTo(cx + size * 0.86f, cy - size * 0.10f)
                canvas.drawPath(path, stroke)
                stroke.style = Paint.Style.STROKE
                canvas.drawRect(RectF(cx - size * 0.62f, cy - size * 0.06f, cx + size * 0.62f, cy + size * 0.82f), stroke)
                canvas.drawRect(RectF(cx - size * 0.18f, cy + size * 0.30f, cx + size * 0.18f, cy + size * 0.82f), stroke)
            }
            "hall.friends" -> {
                canvas.drawCircle(cx - size * 0.34f, cy - size * 0.34f, size * 0.34f, stroke)
                canvas.drawArc(RectF(cx - size * 0.90f, cy + size * 0.26f, cx + size * 0.22f, cy + size * 1.30f), 200f, 140f, false, stroke)
                canvas.drawCircle(cx + size * 0.52f, cy - size * 0.44f, size * 0.26f, stroke)
                canvas.drawArc(RectF(cx + size * 0.10f, cy + size * 0.20f, cx + size * 1.00f, cy + size * 1.10f), 212f, 116f, false, stroke)
            }
            "hall.score" -> {
                canvas.drawLine(cx - size * 0.80f, cy + size * 0.80f, cx + size * 0.80f, cy + size * 0.80f, stroke)
                canvas.drawLine(cx - size * 0.56f, cy + size * 0.80f, cx - size * 0.56f, cy - size * 0.10f, stroke)
                canvas.drawLine(cx, cy + size * 0.80f, cx, cy - size * 0.86f, stroke)
                canvas.drawLine(cx + size * 0.56f, cy + size * 0.80f, cx + size * 0.56f, cy + size * 0.20f, stroke)
            }
            "hall.feedback" -> {
                path.reset()
                path.moveTo(cx - size * 0.86f, cy - size * 0.62f)
                path.lineTo(cx + size * 0.86f, cy - size * 0.62f)
                path.lineTo(cx + size * 0.86f, cy + size * 0.30f)
                path.lineTo(cx - size * 0.20f, cy + size * 0.30f)
                path.lineTo(cx - size * 0.62f, cy + size * 0.80f)
                path.lineTo(cx - size * 0.62f, cy + size * 0.30f)
                path.lineTo(cx - size * 0.86f, cy + size * 0.30f)
                path.close(); canvas.drawPath(path, stroke)
            }
            "hall.settings" -> {
                canvas.drawCircle(cx, cy, size * 0.30f, stroke)
                var n = 0
                while (n < 8) {
                    val a = Math.toRadians((n * 45).toDouble())
                    canvas.drawLine(
                        cx + (cos(a) * (size * 0.52f)).toFloat(), cy + (sin(a) * (size * 0.52f)).toFloat(),
                        cx + (cos(a) * (size * 0.86f)).toFloat(), cy + (sin(a) * (size * 0.86f)).toFloat(), stroke); n++
                }
            }
            else -> {
                stroke.strokeWidth = 2f * density
                val frame = RectF(cx - size * 0.56f, cy - size * 0.56f, cx + size * 0.56f, cy + size * 0.56f)
                canvas.drawRoundRect(frame, size * 0.28f, size * 0.28f, stroke)
            }
        }
    }

    /** 朗读当前位置 */
    fun announcePosition() {
        val page = currentPage
        announcer.menuSfx("position")
        val messages = if (page.kind == PageType.LIST) {
            val pages = computePageStarts(page)
            val total = kotlin.math.max(1, pages.size)
            val builder = StringBuilder()
            if (page.focusable) builder.append("听见畅玩。")
            builder.append(if (page.loop && page.headLabel.isNotBlank()) page.headLabel else page.title)
            builder.append(describeCount(page))
            if (total > 1) {
                builder.append("，第")
                builder.append(page.selectedIndex + 1)
                builder.append("页，共")
                builder.append(total)
                builder.append("页")
            }
            listOf(TextMessage(TextHelpers.concat2(builder.toString(), "。")))
        } else {
            listOf(TextMessage(page.title + "，第" + (page.selectedIndex + 1) + "页，共" + page.pages.size + "页。"))
        }
        announcer.menuAnnounce(messages, true)
    }




    companion object {
        /** Static-style forms some callers use: page [title] is on top of [menu]; rebuild page [title]. */
        @JvmStatic fun isShowingTitle(menu: MenuStackView, title: String): Boolean = menu.isShowingTitle(title)
        @JvmStatic fun updatePage(menu: MenuStackView, title: String, items: List<MenuItem>, announce: Boolean = true) =
            menu.updatePage(title, items, announce)

        fun findInputItemIndex(page: DisplayPage): Int = inputItemIndex(page)

        /**
         * Groups rows for layout: runs of tiles share a row (icons 4, lobby tiles 2, gallery cards 3
         * per row, the three columns of computeItemWidth); every other item is a row of its own.
         * Indices are relative to the lists given.
         */
        fun groupFlags(icons: List<Boolean>, lobbies: List<Boolean>, galleries: List<Boolean>): List<List<Int>> {
            val groups = ArrayList<List<Int>>()
            var i = 0
            val n = icons.size
            while (i < n) {
                val kind = when { icons[i] -> 1; lobbies[i] -> 2; galleries[i] -> 3; else -> 0 }
                val cap = when (kind) { 1 -> 4; 2 -> 2; 3 -> 3; else -> 1 }
                val row = ArrayList<Int>()
                while (i < n && row.size < cap &&
                    (row.isEmpty() || kind == when { icons[i] -> 1; lobbies[i] -> 2; galleries[i] -> 3; else -> 0 })) {
                    row.add(i); i++
                }
                groups.add(row)
            }
            return groups
        }


        val defaultPage = DisplayPage(PageKind.LIST, "", emptyList())

        fun getMenuHeight(view: MenuStackView): Float = view.calcScrollOffset(view.currentPage)

        fun drawItem(view: MenuStackView, canvas: Canvas, item: ActionItem, r: RectF, on: Boolean, min: Boolean = false, mHint: Boolean = false) {
            val u = Ui
            val checked = item.checked
            val paint = view.strokePaint
            val textPaint = view.textPaint
            val d = view.density
            val label = item.label
            if (checked) {
                textPaint.textAlign = Paint.Align.CENTER
                textPaint.typeface = u.face(false)
                textPaint.color = if (on) u.gold() else u.sub()
                textPaint.textSize = u.labelSp(AppSettings.isFlagEnabled()) * d
                canvas.drawText(AccessibilityHelper.ellipsize(label, textPaint, r.width() - d * 24f), r.centerX(), TextHelpers.textWidthOffset(textPaint, 0.36f, r.centerY()), textPaint)
                if (on) {
                    paint.style = Paint.Style.STROKE
                    paint.color = u.goldLine()
                    paint.strokeWidth = 1.6f * d
                    val line = minOf(r.width() / 2f - d * 12f, textPaint.measureText(label) / 2f + d * 8f)
                    canvas.drawLine(r.centerX() - line, r.centerY() + 13f * d, r.centerX() + line, r.centerY() + 13f * d, paint)
                }
            } else {
                val rad = 14f * d
                val fill = view.fillPaint
                if (!min && !mHint) {
                    fill.style = Paint.Style.FILL
                    fill.color = u.card()
                    canvas.drawRoundRect(r, rad, rad, fill)
                    paint.style = Paint.Style.STROKE
                    paint.color = u.line()
                    paint.strokeWidth = d
                    canvas.drawRoundRect(r, rad, rad, paint)
                }
                if (on) {
                    val inset = if (mHint) 1.5f * d else 2f * d
                    val active = RectF(r.left + inset, r.top + inset, r.right - inset, r.bottom - inset)
                    val glowRad = (if (mHint) 10f else 12f) * d
                    u.round(canvas, active, if (mHint) 10f else 12f, fill, u.pressFill())
                    paint.style = Paint.Style.STROKE
                    paint.color = u.goldLine()
                    paint.strokeWidth = 1.6f * d
                    canvas.drawRoundRect(active, glowRad, glowRad, paint)
                }
                val centered = item.closeOnSelect
                val disabled = item.disabled
                val hidden = item.hidden
                if (centered) {
                    textPaint.textAlign = Paint.Align.CENTER
                    textPaint.typeface = u.face(hidden || disabled)
                    textPaint.color = u.text()
                    textPaint.textSize = u.labelSp(AppSettings.isFlagEnabled()) * d
                    canvas.drawText(AccessibilityHelper.ellipsize(label, textPaint, r.width() - d * 40f), r.centerX(), TextHelpers.textWidthOffset(textPaint, 0.36f, r.centerY()), textPaint)
                } else {
                    val value = item.displayValue()
                    val pT = r.centerY()
                    var lefX = r.left + 16f * d
                    val relY = pT
                    val avatarStyle = item.avatar
                    val avatarKey = item.avatarKey
                    val mValue = item.danger
                    if ((avatarStyle.isNotEmpty() || avatarKey.isNotEmpty()) && !mValue) {
                        lefX = view.drawAvatar(canvas, lefX, pT, 38f * d, item.avatar, item.collapsed, item.avatarKey, true)
                    }
                    if (item.icon.isNotEmpty()) {
                        val ico = 32f * d
                        val icoRect = RectF(lefX, relY - ico / 2f, lefX + ico, relY + ico / 2f)
                        u.round(canvas, icoRect, 10f, fill, 0x0DFFFFFF)
                        view.drawIcon(canvas, item.icon, icoRect.centerX(), icoRect.centerY(), ico * 0.29f, u.sub())
                        lefX += ico + 12f * d
                    }
                    val badgeState = item.badge
                    if (badgeState != null) {
                        val boxSize = 22f * d
                        val bRect = RectF(lefX, relY - boxSize / 2f, lefX + boxSize, relY + boxSize / 2f)
                        if (badgeState) {
                            fill.style = Paint.Style.FILL
                            fill.color = u.gold()
                            canvas.drawRoundRect(bRect, 6f * d, 6f * d, fill)
                            paint.style = Paint.Style.STROKE
                            paint.strokeWidth = 2f * d
                            paint.strokeCap = Paint.Cap.ROUND
                            paint.strokeJoin = Paint.Join.ROUND
                            paint.color = if (ThemeConfig.isDark()) 0xFFFFFFFF.toInt() else 0xFF10141A.toInt()
                            val check = Path().apply {
                                moveTo(bRect.left + boxSize * 0.26f, bRect.centerY() + boxSize * 0.01f)
                                lineTo(bRect.left + boxSize * 0.44f, bRect.centerY() + boxSize * 0.19f)
                                lineTo(bRect.left + boxSize * 0.75f, bRect.centerY() - boxSize * 0.20f)
                            }
                            canvas.drawPath(check, paint)
                        } else {
                            paint.style = Paint.Style.STROKE
                            paint.strokeWidth = 1.6f * d
                            paint.color = u.faint()
                            canvas.drawRoundRect(bRect, 6f * d, 6f * d, paint)
                        }
                        paint.strokeCap = Paint.Cap.BUTT
                        paint.strokeJoin = Paint.Join.MITER
                        lefX += boxSize + 12f * d
                    }
                    val chevR = r.right - 17f * d
                    val chevSize = 9f * d
                    var valR = chevR - chevSize * 0.7f
                    textPaint.textAlign = Paint.Align.RIGHT
                    textPaint.typeface = u.face(false)
                    textPaint.textSize = u.valueSp(AppSettings.isFlagEnabled()) * d
                    if (mValue && (avatarStyle.isNotEmpty() || avatarKey.isNotEmpty())) {
                        val avSize = 38f * d
                        val avLeft = valR - avSize
                        view.drawAvatar(canvas, avLeft, relY, avSize, item.avatar, item.collapsed, item.avatarKey, false)
                        valR = avLeft - 10f * d
                    }
                    val ct = item.count
                    if (ct > 0) {
                        val txt = if (ct > 99) "99+" else ct.toString()
                        textPaint.typeface = u.face(true)
                        textPaint.textSize = 11f * d
                        val tw = textPaint.measureText(txt)
                        val bw = maxOf(18f * d, tw + 11f * d)
                        val bRect = RectF(valR - bw, relY - 9f * d, valR, relY + 9f * d)
                        fill.style = Paint.Style.FILL
                        fill.color = 0xFFE5484D.toInt()
                        canvas.drawRoundRect(bRect, 9f * d, 9f * d, fill)
                        textPaint.color = 0xFFFFFFFF.toInt()
                        textPaint.textAlign = Paint.Align.CENTER
                        canvas.drawText(txt, bRect.centerX(), TextHelpers.textWidthOffset(textPaint, 0.36f, relY), textPaint)
                        textPaint.textAlign = Paint.Align.RIGHT
                        valR = bRect.left - 8f * d
                    }
                    if (value.isNotBlank() && !item.pinned) {
                        textPaint.color = if (disabled) u.gold() else u.sub()
                        val v = AccessibilityHelper.ellipsize(value, textPaint, r.width() * 0.42f)
                        canvas.drawText(v, valR, TextHelpers.textWidthOffset(textPaint, 0.36f, relY), textPaint)
                        valR -= 10f * d + textPaint.measureText(v)
                    }
                    u.chevron(canvas, chevR, relY, chevSize, paint, u.faint())
                    val labelSize = u.labelSp(AppSettings.isFlagEnabled()) * d
                    textPaint.textAlign = Paint.Align.LEFT
                    textPaint.typeface = u.face(hidden || disabled)
                    textPaint.color = if (hidden) u.gold() else u.text()
                    textPaint.textSize = labelSize
                    val labelWidth = maxOf(40f * d, valR - lefX - 8f * d)
                    val note = item.note
                    val hasNote = note.isNotBlank()
                    val offsetY = if (hasNote) chevSize else 0f
                    canvas.drawText(AccessibilityHelper.ellipsize(label, textPaint, labelWidth), lefX, relY + labelSize * 0.36f - offsetY, textPaint)
                    if (hasNote) {
                        textPaint.typeface = u.face(false)
                        textPaint.color = u.sub()
                        textPaint.textSize = u.valueSp(AppSettings.isFlagEnabled()) * d
                        canvas.drawText(AccessibilityHelper.ellipsize(note, textPaint, labelWidth), lefX, relY + 15f * d, textPaint)
                    }
                }
            }
        }

        fun flushParagraph(sb: StringBuilder, acc: ArrayList<String>, blank: Ref.IntRef) {
            if (sb.isNotEmpty()) {
                acc.add(sb.toString())
                sb.clear()
            }
            blank.element = 0
        }

        fun currentSlots(view: MenuStackView): ArrayList<*> = view.buildSlots(view.currentPage)

        // Starts hold-to-talk on the page's input item when a long press was armed.
        @JvmStatic
        fun onLongPressItem(view: MenuStackView, pointerCount: Int): Boolean = beginHoldToTalk(view, pointerCount)

        fun beginHoldToTalk(view: MenuStackView, pointerCount: Int): Boolean {
            val armed = view.longPressArmed
            var started = false
            view.longPressArmed = false
            if (armed && pointerCount == 1) {
                val index = inputItemIndex(view.currentPage)
                val item = view.currentPage.items.getOrNull(index)
                if (item != null && item.voiceEnabled) {
                    val canStart = item.canStartVoice
                    if (canStart != null && canStart()) {
                        view.onVoiceResult = item.onVoiceResult
                        view.onVoiceFinish = item.onVoiceFinish
                        if (view.currentPage.selectedIndex != index || view.currentPage.pressedIndex >= 0) {
                            view.currentPage.selectedIndex = index
                            view.currentPage.pressedIndex = -1
                            view.invalidate()
                        }
                        DebugLog.logTagged(
                            "\u83dc\u5355",
                            "\u4e0b\u534a\u5c4f\u957f\u6309\u8bf4\u8bdd | \u5f00\u59cb\u5f55\u97f3\uff08\u7b2c ${index + 1} \u9879\uff09"
                        )
                        started = true
                    }
                }
            }
            return started
        }

        // Focus order as (kind, index) pairs: kind 0 is a slot, kind 1 is an item.
        fun focusOrder(view: MenuStackView): List<Pair<Int, Int>> {
            val page = view.currentPage
            val slots = view.buildSlots(page)
            if (slots.isEmpty()) {
                return emptyList()
            }
            val inputIndex = inputItemIndex(page)
            var switchSlot = -1
            if (inputIndex >= 0) {
                val item = page.items[inputIndex]
                val switchLabel = item.switchLabel
                if (switchLabel != null && item.onSwitch != null) {
                    switchSlot = view.indexOfKey(buildSwitchLabel(switchLabel))
                }
            }
            var sendSlot = -1
            if (inputIndex >= 0) {
                val sendLabel = page.items[inputIndex].sendLabel
                if (sendLabel.isNotBlank() && page.items[inputIndex].onSend != null) {
                    sendSlot = view.indexOfKey(sendLabel + "\u6309\u94ae")
                }
            }
            val leading = view.listColumns()
            val itemCount = page.items.size
            val slotCount = slots.size
            val order = ArrayList<Pair<Int, Int>>()
            if (itemCount > 0 && slotCount > 0) {
                var slot = leading.coerceIn(0, slotCount)
                for (i in 0 until slot) {
                    order.add(0 to i)
                }
                if (inputIndex >= 0 && inputIndex < itemCount) {
                    for (i in 0 until inputIndex) {
                        order.add(1 to i)
                    }
                    if (switchSlot >= 0 && switchSlot < slotCount) {
                        order.add(0 to switchSlot)
                    }
                    order.add(1 to inputIndex)
                    if (sendSlot >= 0 && sendSlot < slotCount && sendSlot != switchSlot) {
                        order.add(0 to sendSlot)
                    }
                    for (i in inputIndex + 1 until itemCount) {
                        order.add(1 to i)
                    }
                    while (slot < slotCount) {
                        if (slot != switchSlot && slot != sendSlot) {
                            order.add(0 to slot)
                        }
                        slot++
                    }
                } else {
                    for (i in 0 until itemCount) {
                        order.add(1 to i)
                    }
                    while (slot < slotCount) {
                        order.add(0 to slot)
                        slot++
                    }
                }
            }
            return order
        }

        @JvmStatic
        fun pushItemPage(view: MenuStackView, title: String, items: List<MenuItem>) = view.pushPage(title, items)

        fun pushText(view: MenuStackView, title: String, paragraphs: List<String>, closeLabel: String = "") {
            val stack = view.pageStack
            if (stack.isNotEmpty() && view.currentPage.title == title && view.currentPage.kind == PageKind.TEXT) {
                DebugLog.log("\u83dc\u5355 | \u6587\u672c\u300c$title\u300d\u5df2\u7ecf\u5728\u8fd9\u4e00\u5c42\u4e86\uff0c\u91cd\u65b0\u5ff5\u4e00\u904d\uff08\u7b2c ${stack.size} \u5c42\uff09")
            } else {
                val page = DisplayPage(PageKind.TEXT, title, paragraphs = paragraphs, closeLabel = closeLabel)
                page.wrappedLines = view.wrapLines(page)
                stack.add(page)
                DebugLog.log("\u83dc\u5355 | \u538b\u6808\u6587\u672c\u300c$title\u300d-> \u7b2c ${stack.size} \u5c42")
                view.startSlide(1, null)
                view.invalidate()
            }
            view.announceList()
        }

        // Index of the page's input item, or -1 when the page takes no input.
        fun inputItemIndex(page: DisplayPage): Int {
            if (page.kind == PageKind.LIST && !page.inputLocked && page.items.isNotEmpty()) {
                if (isInputPage(page)) {
                    return page.items.size - 1
                }
                return page.items.indexOfLast { it.type == ItemType.INPUT }
            }
            return -1
        }

        fun deltaColor(s: String): Int =
            if (s.мιо("\u52a0")) Ui.red() else if (s.мιо("\u51cf")) Ui.green() else Ui.text()

        fun inputRect(view: MenuStackView): RectF? {
            val page = view.currentPage
            return if (isInputPage(page)) {
                view.getCurrentRect()
            } else {
                val index = inputItemIndex(page)
                if (index < 0) null else view.getItemRect(index)
            }
        }
    

        /** 判断这次滚动手势是否按“跟手滚”处理，并记录原因。 */
        @JvmStatic
        fun acceptsDragScroll(view: MenuStackView, fingers: Int): Boolean {
            if (!view.hasPage) {
                DebugLog.log("滚动 | 不作数：这一页还没建出来")
                return false
            }
            val page = view.f
            val kind = page.kind
            var handled = false
            val message: String
            if (kind != PageKind.LIST) {
                message = "滚动 | 不作数：这页不是列表（kind=$kind），走按格移动"
            } else if (!view.canScroll(page)) {
                message = "滚动 | 不作数：这一页一屏就装下了，没什么可滚的"
            } else if (view.calcScrollOffset(page) <= 0f) {
                message = "滚动 | 不作数：内容还没一屏长（maxScroll=0），走按格移动 / 边界音"
            } else {
                handled = fingers == 2 || AppSettings.isReaderOff()
                if (!handled) return false
                message = "滚动 | 跟手滚：指=$fingers " +
                    (if (AppSettings.isReaderOff()) "（关读屏）" else "")
            }
            DebugLog.log(message)
            return handled
        }

        /** 条目数量描述：有歌或自动播放时报歌曲数，否则报条目总数。 */
        @JvmStatic
        fun describeCount(page: DisplayPage): String {
            val songs = page.items.count { it.depth > 0 }
            if (!page.autoPlay && songs <= 0) {
                return "，共 ${page.items.size} 项"
            }
            return "，共 $songs 首歌"
        }

        /** 拼出位置与尺寸描述；没有位置时返回空串。 */
        @JvmStatic
        fun describeBounds(base: String, bounds: Pair<Float, Float>?, rect: RectF): String {
            if (bounds == null) return ""
            val l = bounds.first.toInt()
            val t = bounds.second.toInt()
            val w = rect.width().toInt()
            val h = rect.height().toInt()
            return " [$base@$l,$t 尺寸${w}x$h]"
        }

        @JvmStatic
        fun currentPage(view: MenuStackView): DisplayPage = view.f

        /** 列表页上落在条目范围内的索引；非列表页为空。 */
        @JvmStatic
        fun validIndices(view: MenuStackView): List<Int> {
            if (view.f.kind != PageKind.LIST) return emptyList()
            return view.itemIndices.filter { idx ->
                idx >= 0 && idx < view.f.items.size
            }
        }
    

        /** Turns a recognised touch gesture into a menu action. */
        @JvmStatic
        fun onMotionEvent(menu: MenuStackView, e: BaseModel) {
            val announcer = menu.announcer
            val isHold = e is SpeechParams
            when (e) {
                is SpeechParams -> {
                    val s = "按住不动 (${e.gainDb.toInt()},${e.threshold.toInt()})"
                    Logger.gesture("菜单", s); Haptics.playFocus()
                }
                is ScaleParams -> { Logger.gesture("菜单", "轻点"); Haptics.playFocus() }
                is FadeParams -> {
                    Logger.gesture("菜单", "双击 ${e.steps}指")
                    if (e.steps >= 3) Haptics.playMultiSelect() else Haptics.playConfirm()
                }
                is FloatTriple -> { Logger.gesture("菜单", "长按"); Haptics.playConfirm() }
                is VolumeParam -> {
                    Logger.gesture("菜单", "双指点三下 -> 更多选项")
                    Haptics.playMultiSelect()
                    announcer.menuMore()
                }
                is DirectionalShift -> {
                    Logger.gesture("菜单", "滑动 ${e.direction} ${e.steps}指")
                    if (e.steps >= 2) Haptics.playMultiSelect() else Haptics.playFocus()
                }
                else -> { }
            }

            if (menu.scrollPending && !isHold) {
                menu.scrollPending = false
                menu.scrollToFocus()
            }

            if (e is SpeechParams) {
                if (AppSettings.isTouchExplore()) {
                    val x = e.gainDb
                    val firstReport = !e.enabled
                    val pending = menu.hasPending()
                    val y = e.threshold
                    val density = menu.density

                    // Hit codes: 1000 + item inside the pending window, 1999 outside it,
                    // 2001..2008 the fixed regions of the page.
                    val index = run {
                        if (pending) {
                            if (menu.computeBounds().contains(x, y)) menu.itemAt(x, y) + 1000 else 1999
                        } else {
                            if (menu.page.loop && menu.page.kind == PageKind.LIST) {
                                if (menu.getCornerRect().contains(x, y)) return@run 2001
                                if (menu.closeButtonRect().contains(x, y)) return@run 2002
                            }
                            if (isInputPage(menu.page)) {
                                val inputRect = menu.getCurrentRect()
                                val action = menu.page.items.lastOrNull()
                                if (inputRect != null
                                    && action?.onDismiss != null
                                    && menu.getThumbRect(inputRect).contains(x, y)) {
                                    return@run 2003
                                }
                                if (inputRect != null && inputRect.contains(x, y)) return@run 2004
                            }
                            if (y <= menu.getPreferredHeight()) {
                                val hit = menu.itemAt(x, y)
                                if (hit < 0) 2005 else hit
                            } else if (
                                y >= menu.viewHeight - 44f * density
                            ) {
                                2006
                            } else {
                                val b = menu.closeButtonRect
                                if (menu.page.kind == PageKind.TEXT && b != null && b.contains(x, y))
                                    2007
                                else {
                                    val hit = menu.itemAt(x, y)
                                    if (hit >= 0) hit else 2008
                                }
                            }
                        }
                    }
                    if (firstReport || index != menu.focusIndex) {
                        menu.focusIndex = index; menu.clearHighlight()
                        if (!menu.hasPending()) {
                            if (menu.page.loop
                                && menu.page.kind == PageKind.LIST) {
                                if (menu.getCornerRect().contains(x, y)) {
                                    menu.page.pendingId = 0
                                    menu.invalidate()
                                    announcer.menuSfx("position")
                                    announcer.menuAnnounce(listOf(
                                        TextPayload("返回按钮。")), true)
                                    return
                                }
                                if (menu.closeButtonRect().contains(x, y)) {
                                    menu.page.pendingId = 1
                                    menu.invalidate()
                                    announcer.menuSfx("position")
                                    announcer.menuAnnounce(listOf(
                                        TextPayload("更多按钮。")), true)
                                    return
                                }
                            }

                            val modeInputIndex = findInputItemIndex(menu.page)
                            val inputRect = if (modeInputIndex >= 0) inputRect(menu) else null
                            if (modeInputIndex >= 0 && inputRect != null) {
                                val item = menu.page.items[modeInputIndex]
                                if (item.onDismiss != null
                                    && menu.getThumbRect(inputRect).contains(x, y)) {
                                    if (menu.page.index != modeInputIndex) {
                                        menu.page.index = modeInputIndex
                                        menu.invalidate()
                                    }
                                    val targetPage = menu.page
                                    val actionLabel = item.sendLabel
                                    targetPage.pendingId = menu.indexOfKey("${actionLabel}按钮")
                                    menu.invalidate()
                                    announcer.menuSfx("position")
                                    announcer.menuAnnounce(listOf(
                                        TextPayload("${actionLabel}按钮。")), true)
                                    return
                                }
                                val currentFormatTag = item.tag
                                if (currentFormatTag != null) {
                                    val toggleRect = menu.switchRect(inputRect)
                                    if (toggleRect != null && toggleRect.contains(x, y)) {
                                        if (menu.page.index != modeInputIndex) {
                                            menu.page.index = modeInputIndex
                                            menu.invalidate()
                                        }
                                        menu.page.pendingId = menu.indexOfKey(buildSwitchLabel(currentFormatTag))
                                        menu.invalidate()
                                        announcer.menuSfx("position")
                                        announcer.menuAnnounce(listOf(
                                            TextPayload("${buildSwitchLabel(currentFormatTag)}。")), true)
                                        return
                                    }
                                }
                                if (inputRect.contains(x, y) && menu.selectItemAt(x, y)) return
                            }

                            if (y <= menu.getPreferredHeight()) {
                                if (menu.selectItemAt(x, y)) return
                                menu.announcePosition(); return
                            }
                            if (y >= menu.viewHeight - 44f * density) {
                                announcer.menuSfx("position")
                                val t = if (menu.page.kind == PageKind.LIST)
                                    "底部提示。滑动一下走一项，双击确认，按住不放摸到哪念哪，三指双击返回。"
                                else
                                    "底部提示。上下滑动翻页，按住不放从摸到的那一行开始念，三指双击返回。"
                                announcer.menuAnnounce(listOf(TextPayload(t)), true); return
                            }
                            if (menu.handleTextTap(x, y)) return
                            if (menu.page.kind == PageKind.TEXT) {
                                val pages = menu.page.pages
                                val idx = menu.page.selectedIndex
                                val body = if (idx >= 0 && idx <= pages.lastIndex) pages[idx] else ""
                                val bodyLines = body.split("\n")
                                val lineHeight = menu.bodyTextSize() * 1.55f
                                val startLine = (((y - 92f * density) / lineHeight).toInt())
                                    .coerceIn(0, maxOf(0, bodyLines.size - 1))
                                val tail = bodyLines.drop(startLine).joinToString("").trim()
                                announcer.menuSfx("position")
                                val text = if (tail.isNotEmpty()) "从这一行开始：$tail" else body
                                announcer.menuAnnounce(listOf(TextPayload(text)), true); return
                            }
                            if (menu.selectItemAt(x, y) || !firstReport) return
                        } else if (menu.computeBounds().contains(x, y) && menu.selectItemAt(x, y) || !firstReport) {
                            return
                        }
                        announcer.menuSfx("position"); menu.announceMenu("当前项，")
                    }
                }
                return
            }

            if (e is ScaleParams) {
                val ex = e.offsetX; val ey = e.offsetY

                if (menu.handleTap(ex, ey)) return
                if (menu.handleClickAt(ex, ey) || menu.closeTypingOnOutsideTap()) return

                val index = menu.itemAt(ex, ey)
                val billAction = if (index >= 0) {
                    menu.page.items[index].onSend
                } else null
                if (billAction != null) {
                    menu.page.index = index; menu.page.selectedIndex = menu.findSlotForIndex(index); menu.invalidate()
                    Logger.gesture("菜单", "账单行轻点 -> 打开第 ${index + 1} 条的详细数据")
                    announcer.menuSfx("enter"); Haptics.playConfirm()
                    billAction.invoke(); return
                }

                if (menu.page.kind == PageKind.LIST && AppSettings.isTapToSelect()) {
                    if (!menu.selectItemAt(ex, ey)) menu.announceMenu("当前项，")
                    return
                }
                if (menu.page.kind == PageKind.LIST) { menu.announceMenu("当前项，"); return }
            } else if (e is FadeParams) {
                val ex = e.fromVolume
                val readerOff = AppSettings.isReaderOff()
                val ey = e.toVolume
                if (readerOff) {
                    menu.highlightTouchAt(ex, ey)
                    if (menu.canGoBack() && menu.getCornerRect().contains(ex, ey)) {
                        Logger.gesture("菜单", "点按 -> 返回（圆钮）")
                        announcer.menuSfx("enter"); menu.goBack()
                        return
                    }
                    if (menu.page.loop && menu.page.kind == PageKind.LIST && !menu.hasPending()
                        && ey <= menu.getPreferredHeight()) {
                        if (menu.getCornerRect().contains(ex, ey)) {
                            Logger.gesture("菜单", "点按 -> 返回")
                            announcer.menuSfx("enter"); menu.goBack(); return
                        }
                        if (menu.closeButtonRect().contains(ex, ey)) {
                            Logger.gesture("菜单", "点按 -> 更多")
                            val act = menu.page.onAction
                            announcer.menuSfx("enter")
                            if (act != null) act.invoke() else { Haptics.playMultiSelect(); announcer.menuMore() }
                            return
                        }
                    } else {
                        if (menu.handleClickAt(ex, ey)) return

                        if (menu.page.kind != PageKind.LIST) {
                            if (menu.page.kind == PageKind.TEXT) {
                                menu.turnPage2(1, false); return
                            }
                        } else {
                            val touchIndex = menu.itemAt(ex, ey)
                            if (touchIndex >= 0 && touchIndex < menu.page.items.size) {
                                val tappedItem = menu.page.items[touchIndex]
                                menu.page.index = touchIndex
                                menu.page.selectedIndex = menu.findSlotForIndex(touchIndex)
                                Logger.gesture("菜单", "点按 -> 第 ${touchIndex + 1} 项「${tappedItem.label}」")
                                announcer.menuSfx("enter")
                                tappedItem.onSelect.invoke()
                                return
                            }
                            if (menu.closeTypingOnOutsideTap()) return
                        }
                    }
                }

                val tapX = e.fromVolume
                menu.highlightTouchAt(tapX, ey)
                if (AppSettings.isReaderOff()) {
                    if (menu.hasPending() && !menu.computeBounds().contains(tapX, ey)) {
                        Logger.gesture("菜单", "点击窗口外面 -> 收起窗口")
                        menu.onSelected(false)
                        return
                    }
                    menu.closeTypingOnOutsideTap()
                    return
                }
                if (AppSettings.isReaderOff() && menu.closeTypingOnOutsideTap()) return

                val taps = e.steps
                if (taps >= 3) { menu.goBack(); return }

                if (taps != 2) {
                    val slot = menu.getCurrentSlot(menu.page)
                    if (slot != null) {
                        Logger.gesture("菜单", "双击 -> 按下「${slot.first}」（滑动走到的那一个）")
                        announcer.menuSfx("enter"); Haptics.playConfirm()
                        slot.second.invoke(); return
                    }
                    if (menu.page.loop && menu.page.kind == PageKind.LIST && ey <= menu.getPreferredHeight()) {
                        if (!menu.getCornerRect().contains(tapX, ey)) {
                            if (!menu.closeButtonRect().contains(tapX, ey)) {
                                menu.announcePosition()
                                return
                            }
                            Logger.gesture("菜单", "顶栏双击 -> 按下「更多」")
                            val act = menu.page.onAction
                            if (act == null) { Haptics.playMultiSelect(); announcer.menuMore(); return }
                            announcer.menuSfx("enter"); Haptics.playConfirm()
                            act.invoke()
                            return
                        }
                        Logger.gesture("菜单", "顶栏双击 -> 按下「返回」")
                        menu.goBack()
                        return
                    }
                    if (menu.handleTap(tapX, ey) || menu.handleClickAt(tapX, ey)) return
                    if (menu.page.kind == PageKind.LIST) {
                        val it = menu.page.items.getOrNull(menu.page.index)
                        if (it == null) {
                            announcer.menuSfx("error"); return
                        }
                        announcer.menuSfx("enter"); menu.startHighlight(); it.onSelect.invoke(); return
                    }
                } else if (menu.page.kind != PageKind.TEXT) {
                    menu.goBack(); return
                }
                menu.turnPage2(1, false)
                return
            } else if (e is FloatTriple) {
                if (e.index >= 2 && menu.page.kind == PageKind.LIST
                    && (menu.page.title == "登录"
                        || menu.page.title == "登录账号"
                        || menu.page.title == "注册")) {
                    val wasReaderOn = !AppSettings.isReaderOff()
                    if (wasReaderOn) {
                        announcer.menuSfx("disable_dim")
                        announcer.menuAnnounce(listOf(TextPayload(
                            "读屏已关闭。所有按钮单击就能用，再双指长按一次可以重新打开。")), true)
                    }
                    AppSettings.setReaderOff(!AppSettings.isReaderOff())
                    menu.focused = false
                    if (AppSettings.isReaderOff()) {
                        Haptics.playFocus()
                        Logger.flow("登录 | 双指长按：关闭软件读屏（这一页交给手机系统的读屏）")
                    } else {
                        announcer.menuSfx("enable_dim")
                        Logger.flow("登录 | 双指长按：打开软件读屏")
                        announcer.menuAnnounce(listOf(TextPayload(
                            "读屏已打开。摸到哪一项念哪一项，双击确认。",
                        )), true)
                    }
                    Haptics.vibrateFor(if (wasReaderOn) 16L else 30L)
                    menu.notifyContentChanged()
                    menu.invalidate()
                    announcer.onReaderToggled()
                    return
                }

                val touchExplore = AppSettings.isTouchExplore()
                val ey = e.y
                val ex = e.x
                if (touchExplore && menu.handleTextTap(ex, ey)) return

                if (AppSettings.isTouchExplore()) menu.selectItemAt(ex, ey)
                val act = menu.page.items.getOrNull(menu.page.index)
                if (menu.page.kind == PageKind.LIST && act != null
                    && act.extras.isNotEmpty()) {
                    announcer.menuSfx("enter")
                    menu.pushPopup("${act.label} · 更多", act.subItems.ifEmpty { act.extras.map { MenuItem(it, onSelect = {}) } })
                    return
                }
                announcer.menuSfx("focus")
            } else {
                if (e !is DirectionalShift) return
                val steps = e.steps
                val trilingualDir = e.direction

                // The swipe direction is compared by its ordinal (0..3).
                if (steps >= 3) {
                    when (trilingualDir.ordinal) {
                        0, 1 -> menu.goBack()
                        2, 3 -> menu.announcePage()
                    }
                    return
                }
                if (steps == 2) {
                    if (menu.page.kind != PageKind.TEXT) {
                        when (trilingualDir.ordinal) {
                            0 -> { menu.goBack(); return }
                            1 -> { }
                            2 -> {
                                if (!menu.canScroll(menu.page)) { announcer.menuSfx("border"); return }
                                menu.turnPage2(-1, false); return
                            }
                            3 -> { if (!menu.canScroll(menu.page)) { announcer.menuSfx("border"); return } }
                            else -> return
                        }
                    } else {
                        when (trilingualDir.ordinal) {
                            0 -> { menu.turnPage2(-1, false); return }
                            1, 2 -> { }
                            3 -> { menu.turnPage2(-1, false); return }
                            else -> return
                        }
                    }
                } else {
                    if (!AppSettings.isReaderOff()) {
                        SwipeDispatcher.dispatch(menu.swipeNavigator, e)
                        return
                    }
                    when (trilingualDir.ordinal) {
                        2 -> { }
                        3 -> { menu.turnPage2(-1, false); return }
                        else -> return
                    }
                }
                menu.turnPage2(1, false)
                return
            }
            menu.announceMenu("")
        }
    

    /** Builds the "切换到<label>按钮" text. */
    fun buildSwitchLabel(label: String): String = "切换到${label}按钮"

    /** A LIST page is an input page when it loops, is not a popup and ends with an INPUT item. */
    fun isInputPage(page: DisplayPage): Boolean =
        page.kind == PageKind.LIST && page.loop && !page.isPopup && page.items.isNotEmpty()
                && page.items.last().style == ButtonStyle.INPUT

        @JvmField val EMPTY_PAGE = GameColors(PageType.LIST, "", emptyList())

    

        // 悬停命中编号：>= 此值表示槽位，否则为列表项序号 + 1
        private const val INDEX_SEGMENT_BASE = 9000
    
    }
}

// The names the list code reads on the cached layouts.
private val RunLayout.indices: IntArray get() = first
private val RunLayout.starts: IntArray get() = first
private val RunLayout.tops: FloatArray get() = top
private val RunLayout.heights: FloatArray get() = h
private val RunLayout.height: FloatArray get() = h
private val RunLayout.sizes: IntArray get() = count
private val RunLayout.totalHeight: Float get() = scale
private val BlockData.singleRow: BooleanArray get() = blkPill
private val BlockData.starts: IntArray get() = blkFrom
private val BlockData.counts: IntArray get() = blkRows
private val BlockData.headers: List<String> get() = blkHead.map { it.orEmpty() }
private val BlockData.tops: FloatArray get() = top
private val BlockData.height: Float get() = bottom
