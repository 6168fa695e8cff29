/*
 * Draws an on-screen number pad, with a prompt, a subtitle, a box showing the typed text and a
 * five-row, three-column grid of fifteen keys, and reports every sound and spoken message to its
 * host. Touches go to the gesture detector, while hover events and a virtual accessibility tree
 * map points to ids (1 is the input box and key i is i + 2), so the keys can be explored by
 * finger. onDraw rebuilds buttonRects and inputRect on each frame, and hover, selectAt and the
 * node provider hit-test against them, so keys only exist after an active draw. pressKey edits
 * inputBuffer, and finishInput ends the session by clearing isActive and onConfirm before it hands
 * the saved callback the text, or null on cancel.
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

class Keypad(context: Context, val host: ActivityListenerD) : View(context) {
    /**
     * Keys are stored in row-major order for a three-column grid, so index / 3 is the row and
     * index % 3 is the column: index 9 is reread, 10 is 0, 11 is delete, 12 is collapse, 13 is
     * clear and 14 is OK. For digits, key is the character appended and label is the text drawn.
     */
    val keys = listOf(
        SettingItem("1", "1", KeyType.DIGIT), SettingItem("2", "2", KeyType.DIGIT), SettingItem("3", "3", KeyType.DIGIT),
        SettingItem("4", "4", KeyType.DIGIT), SettingItem("5", "5", KeyType.DIGIT), SettingItem("6", "6", KeyType.DIGIT),
        SettingItem("7", "7", KeyType.DIGIT), SettingItem("8", "8", KeyType.DIGIT), SettingItem("9", "9", KeyType.DIGIT),
        SettingItem("r", "重读", KeyType.REREAD), SettingItem("0", "0", KeyType.DIGIT), SettingItem("d", "删除", KeyType.DEL),
        SettingItem("c", "收起", KeyType.CANCEL), SettingItem("x", "清空", KeyType.CLEAR), SettingItem("k", "确定", KeyType.OK)
    )
    /**
     * onDraw hard-codes five rows, so the 15 keys divided by these 3 columns must still come to 5
     * rows, or keys would be drawn outside the grid.
     */
    val columns = 3
    private val density = resources.displayMetrics.density
    /**
     * The size recorded by onSizeChanged; onLayout calls getHeight() explicitly to read the View's
     * own value.
     */
    private var width = 0f
    private var height = 0f
    var prompt = "输入数字"
    var subtitle: String = ""
    /**
     * While this is false, onDraw paints only the background, hover falls through to super, and
     * the node provider exposes nothing and refuses every action.
     */
    var isActive = false
    /**
     * Index into keys; moveSelection keeps it in range, while selectAt and the node provider
     * assign it directly from hit tests.
     */
    var selectedIndex = 0
    /**
     * Zero or less means no length limit, since every check is maxLength > 0.
     */
    var maxLength = 0
    // 收起时按这个键暂存输入，确定后删掉
    var historyKey: String? = null
    /**
     * finishInput reads this once and nulls it before invoking, so a callback that starts a new
     * session and sets a new onConfirm keeps it.
     */
    var onConfirm: ((String?) -> Unit)? = null
    /**
     * This is a var because CLEAR replaces it with a new builder, so any reference held to the old
     * builder stops seeing edits.
     */
    var inputBuffer = StringBuilder()
    /**
     * Cleared on every draw and refilled in keys order only while active, so position i is key i's
     * on-screen box.
     */
    val buttonRects = ArrayList<RectF>()
    var inputRect = RectF()
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isSubpixelText = true
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /** Gestures go through DispatchLambda3 1, the screen reader's through PanelGestures 2. */
    private val touchController = TouchGestureDetector(
        view = this,
        kind = GestureMode.READER,
        longPressMs = { AppSettings.longPressMs },
        cb = { DispatchLambda3(1, this)(it) }
    )

    /** The pad's screen-reader page (dispatchReaderEvent, Callback22 case 0). */
    @JvmField val accessibilityDelegate: ReaderGestures = PanelGestures(2, this)

    /**
     * The provider is created on the first getAccessibilityNodeProvider call and then reused.
     */
    private val a11yProviderLazy = lazy { KeypadAccessibilityProvider(this) }
    private val a11y: AccessibilityNodeProvider get() = a11yProviderLazy.value
    /**
     * The last virtual id spoken on hover, with -1 for none; it stops the same cell being spoken
     * again while the finger moves inside it.
     */
    private var hoverIndex = -1
    /**
     * The theme the gradient was built for; onDraw rebuilds the gradient when
     * ThemeConfig.currentTheme differs.
     */
    private var themeKey = ""

    /**
     * Focusable and important for accessibility, so accessibility services query this view and its
     * node provider.
     */
    init {
        isFocusable = true
        isFocusableInTouchMode = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider = a11y

    /* 虚拟格子的实时悬停语音。下标：-1 无、1 显示区、2 以后是按键 */
    override fun dispatchHoverEvent(event: MotionEvent): Boolean {
        if (!isActive) return super.dispatchHoverEvent(event)
        when (event.action) {
            MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE -> {
                val hx = event.x
                val hy = event.y
                // The input box is tested first, then the first key rect containing the point,
                // whose index is shifted by 2; for example, hovering key index 2 (digit 3) yields
                // id 4.
                val index = when {
                    inputRect.contains(hx, hy) -> 1
                    else -> buttonRects.indexOfFirst { it.contains(hx, hy) }
                        .let { if (it < 0) -1 else it + 2 }
                }
                // Points in gaps, the header or the hint are consumed silently, and hoverIndex is
                // left alone, so returning to the same key after a gap is not spoken again.
                if (index < 0) return true
                if (index == hoverIndex) return true
                hoverIndex = index
                // The focus event is sent whether or not accessibility is on; only the spoken text
                // waits on isAccessibilityOn.
                sendFocusEvent(index)
                if (AccessibilityHelper.isAccessibilityOn(this)) {
                    val text = when (index) {
                        1 -> "${describeInput()}。"
                        else -> keys.getOrNull(index - 2)?.let { "${keyLabel(it)}。" } ?: ""
                    }
                    if (text.isNotBlank()) speak(listOf(SpeechItem(text)))
                }
                return true
            }
            MotionEvent.ACTION_HOVER_EXIT -> {
                hoverIndex = -1
                return true
            }
        }
        return super.dispatchHoverEvent(event)
    }

    /**
     * Builds a focus event for a virtual id with the same text as hover, minus the trailing full
     * stop; setSource is wrapped in runCatching so that a thrown error there does not stop the
     * event being sent.
     */
    fun sendFocusEvent(index: Int) {
        @Suppress("DEPRECATION")
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED).apply {
            packageName = context.packageName
            className = "android.widget.Button"
            contentDescription = when (index) {
                1 -> describeInput()
                else -> keys.getOrNull(index - 2)?.let { keyLabel(it) } ?: ""
            }
            isEnabled = true
        }
        runCatching { event.setSource(this, index) }
        AccessibilityHelper.sendEvent(this, event)
    }

    /**
     * Every redraw request also refreshes contentDescription with the prompt, the typed length and
     * the selected key's label, and it assigns only when the text changed.
     */
    override fun invalidate() {
        super.invalidate()
        val focused = keys.getOrNull(selectedIndex)
        val label = focused?.label ?: ""
        val summary = "$prompt，已输入 ${inputBuffer.length} 位，当前停在 $label"
        if (contentDescription != summary) contentDescription = summary
    }

    override fun onDraw(canvas: Canvas) {
        // The gradient is rebuilt lazily here when the theme has changed since it was last built.
        if (themeKey != ThemeConfig.currentTheme) updateGradient()
        super.onDraw(canvas)
        // The rectangle is twice the view's height, so only the top corners show rounded; the
        // bottom ones fall outside the view.
        canvas.drawRoundRect(
            RectF(0f, 0f, width, height * 2f),
            18f * density,
            18f * density,
            backgroundPaint
        )

        strokePaint.color = ThemeConfig.color("#2E4A63")
        strokePaint.strokeWidth = 1.5f * density
        // A 1.5dp stroke centred at 0.75dp lies wholly inside the view's top edge.
        canvas.drawLine(0f, 0.75f * density, width, 0.75f * density, strokePaint)

        // Clearing before the isActive check leaves an inactive pad with no hit targets, so
        // selectAt returns false and the provider returns null for keys.
        buttonRects.clear()
        if (!isActive) return

        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.color = ThemeConfig.color("#80CBC4")
        textPaint.textSize = (if (AppSettings.labelScale) 24f else 21f) * density
        canvas.drawText(prompt, width / 2f, 32f * density, textPaint)

        textPaint.typeface = Typeface.DEFAULT
        textPaint.color = ThemeConfig.color("#9FB3C8")
        textPaint.textSize = 13f * density
        canvas.drawText(subtitle, width / 2f, 52f * density, textPaint)

        // Vertical layout: the prompt baseline sits at 32dp, the subtitle at 52dp, and the input
        // box runs from 62dp to 112dp, inset 20dp on each side.
        val containerTop = 62f * density
        inputRect = RectF(20f * density, containerTop, width - 20f * density, containerTop + 50f * density)
        fillPaint.color = ThemeConfig.color("#1A2230")
        canvas.drawRoundRect(inputRect, 12f * density, 12f * density, fillPaint)
        strokePaint.color = ThemeConfig.color("#7FD1FF")
        strokePaint.strokeWidth = 1.5f * density
        canvas.drawRoundRect(inputRect, 12f * density, 12f * density, strokePaint)

        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.color = ThemeConfig.getHighlightTextColor()
        textPaint.textSize = (if (AppSettings.labelScale) 26f else 22f) * density
        textPaint.textAlign = Paint.Align.LEFT
        val inputText = if (inputBuffer.isEmpty()) "还没有输入" else inputBuffer.toString()
        canvas.drawText(inputText, inputRect.left + 16f * density, TextHelpers.textWidthOffset(textPaint, 0.36f, inputRect.centerY()), textPaint)

        textPaint.typeface = Typeface.DEFAULT
        textPaint.color = ThemeConfig.color("#9FB3C8")
        textPaint.textSize = 13f * density
        textPaint.textAlign = Paint.Align.RIGHT
        // For example, "3 / 6" with maxLength 6 and three digits typed; with no limit, only the
        // count plus a unit is shown.
        val lengthText = if (maxLength > 0) "${inputBuffer.length} / $maxLength" else "${inputBuffer.length} 位"
        canvas.drawText(lengthText, inputRect.right - 14f * density, inputRect.centerY() + 5f * density, textPaint)

        val gridTop = inputRect.bottom + 12f * density
        val rowCount = 5
        // The grid fills the space from 12dp below the box to 40dp above the bottom, which is kept
        // for the hint. With density 1 and a height of 600, gridTop is 124 and cellHeight is (600
        // - 124 - 40) / 5 = 87.2; a width of 360 gives cellWidth (360 - 36) / 3 = 108.
        val cellHeight = (height - gridTop - 32f * density - 8f * density) / rowCount
        val cellWidth = (width - 36f * density) / columns
        val gap = 6f * density

        keys.forEachIndexed { index, key ->
            val row = index / columns
            val column = index % columns
            // Each cell is offset 18dp from the left and shrunk by gap / 2 on every side; for
            // column 1 in the example above, left = 108 + 18 + 3 = 129 and right = 108 + 18 + 108
            // - 3 = 231.
            val rect = RectF(
                column * cellWidth + 18f * density + gap / 2f,
                gridTop + row * cellHeight + gap / 2f,
                column * cellWidth + 18f * density + cellWidth - gap / 2f,
                gridTop + row * cellHeight + cellHeight - gap / 2f
            )
            buttonRects.add(rect)
            // When backgroundDisabled is set, no key is highlighted, and flashKey marks presses
            // instead.
            val isCurrent = index == selectedIndex && !AppSettings.backgroundDisabled
            // Fill colours come in pairs (selected or not) by key type: delete and clear share one
            // pair, OK and cancel each have their own, and digits and reread use the default pair.
            fillPaint.color = when (key.type) {
                KeyType.DEL, KeyType.CLEAR -> ThemeConfig.color(if (isCurrent) "#8A5A2B" else "#3A2E22")
                KeyType.OK -> ThemeConfig.color(if (isCurrent) "#2E8B57" else "#1E4D33")
                KeyType.CANCEL -> ThemeConfig.color(if (isCurrent) "#59595F" else "#2B323C")
                else -> ThemeConfig.color(if (isCurrent) "#1F6FEB" else "#1A2230")
            }
            canvas.drawRoundRect(rect, 12f * density, 12f * density, fillPaint)
            if (isCurrent) {
                strokePaint.color = ThemeConfig.color("#7FD1FF")
                strokePaint.strokeWidth = 2f * density
                canvas.drawRoundRect(rect, 12f * density, 12f * density, strokePaint)
            }
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.color = ThemeConfig.getHighlightTextColor()
            // Digits are drawn 1.15 times larger, so 22dp becomes 25.3dp, or 26dp becomes 29.9dp
            // with labelScale on.
            textPaint.textSize = if (key.type == KeyType.DIGIT) {
                (if (AppSettings.labelScale) 26f else 22f) * density * 1.15f
            } else (if (AppSettings.labelScale) 20f else 17f) * density
            canvas.drawText(key.label, rect.centerX(), TextHelpers.textWidthOffset(textPaint, 0.36f, rect.centerY()), textPaint)
        }

        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.DEFAULT
        textPaint.color = ThemeConfig.color("#5C6B7A")
        textPaint.textSize = 11.5f * density
        canvas.drawText(
            if (AppSettings.backgroundDisabled) "点一下按键 · 三指双击取消" else "滑动换键 · 双击按下 · 按住摸读 · 三指双击取消",
            width / 2f,
            height - 14f * density,
            textPaint
        )
        // The flash is drawn only while active, because the early return above comes first; once
        // more than pressFlashMs has passed, the flash is dropped here.
        pressRect?.let { rect ->
            val elapsed = SystemClock.uptimeMillis() - pressStartTime
            if (elapsed > pressFlashMs) {
                pressRect = null
            } else {
                val t = elapsed.toFloat()
                // 前半段用 0.22 秒淡进，后半段用 0.32 秒淡出。
                val fadeIn = (t / 220f).coerceIn(0f, 1f)
                // Opacity rises over 220 ms and falls over the next 320 ms: t = 110 gives 0.5, t =
                // 220 gives 1, t = 380 gives 1 - 160/320 = 0.5, and t = 540 gives 0.
                val progress = if (t <= 220f) fadeIn else 1f - ((t - 220f) / 320f).coerceIn(0f, 1f)
                // The inset shrinks from 2.5dp to 0 during the fade-in and stays at 0 afterwards,
                // so the flash grows to fill the key.
                val inset = (1f - fadeIn) * (2.5f * density)
                val flashRect = RectF(rect.left + inset, rect.top + inset, rect.right - inset, rect.bottom - inset)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.FILL
                    color = Ui.pressFill()
                    // The fill colour's own alpha is scaled by progress; for example, alpha 200 at
                    // progress 0.5 becomes 100.
                    alpha = ((Ui.pressFill() ushr 24 and 0xff) * progress).toInt().coerceIn(0, 255)
                }
                canvas.drawRoundRect(flashRect, 12f * density, 12f * density, paint)
                // Frames keep being requested until the flash ends, so it animates without other
                // redraws.
                if (elapsed < pressFlashMs) postInvalidateOnAnimation()
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        /* 只在屏幕位置或高度变了时记一次日志 */
        val loc = IntArray(2)
        this@Keypad.getLocationOnScreen(loc)
        if (loc[1] != lastScreenY || getHeight() != lastHeight) {
            lastScreenY = loc[1]
            lastHeight = getHeight()
            val scale = resources.displayMetrics.density
            GameLog.instance.flow("数字键盘 | 现在在屏幕上的位置 y=${loc[1]}~${loc[1] + getHeight()}（高 ${(getHeight() / scale).toInt()}dp，屏幕 ${(resources.displayMetrics.heightPixels / scale).toInt()}dp）")
        }
    }

    /**
     * Int.MIN_VALUE and -1 cannot match a real layout, so the first onLayout always logs.
     */
    private var lastScreenY = Int.MIN_VALUE
    private var lastHeight = -1
    /**
     * Tap zones: above 58dp reads the prompt and subtitle, the input box reads the content, and
     * elsewhere the key under the point is selected. commit false makes the header and box do
     * nothing, but selectAt still moves the selection and speaks on change. A point that misses
     * every key, such as the 58dp to 62dp strip, a gap or the hint, reads the content when commit
     * is true.
     */
    fun handleTap(x: Float, y: Float, commit: Boolean) {
        if (y <= 58f * density) {
            if (!commit) return
            host.padSfx("position")
            Haptics.instance.playPosition()
            speak(listOf(SpeechItem("$prompt。$subtitle")))
            return
        }
        if (inputRect.contains(x, y)) {
            if (!commit) return
            host.padSfx("position")
            Haptics.instance.playPosition()
            announceContent()
            return
        }
        if (!selectAt(x, y, commit = true, announceIfUnchanged = commit)) {
            if (!commit) return
            host.padSfx("position")
            Haptics.instance.playPosition()
            announceContent()
        }
    }

    var pressRect: RectF? = null
    var pressStartTime = 0L
    /**
     * The flash length in milliseconds, used by both onDraw and flashKey's delayed reset, and
     * equal to the 220 + 320 ms fade.
     */
    val pressFlashMs = 540L

    /* 按下后把这个格子闪一下：渐变到“按下”颜色，再渐变回去。 */
    fun flashKey(index: Int) {
        if (!AppSettings.backgroundDisabled) return
        val rect = buttonRects.getOrNull(index) ?: return
        pressRect = RectF(rect)
        pressStartTime = SystemClock.uptimeMillis()
        invalidate()
        postDelayed({
            pressRect = null
            invalidate()
        }, pressFlashMs)
    }

    /**
     * Returns true whenever the point is on a key. A change of key plays the focus sound, or the
     * focus haptic when focus sounds are off; the key is spoken only when commit is true and the
     * key either changed or announceIfUnchanged is set.
     */
    fun selectAt(x: Float, y: Float, commit: Boolean, announceIfUnchanged: Boolean): Boolean {
        val index = buttonRects.indexOfFirst { it.contains(x, y) }
        if (index < 0) return false
        val changed = index != selectedIndex
        if (changed) {
            selectedIndex = index
            invalidate()
            if (AppSettings.isFocusSfxOn()) host.padSfx("focus") else Haptics.instance.playFocus()
        }
        if (!commit || (!changed && !announceIfUnchanged)) return true
        announceSelected()
        return true
    }

    fun announceContent() {
        // Digits are read one by one through formatInputList, so "12" is spoken as "1、2".
        val text = "已经输入${inputBuffer.length}位：${formatInputList(inputBuffer.toString())}。"
        speak(listOf(SpeechItem(text)))
    }

    fun finishInput(confirm: Boolean) {
        val result = inputBuffer.toString()
        // Confirming an empty buffer is refused with an error and the pad stays active; cancelling
        // with an empty buffer is allowed.
        if (confirm && result.isEmpty()) {
            host.padSfx("error")
            Haptics.instance.playError()
            speak(listOf(SpeechItem("还没输入任何数字。")))
            return
        }
        // The callback is captured before onConfirm is nulled, and isActive is false before it
        // runs; inputBuffer itself is not cleared here.
        val callback = onConfirm
        host.padSfx(if (confirm) "enter" else "cd")
        if (confirm) Haptics.instance.playConfirm() else Haptics.playBack()
        historyKey?.let { if (confirm) TextPrefs.remove(it) else TextPrefs.put(it, result) }
        isActive = false
        onConfirm = null
        invalidate()
        callback?.invoke(if (confirm) result else null)
    }

    /**
     * Here commit means silent: at an edge it returns false with no feedback, and on success it
     * skips the sound and speech. For example, index 14 with delta 1 gives 15, which is outside
     * 0..14.
     */
    fun moveSelection(delta: Int, commit: Boolean): Boolean {
        val next = selectedIndex + delta
        if (next !in keys.indices) {
            if (commit) return false
            host.padSfx("border")
            Haptics.instance.playEdge()
            speak(listOf(SpeechItem(if (delta < 0) "已经是第一个键。" else "已经是最后一个键。")))
            return false
        }
        selectedIndex = next
        invalidate()
        if (commit) return true
        if (AppSettings.isFocusSfxOn()) host.padSfx("focus") else Haptics.instance.playFocus()
        announceSelected()
        return true
    }

    fun announceSelected() {
        speak(listOf(SpeechItem("${keyLabel(keys[selectedIndex])}。")))
    }

    fun pressKey(key: SettingItem) {
        when (key.type) {
            KeyType.DIGIT, KeyType.CH -> {
                // With maxLength 4 and four characters already typed, the key is refused and the
                // limit is spoken.
                if (maxLength > 0 && inputBuffer.length >= maxLength) {
                    host.padSfx("border")
                    Haptics.instance.playEdge()
                    speak(listOf(SpeechItem("最多只能输 $maxLength 位。")))
                    return
                }
                inputBuffer.append(key.key)
                host.padSfx("focus")
                Haptics.instance.playFocus()
                announceText(key.label)
            }

            KeyType.DEL -> {
                if (inputBuffer.isEmpty()) {
                    host.padSfx("border")
                    Haptics.instance.playEdge()
                    speak(listOf(SpeechItem("已经删空了。")))
                    return
                }
                // Removes only the last character.
                inputBuffer.deleteCharAt(inputBuffer.length - 1)
                host.padSfx("move")
                Haptics.instance.playPutDown()
                announceText("删除")
            }

            KeyType.CLEAR -> {
                if (inputBuffer.isEmpty()) {
                    host.padSfx("border")
                    Haptics.instance.playEdge()
                    speak(listOf(SpeechItem("本来就是空的。")))
                    return
                }
                // The builder is replaced rather than emptied; see inputBuffer.
                inputBuffer = StringBuilder()
                host.padSfx("move")
                Haptics.instance.playPutDown()
                announceText("清空")
            }

            KeyType.REREAD -> {
                host.padSfx("position")
                Haptics.instance.playPosition()
                announceContent()
            }

            KeyType.CANCEL -> finishInput(false)
            KeyType.OK -> finishInput(true)
            // Keyboard-only kinds; the pad has no such keys.
            KeyType.SHIFT, KeyType.PAGE -> Unit
        }
    }

    private fun announceText(prefix: String) {
        speak(listOf(SpeechItem("${prefix}。")))
    }

    /**
     * Every spoken message goes through the host's padSay with true.
     */
    fun speak(message: List<SpeechItem>) {
        host.padSay(message, true)
    }

    /**
     * The input box's text, shared by hover, focus events and the node provider.
     */
    fun describeInput(): String =
        if (inputBuffer.isEmpty()) "已经输入 0 位，双击读一遍" else "已经输入 ${inputBuffer.length} 位：${formatInputList(inputBuffer.toString())}，双击读一遍"

    /**
     * Skipped until a height is known; themeKey is set only on a real build, so onDraw retries
     * each frame until then. The null positions spread the three colour stops evenly down the
     * view.
     */
    private fun updateGradient() {
        if (height <= 0f) return
        themeKey = ThemeConfig.currentTheme
        backgroundPaint.shader = LinearGradient(
            0f,
            0f,
            0f,
            height,
            intArrayOf(
                ThemeConfig.color("#101826"),
                ThemeConfig.color("#0A0F18"),
                ThemeConfig.color("#05080D")
            ),
            null,
            Shader.TileMode.CLAMP
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        width = w.toFloat()
        height = h.toFloat()
        updateGradient()
    }

    /**
     * Always returns true so the view keeps receiving the rest of each gesture; all handling is in
     * touchController.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchController.onTouchEvent(event)
        return true
    }

    companion object {
        /**
         * For example, "305" becomes "3、0、5"; an empty value gets a fixed phrase.
         */
        fun formatInputList(value: String): String =
            if (value.isEmpty()) "还没输入" else value.map { it.toString() }.joinToString("、")

        @JvmStatic
        fun keyLabel(key: SettingItem): String = when (key.type) {
            KeyType.DIGIT, KeyType.CH, KeyType.SHIFT, KeyType.PAGE -> key.label
            KeyType.DEL -> "删除"
            KeyType.CLEAR -> "清空"
            KeyType.REREAD -> "重读"
            KeyType.CANCEL -> "收起"
            KeyType.OK -> "确定"
        }
    }

    /**
     * The pad's virtual accessibility tree, numbered like the hover: 1 is the input box and key i is
     * i + 2. Focusing a key selects and reads it; clicking the input box reads it, clicking a key
     * presses it.
     */
    private class KeypadAccessibilityProvider(private val view: Keypad) : AccessibilityNodeProvider() {
        /**
         * Returns null for every id, the host included, while inactive. The host node lists id 1
         * and ids 2 to 16 for the 15 keys. Key ids return null until a draw has filled
         * buttonRects.
         */
        override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfo? {
            if (!view.isActive) return null
            if (virtualViewId == AccessibilityNodeProvider.HOST_VIEW_ID) {
                return AccessibilityNodeInfo.obtain(view).apply {
                    view.onInitializeAccessibilityNodeInfo(this)
                    className = "android.view.View"
                    packageName = view.context.packageName
                    contentDescription = "${view.prompt}，已输入 ${view.inputBuffer.length} 位"
                    addChild(view, 1)
                    for (i in view.keys.indices) addChild(view, i + 2)
                }
            }
            // Bounds come from the last draw, and screen bounds are these shifted by the view's
            // position on screen.
            val rect = if (virtualViewId == 1) view.inputRect else view.buttonRects.getOrNull(virtualViewId - 2) ?: return null
            val bounds = Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
            return AccessibilityNodeInfo.obtain().apply {
                packageName = view.context.packageName
                className = "android.widget.Button"
                setSource(view, virtualViewId)
                setParent(view)
                contentDescription = if (virtualViewId == 1) view.describeInput() else view.keys.getOrNull(virtualViewId - 2)?.let { keyLabel(it) } ?: ""
                isEnabled = true
                isVisibleToUser = true
                isFocusable = true
                isClickable = true
                addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
                @Suppress("DEPRECATION") setBoundsInParent(bounds)
                val loc = IntArray(2).also { view.getLocationOnScreen(it) }
                setBoundsInScreen(Rect(bounds).apply { offset(loc[0], loc[1]) })
            }
        }

        /**
         * HOST_VIEW_ID and other ids below 2, other than 1, give a negative index and are refused
         * on focus or click.
         */
        override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
            if (!view.isActive) return false
            val index = virtualViewId - 2
            when (action) {
                // Focusing the input box only speaks it; focusing a key also selects it and
                // redraws.
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS -> {
                    if (virtualViewId != 1) {
                        if (index !in view.keys.indices) return false
                        view.selectedIndex = index
                        view.invalidate()
                    }
                    view.sendFocusEvent(virtualViewId)
                    if (AccessibilityHelper.isAccessibilityOn(view)) {
                        view.speak(listOf(SpeechItem(if (virtualViewId == 1) "${view.describeInput()}。" else "${keyLabel(view.keys[index])}。")))
                    }
                }
                // Clicks are posted, so they run after this callback on the UI thread.
                AccessibilityNodeInfo.ACTION_CLICK -> if (virtualViewId == 1) view.post { view.announceContent() } else {
                    val key = view.keys.getOrNull(index) ?: return false
                    view.post {
                        view.selectedIndex = index
                        view.flashKey(index)
                        view.pressKey(key)
                    }
                }
                else -> return false
            }
            return true
        }
    }
}
