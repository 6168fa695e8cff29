package com.torrato.ddz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeProvider

// The two slider popups drawn over the screen: the background opacity (one slider and a close
// button) and the volumes (one slider per channel and a close button). Their gestures run through
// DispatchLambda3 (6 and 11), their edge swipes through Callback22 (3 and 6).

/** The name the gesture callbacks use for the background-opacity popup. */
typealias ReaderHostFour = BackgroundOpacityView

/** The name the gesture callbacks use for the volume popup. */
typealias ReaderHostSix = VolumeSliderPanel

/** Draws one slider track with its filled part ([frac] 0..1) and, when [focused], a frame. */
private fun drawSlider(c: Canvas, r: RectF, frac: Float, focused: Boolean, label: String, p: Paint, density: Float) {
    p.style = Paint.Style.FILL
    p.color = 0x55FFFFFF
    c.drawRoundRect(r, r.height() / 2, r.height() / 2, p)
    p.color = 0xFFE8C060.toInt()
    val f = frac.coerceIn(0f, 1f)
    // An upright track fills from the bottom, a flat one from the left.
    val fill = if (r.height() > r.width()) RectF(r.left, r.bottom - r.height() * f, r.right, r.bottom)
    else RectF(r.left, r.top, r.left + r.width() * f, r.bottom)
    c.drawRoundRect(fill, r.height() / 2, r.height() / 2, p)
    p.color = 0xFFFFFFFF.toInt()
    if (r.height() > r.width()) {
        // Upright: the name above the track, the level below it, both centred.
        val name = label.substringBeforeLast(' ')
        val level = label.substringAfterLast(' ')
        c.drawText(name, r.centerX() - p.measureText(name) / 2, r.top - 10f * density, p)
        c.drawText(level, r.centerX() - p.measureText(level) / 2, r.bottom + 28f * density, p)
    } else c.drawText(label, r.left, r.top - 10f * density, p)
    if (focused) {
        p.style = Paint.Style.STROKE
        p.strokeWidth = 2f * density
        c.drawRect(r.left - 6f * density, r.top - 34f * density, r.right + 6f * density, r.bottom + 8f * density, p)
    }
}

/** 背景透明度: a slider over AppSettings' bgTransparency (0..100, default 38) and a close button. */
class BackgroundOpacityView(context: Context) : View(context) {
    val density: Float = resources.displayMetrics.density
    var shown = false

    /** 0 the slider, 1 the close button. */
    var focusIndex = 0
    var focusChanged = false
    val trackRect = RectF()
    val buttonRect = RectF()

    /** How far one swipe moves the value. */
    val step = 5
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 18f * density }
    private val a11yLazy = lazy(ValueSupplier(this, 0) as () -> AccessibilityNodeProvider)
    private val gestures = TouchGestureDetector(
        this, GestureMode.READER,
        longPressMs = { AppSettings.longPressMs },
        cb = { DispatchLambda3(6, this)(it) },
        edgeHandler = { d, i, x, y -> Callback22(this, 3)(d as ScrollDirection, i as Int, x as Float, y as Float) },
    )

    init {
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        visibility = GONE
    }

    /** The screen-reader page (PanelGestures 5). */
    val accessHelper: ReaderGestures = PanelGestures(5, this)

    /** The same reader page, under the name the gesture dispatch checks repeats with. */
    val gestureGuard: ReaderGestures get() = accessHelper

    fun show() {
        shown = true
        focusIndex = 0
        visibility = VISIBLE
        bringToFront()
        invalidate()
        sendMessages(listOf(TextMessage("背景透明度，现在是" + AudioUtils.formatPercent(AppSettings.getBgTransparency()) + "。上下划调，双击回到默认。")))
    }

    /** Takes the popup off; [quiet] skips the closing cue. */
    fun hide(quiet: Boolean) {
        shown = false
        visibility = GONE
        if (!quiet) {
            announceText("back")
            sendMessages(listOf(TextMessage("关上了。")))
        }
    }

    /** Stores [v] (0..100) as the background transparency and redraws the screens under it. */
    fun setValue(v: Int) {
        AppSettings.sp.edit().putInt("bgTransparency", v.coerceIn(0, 100)).apply()
        invalidate()
        (parent as? View)?.invalidate()
    }

    /** True when ([x], [y]) falls on the slider's track (with a finger's width around it). */
    fun isOnSlider(x: Float, y: Float): Boolean =
        x >= trackRect.left && x <= trackRect.right && Math.abs(y - trackRect.centerY()) <= 24f * density

    fun playFocusSound() = announceText("focus")

    /** Reads the focused part. */
    fun speakFocused() = announceHint()

    private fun adjust(d: Int): Boolean {
        if (focusIndex != 0) return false
        val cur = AppSettings.getBgTransparency()
        val next = (cur + d).coerceIn(0, 100)
        if (next == cur) {
            announceText("border")
            return true
        }
        setValue(next)
        announceText("position")
        sendMessages(listOf(TextMessage(AudioUtils.formatPercent(next))))
        return true
    }

    /** Reads the focused part with what a double tap does. */
    fun announceHint() {
        sendMessages(listOf(TextMessage(describeValue(if (focusIndex == 1) 99 else 1) ?: "")))
    }

    /** Sends accessibility event [eventType] for virtual node [virtualId] (1 the slider, 99 the close button). */
    fun sendAccessibilityEvent(virtualId: Int, eventType: Int) {
        val event = AccessibilityEvent.obtain(eventType)
        event.packageName = context.packageName
        event.className = if (virtualId == 99) "android.widget.Button" else "android.widget.SeekBar"
        event.contentDescription = describeValue(virtualId) ?: ""
        event.isEnabled = true
        runCatching { event.setSource(this, virtualId) }
        AccessibilityHelper.sendEvent(this, event)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val m = 32f * density
        trackRect.set(m, h * 0.4f, w - m, h * 0.4f + 14f * density)
        buttonRect.set(w / 2f - 80f * density, h * 0.6f, w / 2f + 80f * density, h * 0.6f + 56f * density)
    }

    override fun onDraw(canvas: Canvas) {
        if (!shown) return
        canvas.drawColor(0xCC000000.toInt())
        drawSlider(canvas, trackRect, AppSettings.getBgTransparency() / 100f, focusIndex == 0,
            "背景透明度 " + AudioUtils.formatPercent(AppSettings.getBgTransparency()), paint, density)
        paint.style = Paint.Style.FILL
        paint.color = if (focusIndex == 1) 0xFFE8C060.toInt() else 0x55FFFFFF
        canvas.drawRoundRect(buttonRect, 12f * density, 12f * density, paint)
        paint.color = 0xFFFFFFFF.toInt()
        canvas.drawText("关闭", buttonRect.centerX() - paint.measureText("关闭") / 2, buttonRect.centerY() + paint.textSize / 3, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!shown) return false
        gestures.onTouchEvent(event)
        return true
    }

    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider = a11yLazy.value

    companion object {
        /** Moves [view]'s value by [d] (swipes on the slider). */
        @JvmStatic
        fun adjustValue(view: BackgroundOpacityView, d: Int): Boolean = view.adjust(d)

        /** Speaks [items] through the app's speaker, cutting in. */
        @JvmStatic
        fun sendMessages(items: List<TextMessage>) {
            Haptics.feedback?.enqueueBroadcast(items, true)
        }

        /** Plays the menu cue [name]. */
        @JvmStatic
        fun announceText(name: String) {
            Haptics.feedback?.playSound(name)
        }

        /** The spoken text of node [id]: 1 the slider, 99 the close button; null for any other id. */
        @JvmStatic
        fun describeValue(id: Int): String? = when (id) {
            1 -> "背景透明度，" + AudioUtils.formatPercent(AppSettings.getBgTransparency()) + "，上下划调，双击回到默认。"
            99 -> "关闭，双击关上。"
            else -> null
        }
    }
}

/** The volume channels of the volume popup, with their labels. */
enum class VolumeChannel(val label: String) {
    SPEECH("语音播报"), SFX("音效"), RTC("实时语音"), MESSAGE("语音消息");

    /** The stored level (1.0 is 100 %). */
    fun level(): Float = when (this) {
        SPEECH -> AppSettings.getVolume()
        SFX -> AppSettings.getDefaultFloat()
        RTC -> AppSettings.getFloatDefault11()
        MESSAGE -> AppSettings.getVoiceVolume()
    }
}

/** One slider of the volume popup. */
typealias VolumeItem = VolumeChannel

/** 音量调节: one slider per volume channel (0..200 %) and a close button after them. */
class VolumeSliderPanel(context: Context) : View(context) {
    val density: Float = resources.displayMetrics.density
    var shown = false
    val items: Array<VolumeItem> = VolumeChannel.entries.toTypedArray()

    /** The focused slider; items.size is the close button. */
    var focusIndex = 0
    var focusChanged = false
    val tracks = Array(items.size) { RectF() }
    val closeRect = RectF()

    /** How far from a track's centre a touch still lands on it. */
    val touchSlop: Float by lazy(LazyFactory(this, 1) as () -> Float)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 18f * density }
    private val gestures = TouchGestureDetector(
        this, GestureMode.READER,
        longPressMs = { AppSettings.longPressMs },
        cb = { DispatchLambda3(11, this)(it) },
        edgeHandler = { d, i, x, y -> Callback22(this, 6)(d as ScrollDirection, i as Int, x as Float, y as Float) },
    )

    init {
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        visibility = GONE
    }

    /** The screen-reader page (PanelGestures 8). */
    val callback: ReaderGestures = PanelGestures(8, this)

    fun show() {
        shown = true
        focusIndex = 0
        visibility = VISIBLE
        bringToFront()
        invalidate()
        announceCurrent()
    }

    /** Takes the popup off; [quiet] skips the closing line. */
    fun hide(quiet: Boolean) {
        shown = false
        visibility = GONE
        if (!quiet) {
            Haptics.feedback?.playSound("back")
            announce(listOf(TextMessage("完成。")))
        }
    }

    private fun move(d: Int): Boolean {
        val next = (focusIndex + d).coerceIn(0, items.size)
        if (next == focusIndex) return false
        focusIndex = next
        invalidate()
        announceCurrent()
        return true
    }

    private fun step(d: Float): Boolean {
        val item = items.getOrNull(focusIndex) ?: return false
        val cur = item.level()
        val next = (Math.round((cur + d) * 10f) / 10f).coerceIn(0f, 2f)
        if (next == cur) {
            Haptics.feedback?.playSound("border")
            return true
        }
        applyValue(item, next)
        invalidate()
        Haptics.feedback?.playSound("position")
        announce(listOf(TextMessage(levelText(next))))
        return true
    }

    /** Tells the screen reader which node has the focus (1..n a slider, 99 the close button). */
    fun ensureSentenceEnd() = sendAccessibilityEvent(if (focusIndex >= items.size) 99 else focusIndex + 1,
        AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)

    fun speakFocused() = announceCurrent()

    /** Reads the focused slider (or the close button). */
    fun announceCurrent() {
        val item = items.getOrNull(focusIndex)
        announce(listOf(TextMessage(if (item == null) "完成。双击关上音量调节。" else describeVol(item))))
    }

    /** The rect of accessibility node [id]: 1..n the slider tracks, 99 the close button; null for other ids. */
    fun getTrackRect(id: Int): RectF? = if (id == 99) closeRect else tracks.getOrNull(id - 1)

    /** The spoken text of accessibility node [id]. */
    fun describeNode(id: Int): String? =
        if (id == 99) "完成，双击关上音量调节。" else items.getOrNull(id - 1)?.let { describeVol(it) }

    /** Sends accessibility event [eventType] for virtual node [virtualId] (1..n a slider, 99 the close button). */
    fun sendAccessibilityEvent(virtualId: Int, eventType: Int) {
        val event = AccessibilityEvent.obtain(eventType)
        event.packageName = context.packageName
        event.className = if (virtualId == 99) "android.widget.Button" else "android.widget.SeekBar"
        event.contentDescription = describeNode(virtualId) ?: ""
        event.isEnabled = true
        runCatching { event.setSource(this, virtualId) }
        AccessibilityHelper.sendEvent(this, event)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // One upright slider per channel, side by side: a touch finds the nearest by x.
        val colW = (w - 64f * density) / items.size
        for (i in tracks.indices) {
            val cx = 32f * density + colW * i + colW / 2
            tracks[i].set(cx - 7f * density, h * 0.15f, cx + 7f * density, h * 0.7f)
        }
        closeRect.set(w / 2f - 80f * density, h * 0.82f, w / 2f + 80f * density, h * 0.82f + 56f * density)
    }

    override fun onDraw(canvas: Canvas) {
        if (!shown) return
        canvas.drawColor(0xCC000000.toInt())
        for (i in items.indices) {
            drawSlider(canvas, tracks[i], items[i].level() / 2f, focusIndex == i, describeItem(items[i]), paint, density)
        }
        paint.style = Paint.Style.FILL
        paint.color = if (focusIndex >= items.size) 0xFFE8C060.toInt() else 0x55FFFFFF
        canvas.drawRoundRect(closeRect, 12f * density, 12f * density, paint)
        paint.color = 0xFFFFFFFF.toInt()
        canvas.drawText("关闭", closeRect.centerX() - paint.measureText("关闭") / 2, closeRect.centerY() + paint.textSize / 3, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!shown) return false
        gestures.onTouchEvent(event)
        return true
    }

    companion object {
        /** Plays the menu cue [name]. */
        @JvmStatic
        fun announceText(name: String) {
            Haptics.feedback?.playSound(name)
        }

        /** Steps [panel]'s focused level up or down by 10 %. */
        @JvmStatic
        fun adjustFocused(panel: VolumeSliderPanel, up: Boolean): Boolean = panel.step(if (up) 0.1f else -0.1f)

        /** Moves [panel]'s focus by [d] (the close button after the sliders). */
        @JvmStatic
        fun moveFocus(panel: VolumeSliderPanel, d: Int): Boolean = panel.move(d)

        /** Speaks [items] through the app's speaker, cutting in. */
        @JvmStatic
        fun announce(items: List<TextMessage>) {
            Haptics.feedback?.enqueueBroadcast(items, true)
        }

        /** A line as a sentence: a 。 is added unless it already ends in a stop. */
        @JvmStatic
        fun ensureSentenceEnd(s: String): String =
            if (s.isEmpty() || s.last() in "。！？.!?") s else "$s。"

        /** "label level", e.g. 音效 80%. */
        @JvmStatic
        fun describeItem(item: VolumeItem): String = item.label + " " + levelText(item.level())

        /** A level as a percent (1.0 is 100%, up to 200%). */
        @JvmStatic
        fun levelText(v: Float): String = Math.round(v * 100f).toString() + "%"

        /** A slider read out: "label level。上下划调。" */
        @JvmStatic
        fun describeVol(item: VolumeItem): String = ensureSentenceEnd(describeItem(item)) + "上下划调。"

        /** Stores [v] as [item]'s level and puts it into effect. */
        @JvmStatic
        fun applyValue(item: VolumeItem, v: Float) {
            when (item) {
                VolumeChannel.SPEECH -> { AppSettings.setVolume(v); AppSettings.resetTtsVol() }
                VolumeChannel.SFX -> AppSettings.setFloatDefault(v)
                VolumeChannel.RTC -> AppSettings.setPendingFloat(v)
                VolumeChannel.MESSAGE -> AppSettings.setVoiceVolume(v)
            }
        }
    }
}
