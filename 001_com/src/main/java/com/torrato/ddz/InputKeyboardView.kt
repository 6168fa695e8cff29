/*
 * Draws a two-page on-screen text keyboard (letters and digits) and handles it through touch,
 * hover and virtual accessibility nodes, speaking every change through the host. onDraw lays out
 * the title, the input box and weighted key rows, and records one RectF per key in hitRects in
 * flat order. Touch, hover, selectKeyAt and the AccessibilityNodeProvider all resolve positions
 * against those rectangles, so keys can only be hit after a draw while isActive is true. Key
 * presses go through handleKey, which edits inputBuffer, plays a sound and haptic and speaks the
 * result. commitInput ends the session, resets state and hands the text, or null on cancel, to
 * onCommit.
 */
package com.torrato.ddz

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import com.torrato.ddz.ThemeConfig.resolveColor

class InputKeyboardView(context: Context, val host: ActivityListenerD) : View(context) {

    companion object {
        /** The page a fresh keyboard opens on: 0 letters, 1 digits. */
        const val DEFAULT_PAGE = 0

        /**
         * Builds single-character keys of weight 2 whose output equals their label; used for the
         * five-key rows of the digit page.
         */
        fun keysOf(vararg label: String): List<RowItem> {
            return label.map { RowItem(it, it, KeyType.CH, 2f) }
        }

        /**
         * Builds one weight-1 key per character of s, so "qwertyuiop" yields ten keys with output
         * and label equal to that character.
         */
        fun keysFromChars(s: String): List<RowItem> {
            return s.map { RowItem(it.toString(), it.toString(), KeyType.CH, 1f) }
        }

        /**
         * Produces the spoken name of one character. Digits are checked before letters, and
         * uppercase letters get the "大写" prefix, so 'Q' becomes "大写Q" while 'q' stays "q". Any
         * character not listed falls through as itself.
         */
        fun describeChar(c: Char): String = when {
            Character.isDigit(c) -> c.toString()
            Character.isLetter(c) && Character.isUpperCase(c) -> "大写" + Character.toUpperCase(c)
            Character.isLetter(c) -> c.toString()
            c == '@' -> "艾特"
            c == '.' -> "点"
            c == '_' -> "下划线"
            c == '-' -> "减号"
            c == '+' -> "加号"
            c == '/' -> "斜杠"
            c == ';' -> "分号"
            c == ',' -> "逗号"
            c == ' ' -> "空格"
            else -> c.toString()
        }
    }

    /**
     * Every row here sums to weight 10: for example row 3 is 2 + 4 + 2 + 2 and row 4 is 2 + 2 +
     * 2.5 + 3.5. Keys in different rows therefore share one width unit in onDraw.
     */
    private val letterLayout = KeyLayout(listOf(
        keysFromChars("qwertyuiop"),
        keysFromChars("asdfghjkl") + RowItem("⌫", "", KeyType.DEL, 1f),
        listOf(RowItem("⇧", "", KeyType.SHIFT, 1f)) + keysFromChars("zxcvbnm") +
                RowItem("@", "@", KeyType.CH, 1f) +
                RowItem(".", ".", KeyType.CH, 1f),
        listOf(
            RowItem("123", "", KeyType.PAGE, 2f),
            RowItem("空格", " ", KeyType.CH, 4f),
            RowItem("-", "-", KeyType.CH, 2f),
            RowItem("_", "_", KeyType.CH, 2f)
        ),
        listOf(
            RowItem("重读", "", KeyType.REREAD, 2f),
            RowItem("清空", "", KeyType.CLEAR, 2f),
            RowItem("收起", "", KeyType.CANCEL, 2.5f),
            RowItem("确定", "", KeyType.OK, 3.5f)
        )
    ), "字母")

    /**
     * Like the letter page, each of the five rows sums to weight 10. Both pages have five rows,
     * which onDraw relies on when it divides the key area by 5.
     */
    private val numberLayout = KeyLayout(listOf(
        keysOf("1", "2", "3", "4", "5"),
        keysOf("6", "7", "8", "9", "0"),
        keysOf("@", ".", "_", "-", "+"),
        listOf(
            RowItem("⌫", "", KeyType.DEL, 2f),
            RowItem("/", "/", KeyType.CH, 2f),
            RowItem(";", ";", KeyType.CH, 2f),
            RowItem(",", ",", KeyType.CH, 2f),
            RowItem("空格", " ", KeyType.CH, 2f)
        ),
        listOf(
            RowItem("ABC", "", KeyType.PAGE, 2f),
            RowItem("重读", "", KeyType.REREAD, 2f),
            RowItem("清空", "", KeyType.CLEAR, 2f),
            RowItem("收起", "", KeyType.CANCEL, 2f),
            RowItem("确定", "", KeyType.OK, 2f)
        )
    ), "数字")

    /**
     * handleKey flips pages with 1 - pageIndex, so this list must hold exactly these two layouts.
     */
    private val layouts = listOf(letterLayout, numberLayout)

    private val density = resources.displayMetrics.density

    private var pageIndex = DEFAULT_PAGE
    /**
     * Flat index of the focused key across all rows of the current page. It is also the index into
     * hitRects and flatItems.
     */
    var selectedIndex = 0

    var targetId: String? = null
    var isPassword = false
    private var isUpperCase = false
    /**
     * A value of 0 or less means no length limit; handleKey and the counter text only check it
     * when it is positive.
     */
    var maxLength: Int = 0
    /**
     * When false, onDraw draws only the background with no keys, and hover events go to the
     * default View handling.
     */
    var isActive = false

    var title = "输入"
    var subtitle = ""
    var onCommit: ((String?) -> Unit)? = null
    var inputBuffer = StringBuilder()

    private var viewWidth = 0f
    private var viewHeight = 0f

    /**
     * Cleared and refilled on every onDraw, one rectangle per key in flat order. It stays empty
     * while the keyboard is inactive.
     */
    val hitRects = ArrayList<RectF>()
    val inputRect = RectF()

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isSubpixelText = true
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * longPressMs is passed as a lambda, so AppSettings.longPressMs is read each time the lambda
     * is invoked rather than captured once.
     */
    private val touchHelper = TouchGestureDetector(
        view = this,
        kind = GestureMode.READER,
        longPressMs = { AppSettings.longPressMs },
        cb = { DispatchLambda3(10, this)(it) }
    )

    init {
        // Focusability and accessibility importance let screen readers reach the view and query
        // the virtual node provider below.
        isFocusable = true
        isFocusableInTouchMode = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /** The keyboard's screen-reader page (dispatchReaderEvent, Callback22 case 5). */
    @JvmField val delayedTask: ReaderGestures = PanelGestures(7, this)

    // Virtual view ids: 1 is the input field, 2.. are the keys in flat order.
    private val accessibilityLazy = lazy {
        object : AccessibilityNodeProvider() {
            override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfo? {
                // The host node exposes the view-level description kept up to date by invalidate.
                // It lists child id 1 and then one child id for each rectangle currently in
                // hitRects.
                if (virtualViewId == AccessibilityNodeProvider.HOST_VIEW_ID) {
                    return AccessibilityNodeInfo.obtain(this@InputKeyboardView).apply {
                        onInitializeAccessibilityNodeInfo(this)
                        packageName = context.packageName
                        className = InputKeyboardView::class.java.name
                        contentDescription = this@InputKeyboardView.contentDescription
                        isEnabled = true
                        isFocusable = true
                        addAction(AccessibilityNodeInfo.ACTION_CLICK)
                        addChild(this@InputKeyboardView, 1)
                        for (i in hitRects.indices) addChild(this@InputKeyboardView, i + 2)
                    }
                }
                // The id is checked against hitRects.size, but the item is looked up in flatItems.
                // A key therefore only exists as a node once it has been drawn on the current
                // page.
                val (label, bounds) = when (virtualViewId) {
                    1 -> describeInputWithHint() to inputRect
                    in 2..(hitRects.size + 1) -> {
                        val item = currentLayout.flatItems.getOrNull(virtualViewId - 2) ?: return null
                        keyLabel(item) to hitRects[virtualViewId - 2]
                    }
                    else -> return null
                }
                return AccessibilityNodeInfo.obtain(this@InputKeyboardView, virtualViewId).apply {
                    packageName = context.packageName
                    className = if (virtualViewId == 1) "android.widget.EditText" else "android.widget.Button"
                    contentDescription = label
                    setBoundsInScreen(toScreenRect(bounds))
                    isEnabled = true
                    addAction(AccessibilityNodeInfo.ACTION_CLICK)
                    setParent(this@InputKeyboardView)
                }
            }

            override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
                // Only clicks are handled. Clicking a key runs the same path as a double tap:
                // focus moves there, the press flash starts, and handleKey acts on the key.
                if (action != AccessibilityNodeInfo.ACTION_CLICK) return false
                when (virtualViewId) {
                    1 -> sayItems(listOf(TextPayload(describeInputWithHint())))
                    in 2..(hitRects.size + 1) -> {
                        val key = currentLayout.flatItems.getOrNull(virtualViewId - 2) ?: return false
                        selectedIndex = virtualViewId - 2
                        flashPressedKey(virtualViewId - 2)
                        handleKey(key)
                    }
                    else -> return false
                }
                invalidate()
                return true
            }

            /**
             * Adds the view's on-screen origin to view-local bounds. Key at (10,200) in a view
             * placed at (0,900) maps to (10,1100) on screen.
             */
            private fun toScreenRect(r: RectF): Rect {
                val loc = IntArray(2)
                getLocationOnScreen(loc)
                return Rect(
                    r.left.toInt() + loc[0],
                    r.top.toInt() + loc[1],
                    r.right.toInt() + loc[0],
                    r.bottom.toInt() + loc[1]
                )
            }
        }
    }

    /**
     * Reading this always reflects the page chosen by the last PAGE key.
     */
    val currentLayout: KeyLayout get() = layouts[pageIndex]

    override fun getAccessibilityNodeProvider() = accessibilityLazy.value

    /**
     * Every redraw request also refreshes the summary description: title, page name, typed length
     * and focused key label. The description is only reassigned when the text changed.
     */
    override fun invalidate() {
        super.invalidate()
        val focused = currentLayout.flatItems.getOrNull(selectedIndex)?.label ?: ""
        val desc = "$title，${currentLayout.name}键盘，已输入 ${inputBuffer.length} 位，当前停在 $focused"
        if (contentDescription != desc) {
            contentDescription = desc
        }
    }

    /**
     * Moves focus only within the current row and never wraps. For example, on the letter page
     * from 'p' (flat index 9, last in row 0) with delta +1, next is 10, which is outside 0..9, so
     * the edge cue plays. When suppressNoise is true, failure is silent and success skips the
     * sound and speech.
     */
    fun moveFocusBy(delta: Int, suppressNoise: Boolean): Boolean {
        val layout = currentLayout
        // rowOf maps the flat index to its row; rowStart and rowSize give that row's first flat
        // index and key count.
        val row = layout.rowOf[selectedIndex]
        val start = layout.rowStart[row]
        val end = start + layout.rowSize[row] - 1
        val next = selectedIndex + delta
        if (next in start..end) {
            selectedIndex = next
            invalidate()
            if (!suppressNoise) {
                if (AppSettings.isFocusSfxOn()) host.padSfx("focus") else Haptics.playFocus()
                speakFocusedKey()
            }
            return true
        }
        if (suppressNoise) return false
        host.padSfx("border")
        Haptics.playEdge()
        sayItems(listOf(TextPayload(if (delta < 0) "已经是这一行最左边的键。" else "已经是这一行最右边的键。")))
        return false
    }

    fun moveFocusRow(deltaRows: Int, suppressNoise: Boolean): Boolean {
        val layout = currentLayout
        val row = layout.rowOf[selectedIndex]
        val next = row + deltaRows
        if (next in layout.rows.indices) {
            // Keep the relative column position when jumping between rows of different length.
            val ratio = if (layout.rowSize[row] <= 1) 0.5f
                else (selectedIndex - layout.rowStart[row]).toFloat() / (layout.rowSize[row] - 1)
            // Worked example on the letter page: 'v' is flat index 24 in row 2 (start 20, ten
            // keys). Its ratio is 4 / 9 ≈ 0.444. Moving down to row 3 (four keys, last = 3) gives
            // round(1.33) = 1, so focus lands on the space key at flat index 31.
            val last = layout.rowSize[next] - 1
            val col = Math.round(ratio * last).coerceIn(0, last)
            selectedIndex = layout.rowStart[next] + col
            invalidate()
            if (!suppressNoise) {
                if (AppSettings.isFocusSfxOn()) host.padSfx("focus") else Haptics.playFocus()
                speakFocusedKey()
            }
            return true
        }
        if (suppressNoise) return false
        host.padSfx("border")
        Haptics.playEdge()
        sayItems(listOf(TextPayload(if (deltaRows < 0) "已经是第一行。" else "已经是最后一行。")))
        return false
    }

    /**
     * Checks regions top to bottom: the 58dp header reads title and subtitle, the input box reads
     * the input status, and a key moves focus. A point outside all of these also reads the input
     * status. Speech for the header and box only happens when touch is true.
     */
    fun handleTouch(x: Float, y: Float, touch: Boolean) {
        val headerH = 58f * density
        if (y <= headerH) {
            if (touch) {
                host.padSfx("position")
                Haptics.playPosition()
                sayItems(listOf(TextPayload(title + "。" + subtitle)))
            }
            return
        }
        if (inputRect.contains(x, y)) {
            if (touch) {
                host.padSfx("position")
                Haptics.playPosition()
                speakInputStatus()
            }
            return
        }
        if (selectKeyAt(x, y, triggered = true, triggerLabel = touch)) return
        if (touch) {
            host.padSfx("position")
            Haptics.playPosition()
            speakInputStatus()
        }
    }

    /**
     * Returns true whenever the point is on a key, even if focus did not change. The focus cue
     * only plays on a change; the key is spoken when triggered is set and either focus changed or
     * triggerLabel asks for a repeat.
     */
    fun selectKeyAt(x: Float, y: Float, triggered: Boolean, triggerLabel: Boolean): Boolean {
        val hit = hitRects.indexOfFirst { it.contains(x, y) }
        if (hit < 0) return false
        val changed = hit != selectedIndex
        if (changed) {
            selectedIndex = hit
            invalidate()
            if (AppSettings.isFocusSfxOn()) host.padSfx("focus") else Haptics.playFocus()
        }
        if (triggered && (changed || triggerLabel)) {
            speakFocusedKey()
        }
        return true
    }

    var pressedRect: RectF? = null
    var pressTime = 0L
    /**
     * The flash lasts 540 ms: a 220 ms grow-in followed by a 320 ms fade-out, as computed at the
     * end of onDraw.
     */
    val pressDuration = 540L

    /**
     * Only runs when the reader is off. In that mode onDraw hides the selection ring, so this
     * flash is the visible press feedback. The delayed invalidate makes sure a final frame clears
     * it.
     */
    fun flashPressedKey(index: Int) {
        if (!AppSettings.isReaderOff()) return
        pressedRect = RectF(hitRects.getOrNull(index) ?: return)
        pressTime = SystemClock.uptimeMillis()
        invalidate()
        postDelayed({ invalidate() }, pressDuration)
    }

    fun handleKey(item: RowItem) {
        when (item.kind) {
            KeyType.CH, KeyType.DIGIT -> {
                // Once maxLength is reached, characters are refused with an edge cue and a spoken
                // limit. Deleting still works.
                if (maxLength > 0 && inputBuffer.length >= maxLength) {
                    host.padSfx("border")
                    Haptics.playEdge()
                    sayItems(listOf(TextPayload("最多只能输 $maxLength 个字符。")))
                } else {
                    // Uppercasing only applies to a single letter, so multi-character or symbol
                    // outputs are appended unchanged. Speech uses the appended character, so
                    // shifted 'q' is announced as "大写Q". In password mode only the count is
                    // spoken.
                    var char = item.out.ifEmpty { item.label }
                    if (char.length == 1 && char[0].isLetter() && isUpperCase) {
                        char = char.uppercase()
                    }
                    inputBuffer.append(char)
                    host.padSfx("focus")
                    Haptics.playFocus()
                    say(if (isPassword) "已经输入${inputBuffer.length}位" else describeChar(char[0]))
                }
            }
            // Shift stays latched until pressed again or the digit page is opened. Nothing here
            // resets it after one character.
            KeyType.SHIFT -> {
                isUpperCase = !isUpperCase
                host.padSfx("move")
                Haptics.playFocus()
                invalidate()
                say(if (isUpperCase) "大写" else "小写")
            }
            KeyType.DEL -> {
                if (inputBuffer.isEmpty()) {
                    host.padSfx("border")
                    Haptics.playEdge()
                    sayItems(listOf(TextPayload("已经删空了。")))
                } else {
                    inputBuffer.deleteCharAt(inputBuffer.length - 1)
                    host.padSfx("move")
                    Haptics.playPutDown()
                    say("删除")
                }
            }
            KeyType.CLEAR -> {
                if (inputBuffer.isEmpty()) {
                    host.padSfx("border")
                    Haptics.playEdge()
                    sayItems(listOf(TextPayload("本来就是空的。")))
                } else {
                    // A new builder is assigned instead of clearing the old one. Any reference to
                    // inputBuffer taken earlier keeps the old text.
                    inputBuffer = StringBuilder()
                    host.padSfx("move")
                    Haptics.playPutDown()
                    say("清空")
                }
            }
            KeyType.REREAD -> {
                host.padSfx("position")
                Haptics.playPosition()
                speakInputStatus()
            }
            KeyType.OK -> commitInput(true)
            KeyType.CANCEL -> commitInput(false)
            // Toggles between the two pages and puts focus on flat index 4, which is 't' on the
            // letter page and '5' on the digit page; both first rows have at least five keys.
            // Opening the digit page also turns shift off.
            KeyType.PAGE -> {
                pageIndex = 1 - pageIndex
                selectedIndex = 4
                if (pageIndex == 1) isUpperCase = false
                host.padSfx("move")
                Haptics.playFocus()
                invalidate()
                say(if (currentLayout.name == "字母") "英文字母键盘" else "数字键盘")
            }
        }
    }

    /**
     * Accepting with empty input is refused and leaves the session open. Cancelling is always
     * allowed. Accepting deletes any saved draft for targetId, while cancelling stores the typed
     * text as that draft, even if it is empty.
     */
    fun commitInput(accept: Boolean) {
        val text = inputBuffer.toString()
        if (accept && text.isEmpty()) {
            host.padSfx("error")
            Haptics.playError()
            sayItems(listOf(TextPayload("还没输入任何内容。")))
            return
        }

        // targetId and onCommit are copied first because onCommit is set to null before the
        // callback runs. This ensures the callback is reached only once per session.
        val tid = targetId
        val cb = onCommit
        host.padSfx(if (accept) "enter" else "cd")
        if (accept) Haptics.playConfirm() else Haptics.playBack()
        if (accept) {
            tid?.let { TextPrefs.remove(it) }
        } else {
            tid?.let { TextPrefs.put(it, text) }
        }
        isActive = false
        onCommit = null
        inputBuffer = StringBuilder()
        invalidate()
        // The callback gets the text on accept and null on cancel. It runs after isActive and the
        // buffer are reset, so it sees a closed keyboard.
        cb?.invoke(if (accept) text else null)
    }

    private var themeKey: String = ""

    /**
     * Without a known height no gradient can be built. themeKey is then left unchanged, so the
     * next onDraw that sees a skin mismatch tries again.
     */
    private fun updateBackgroundShader() {
        if (viewHeight <= 0f) return
        themeKey = ThemeConfig.skin
        backgroundPaint.shader = LinearGradient(
            0f, 0f, 0f, viewHeight,
            intArrayOf(
                resolveColor("#101826"),
                resolveColor("#0A0F18"),
                resolveColor("#05080D")
            ),
            null,
            Shader.TileMode.CLAMP
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        updateBackgroundShader()
    }

    private var lastScreenY: Int = Int.MIN_VALUE
    private var lastHeight: Int = -1

    /**
     * Logs the screen position and height in dp only when either one differs from the last logged
     * values, so repeated layouts at the same spot stay quiet.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val loc = IntArray(2)
        getLocationOnScreen(loc)
        if (loc[1] == lastScreenY && getHeight() == lastHeight) return
        lastScreenY = loc[1]
        lastHeight = getHeight()
        val d = getResources().getDisplayMetrics().density
        ChatMessageUtils.log(
            "英文键盘 | 现在在屏幕上的位置 y=" + loc[1] + "~" + (loc[1] + getHeight()) +
                "（高 " + (getHeight() / d).toInt() + "dp）"
        )
    }

    /**
     * Every event goes to touchHelper, and returning true keeps the view receiving the rest of
     * each gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchHelper.onTouchEvent(event)
        return true
    }

    private var hoverIndex = -1

    /**
     * Hover uses the same virtual ids as the node provider: 1 for the input box and key index + 2
     * for keys. Moving within the same target does nothing, and a hover exit resets tracking so
     * re-entering the same key announces it again.
     */
    override fun dispatchHoverEvent(event: MotionEvent): Boolean {
        if (!isActive) return super.dispatchHoverEvent(event)
        when (event.action) {
            MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_HOVER_ENTER -> {
                val hx = event.x; val hy = event.y
                val isInput = inputRect.contains(hx, hy)
                val idx = when {
                    isInput -> 1
                    else -> hitRects.indexOfFirst { it.contains(hx, hy) }.let { if (it < 0) -1 else it + 2 }
                }
                if (idx < 0) return true
                if (idx == hoverIndex) return true
                hoverIndex = idx
                sendFocusEvent(idx)
                // The accessibility focus event is always sent. The label is only spoken when
                // AccessibilityHelper reports accessibility as on.
                if (AccessibilityHelper.isAccessibilityOn(this)) {
                    val item = if (idx == 1) TextPayload(describeInputWithHint())
                        else currentLayout.flatItems.getOrNull(idx - 2)?.let { TextPayload("${keyLabel(it)}。") } ?: return true
                    sayItems(listOf(item))
                }
                return true
            }
            MotionEvent.ACTION_HOVER_EXIT -> { hoverIndex = -1; return true }
        }
        return super.dispatchHoverEvent(event)
    }

    fun sendFocusEvent(id: Int) {
        val ev = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
        ev.packageName = context.packageName
        ev.className = "android.widget.Button"
        ev.contentDescription = if (id == 1) describeInputWithHint() else keyLabelAt(id - 2)
        ev.isEnabled = true
        // Attaching the virtual source is wrapped so that a failure there does not stop the event
        // from being sent.
        runCatching { ev.setSource(this, id) }
        AccessibilityHelper.sendEvent(this, ev)
    }

    /**
     * Adds the full stop used by other spoken phrases. Every phrase goes through host.padSay with
     * its second argument set to true.
     */
    private fun say(text: String) {
        sayItems(listOf(TextPayload(text + "。")))
    }

    fun sayItems(items: List<TextPayload>) {
        host.padSay(items, true)
    }

    override fun onDraw(canvas: Canvas) {
        // Rebuilds the gradient when the skin changed since the last build, so theme switches
        // apply on the next frame.
        if (themeKey != ThemeConfig.skin) updateBackgroundShader()
        super.onDraw(canvas)
        val pad = 18f * density

        // The background rectangle is twice the view height, so only its top corners are visible
        // as rounded and the bottom edge runs straight off the view.
        canvas.drawRoundRect(RectF(0f, 0f, viewWidth, viewHeight * 2f), pad, pad, backgroundPaint)
        strokePaint.color = resolveColor("#2E4A63")
        strokePaint.strokeWidth = 1.5f * density
        canvas.drawLine(0f, 0.75f * density, viewWidth, 0.75f * density, strokePaint)

        // Hit rectangles are rebuilt from scratch below. When inactive they stay empty, which
        // disables key hits and key nodes.
        hitRects.clear()
        if (!isActive) return

        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.color = resolveColor("#80CBC4")
        textPaint.textSize = (if (AppSettings.isFlagEnabled()) 24f else 21f) * density
        canvas.drawText(title, viewWidth / 2f, 32f * density, textPaint)

        textPaint.typeface = Typeface.DEFAULT
        textPaint.color = resolveColor("#9FB3C8")
        textPaint.textSize = 13f * density
        canvas.drawText(subtitle, viewWidth / 2f, 52f * density, textPaint)

        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.textSize = keyTextSize()
        val rawShown = if (inputBuffer.isEmpty()) "还没有输入" else if (isPassword) "•".repeat(inputBuffer.length) else inputBuffer.toString()
        val resultRowW = viewWidth - 40f * density - 36f * density
        // Text only wraps when it is shown in plain form and is wider than the row. Password dots
        // and the empty placeholder always stay on one line.
        val wrapLines: List<String>? = if (isPassword || inputBuffer.isEmpty() || textPaint.measureText(rawShown) <= resultRowW) null
            else TextHelpers.wrapTextLines(rawShown, resultRowW, resultRowW) { textPaint.measureText(it) }

        val inputPad = 20f * density
        val inputY = pad + 44f * density
        // Wrapping adds a single 28dp line to the box height, regardless of how many lines
        // wrapLines returns.
        val rowH = 50f * density + (if (wrapLines != null) 28f * density else 0f)
        inputRect.set(inputPad, inputY, viewWidth - inputPad, inputY + rowH)
        fillPaint.color = resolveColor("#1A2230")
        canvas.drawRoundRect(inputRect, 12f * density, 12f * density, fillPaint)
        strokePaint.color = resolveColor("#7FD1FF")
        strokePaint.strokeWidth = 1.5f * density
        canvas.drawRoundRect(inputRect, 12f * density, 12f * density, strokePaint)

        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.color = ThemeConfig.textColor()
        textPaint.textSize = keyTextSize()
        textPaint.textAlign = Paint.Align.LEFT
        if (wrapLines == null) {
            canvas.drawText(rawShown, inputRect.left + 16f * density, inputRect.centerY() + textPaint.textSize * 0.36f, textPaint)
        } else {
            val lineHPx = 28f * density
            // Lines are centred on the box: with two lines, the first baseline sits 14dp above the
            // single-line baseline and the second 14dp below.
            var ly = inputRect.centerY() + textPaint.textSize * 0.36f - (wrapLines.size - 1) * lineHPx / 2
            for (ln in wrapLines) {
                canvas.drawText(ln, inputRect.left + 16f * density, ly, textPaint)
                ly += lineHPx
            }
        }

        textPaint.typeface = Typeface.DEFAULT
        textPaint.color = resolveColor("#9FB3C8")
        textPaint.textSize = 13f * density
        textPaint.textAlign = Paint.Align.RIGHT
        val countText = if (maxLength > 0) "${inputBuffer.length} / $maxLength" else "${inputBuffer.length} 个"
        canvas.drawText(countText, inputRect.right - 14f * density, inputRect.centerY() + 5f * density, textPaint)

        val layout = currentLayout
        val keyAreaTop = inputRect.bottom + 12f * density
        // The key area ends 40dp above the bottom, leaving room for the tip line drawn at
        // viewHeight - 14dp. It is split into five equal rows.
        val keyAreaHeight = viewHeight - keyAreaTop - 32f * density - 8f * density
        val rowHeight = keyAreaHeight / 5f

        val sidePad = 18f * density
        val availableWidth = viewWidth - sidePad - sidePad
        // With every row summing to weight 10 and maxWeight 10, a 360dp-wide view gives (360 - 36)
        // / 10 = 32.4dp per weight. A weight-2 key is then 64.8dp wide before the 6dp gap is split
        // across its sides.
        val unit = availableWidth / layout.maxWeight
        val gap = 6f * density
        var flatIndex = 0
        for (rowIndex in layout.rows.indices) {
            var x = sidePad
            for (item in layout.rows[rowIndex]) {
                val w = unit * item.weight
                val left = x + gap / 2
                x += w
                val rect = RectF(left, keyAreaTop + rowIndex * rowHeight + gap / 2, x - gap / 2, keyAreaTop + rowIndex * rowHeight + rowHeight - gap / 2)
                hitRects += rect

                // The focus highlight is hidden when the reader is off; in that mode the press
                // flash marks activity instead.
                val selected = flatIndex == selectedIndex && !AppSettings.isReaderOff()
                val color = when (item.kind) {
                    KeyType.SHIFT -> if (isUpperCase) resolveColor("#2C4A6B") else resolveColor("#1A2230")
                    KeyType.DEL, KeyType.CLEAR -> resolveColor(if (selected) "#8A5A2B" else "#3A2E22")
                    KeyType.OK -> resolveColor(if (selected) "#2E8B57" else "#1E4D33")
                    KeyType.CANCEL -> resolveColor(if (selected) "#59595F" else "#2B323C")
                    KeyType.PAGE -> if (selected) resolveColor("#1F6FEB") else resolveColor("#243447")
                    KeyType.CH, KeyType.DIGIT, KeyType.REREAD -> if (selected) resolveColor("#1F6FEB") else resolveColor("#1A2230")
                }
                fillPaint.color = color
                canvas.drawRoundRect(rect, 12f * density, 12f * density, fillPaint)
                if (selected) {
                    strokePaint.color = resolveColor("#7FD1FF")
                    strokePaint.strokeWidth = 2f * density
                    canvas.drawRoundRect(rect, 12f * density, 12f * density, strokePaint)
                }

                textPaint.textAlign = Paint.Align.CENTER
                textPaint.typeface = Typeface.DEFAULT_BOLD
                textPaint.color = ThemeConfig.textColor()
                // Single-character keys use the large key size, and digits get 15% more.
                // Multi-character labels and function keys use the smaller 16dp or 19dp size.
                val keyTextPx = when {
                    item.kind == KeyType.CH && item.label.length == 1 ->
                        if (item.label[0].isDigit()) keyTextSize() * 1.15f else keyTextSize()
                    else ->
                        (if (AppSettings.isFlagEnabled()) 19f else 16f) * density
                }
                textPaint.textSize = keyTextPx
                var label = item.label
                // Letter keys show their uppercase form while shift is latched, matching what
                // handleKey would append.
                if (item.kind == KeyType.CH && item.out.length == 1 && item.out[0].isLetter() && isUpperCase) {
                    label = item.out.uppercase()
                }
                canvas.drawText(label, rect.centerX(), rect.centerY() + textPaint.textSize * 0.36f, textPaint)
                flatIndex++
            }
        }

        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.DEFAULT
        textPaint.color = resolveColor("#5C6B7A")
        textPaint.textSize = 11.5f * density
        val tip = if (AppSettings.isReaderOff()) "点一下按键 · 三指双击取消" else "滑动换键 · 双击按下 · 按住摸读 · 三指双击取消"
        canvas.drawText(tip, viewWidth / 2f, viewHeight - 14f * density, textPaint)

        val p = pressedRect
        if (p != null) {
            val elapsed = SystemClock.uptimeMillis() - pressTime
            if (elapsed > pressDuration) {
                pressedRect = null
            } else {
                // t goes from 0 to 1 over the first 220 ms, and the inset shrinks from 2.5dp to 0
                // over that time. At 110 ms, t is 0.5 and the inset is 1.25dp.
                val t = (elapsed / 220f).coerceIn(0f, 1f)
                val shrink = 2.5f * density * (1f - t)
                val r = RectF(p.left + shrink, p.top + shrink, p.right - shrink, p.bottom - shrink)
                val fade = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.FILL
                    color = Ui.pressFill()
                    // Opacity rises with t up to 220 ms, then falls linearly over 320 ms. At 380
                    // ms it is 1 - 160 / 320 = 0.5. The result scales the alpha byte taken from
                    // the top 8 bits of the fill colour.
                    val a = when {
                        elapsed <= 220 -> t
                        else -> 1f - ((elapsed - 220) / 320f).coerceIn(0f, 1f)
                    }
                    alpha = ((Ui.pressFill() ushr 24 and 0xff) * a).toInt().coerceIn(0, 255)
                }
                canvas.drawRoundRect(r, 12f * density, 12f * density, fade)
                // Keeps requesting frames until the 540 ms window passes. The first draw after
                // that clears pressedRect.
                if (elapsed < pressDuration) postInvalidateOnAnimation()
            }
        }
    }

    private fun keyTextSize(): Float = (if (AppSettings.isFlagEnabled()) 26f else 22f) * density

    /**
     * Reads from flatItems by selectedIndex without a range check, so the index must belong to the
     * current page.
     */
    fun speakFocusedKey() {
        say(keyLabel(currentLayout.flatItems[selectedIndex]))
    }

    fun speakInputStatus() {
        sayItems(listOf(TextPayload(describeInput())))
    }

    fun keyLabelAt(index: Int): String {
        val item = currentLayout.flatItems.getOrNull(index) ?: return ""
        return keyLabel(item)
    }

    /**
     * Character keys speak their label as shown, without the shift state. Shift and page keys name
     * the state or page they would switch to, not the current one.
     */
    private fun keyLabel(item: RowItem): String {
        return when (item.kind) {
            KeyType.CH, KeyType.DIGIT -> item.label
            KeyType.SHIFT -> if (isUpperCase) "切换小写" else "切换大写"
            KeyType.DEL -> "删除"
            KeyType.CLEAR -> "清空"
            KeyType.REREAD -> "重读"
            KeyType.OK -> "确定"
            KeyType.CANCEL -> "收起"
            KeyType.PAGE -> if (currentLayout.name == "字母") "切到数字键盘" else "切到英文字母键盘"
        }
    }

    fun describeInputWithHint(): String = describeInput() + "双击读一遍。"

    /**
     * In password mode only the length is spoken. Otherwise each character is named, so "aB"
     * becomes "已经输入2位：a、大写B。".
     */
    private fun describeInput(): String {
        if (isPassword) {
            return "已经输入${inputBuffer.length}位。"
        }
        val len = inputBuffer.length
        val list = if (inputBuffer.isEmpty()) "还没输入"
            else inputBuffer.map { describeChar(it) }.joinToString("、")
        return "已经输入${len}位：$list。"
    }
}
