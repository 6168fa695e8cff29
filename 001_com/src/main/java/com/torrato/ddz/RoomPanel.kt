/*
 * Draws the whole game-room screen on one canvas and turns touch, hover and screen-reader gestures
 * into focus moves and actions on the GameState controller. Each onDraw runs drawRoom, which
 * paints the background, the header and toolbar, the music strip, drawSeatGrid, drawMessages and
 * drawBar. On the way it refills the rect lists (barRects, chatRects, chatHitRects, bottomItems,
 * bounds, chatRect, boundsRect, bounds3) that hitTest, moveFocus, anchorPoint and the hover code
 * read afterwards, so input always matches the last frame drawn. Focus is mode plus one index per
 * area; setFocus, focusAt, moveFocus, moveSelection and focusByLabel change it and then
 * invalidate, whose override refreshes the content description only when a spoken value changed.
 * performAction runs the double-tap action for the focus, while announceFocus, textForIndex and
 * the describe methods build the spoken lines.
 */
package com.torrato.ddz

import android.content.Context
import android.gov.nist.core.mu3bd_2
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeProvider
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import util.Keys

/**
 * The room screen: one View with the toolbar, the nine seats, the chat list, the input bar and the
 * background-music strip. Focus modes: 0 toolbar, 1 seats, 2 chat, 3 input bar, 4 BGM; virtual ids
 * 1.. toolbar, 101.. seats, 201.. chat, 301.. input bar, 401 BGM.
 */
class RoomPanel(context: Context) : View(context) {
    /**
     * The activity argument only serves as the View context. The controller must be set here
     * before any drawing or hover, since it is lateinit and nearly every method reads it, and the
     * one-argument constructor leaves it unset.
     */
    constructor(activity: MainActivity, controller: GameState) : this(activity) { this.controller = controller }

    // ---- from RoomPanel.kt ----

    // Focused area: 0 = bar, 1 = seat, 2 = chat, 3 = input, 4 = bgm
    var mode = 1

    /**
     * Toolbar index while mode is 0, matching the order of menuLabels; it indexes barRects
     * directly, where slot 0 is the room header and 1 to 3 are the shortcut buttons.
     */
    var actionMode = 0

    /**
     * Seat slot 0..8 while mode is 1; it indexes chatRects, which drawSeatGrid fills with the nine
     * seat rects in slot order.
     */
    var seatIndex = 0

    /**
     * Chat position counted back from the newest line (0 is the newest), so the message is
     * srvChat[size - 1 - chatIndex]; with 10 messages, chatIndex 2 means list index 7.
     */
    var chatIndex = 0

    /**
     * A bottom-bar slot, not an action id: clampedItemIndex(cursor) turns it into 0 input, 1 send,
     * 2 microphone or 3 more, and it also indexes bottomItems, which drawBar fills in the same
     * slot order.
     */
    var cursor = 0

    /**
     * Text typed for the chat; performAction trims it before sending, and a blank draft shows the
     * placeholder and makes send refuse.
     */
    var draft = ""

    /**
     * Pixels per dp; every size in the drawing code is a dp value multiplied by it.
     */
    val density = resources.displayMetrics.density

    /**
     * The shared paints are reconfigured by each draw step (style, colour, shader, width, cap,
     * alignment), so every step sets each property it relies on instead of trusting what an
     * earlier step left.
     */
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isSubpixelText = true }

    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    val bubblePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Skin name the gradients were last built for; drawRoom rebuilds them through updateGradients
     * when SkinStore.effectiveSkin() no longer matches it.
     */
    var cachedLocale = ""

    val bitmapPaint = Paint(Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG)

    val bounds2 = Rect()

    val clipPath = Path()

    private val alpha = 0.72f

    /**
     * Shader cache keyed by a 31-based hash of each shader's parameters; cachedShader empties it
     * wholesale once it holds more than 96 entries.
     */
    val cache = HashMap<Long, Shader>(48)


    /**
     * Returns the shader cached under key, or builds one with create and stores it. The size check
     * runs before the insert, so the map never holds more than 97 entries; clearing everything
     * means the next frame rebuilds only the shaders it actually draws. Example: with 97 entries
     * cached, a miss clears the map and leaves just the new shader.
     */
    inline fun cachedShader(key: Long, create: () -> Shader): Shader {
        cache[key]?.let { return it }
        val s = create()
        if (cache.size > 96) cache.clear()
        cache[key] = s
        return s
    }

    /**
     * Dash pattern for empty seats, 3dp on and 3dp off, created on first use through dashRing.
     */
    val lazyLayout = lazy { DashPathEffect(floatArrayOf(3f * density, 3f * density), 0f) }

    /**
     * Toolbar hit rects rebuilt by drawRoom: index 0 is a copy of the room header, 1 to 3 are the
     * shortcut buttons grown 8dp above and below.
     */
    @JvmField val barRects = ArrayList<RectF>()

    /**
     * Holds the nine seat rects in slot order, filled by drawSeatGrid; hitTest maps them to
     * KindHolder and moveFocus to ids 101 to 109.
     */
    @JvmField val chatRects = ArrayList<RectF>()

    /**
     * Rects of the chat lines drawn in the last frame, oldest visible line first; hitChatItem and
     * anchorPoint turn a position in this list back into a from-newest chat index.
     */
    @JvmField val chatHitRects = ArrayList<RectF>()

    /**
     * Chat list area set by drawMessages; moveFocus offers it as the single id 201 when it is not
     * empty, and hitTest compares its top with contentHeight to see whether the keyboard pushed
     * the chat over the seats.
     */
    val bounds3 = RectF()

    /**
     * Bottom-bar hit rects in slot order: input box, arrow button, microphone (only with the voice
     * flag), then the rightmost button; the buttons are grown 3dp sideways and 4dp up and down
     * beyond what is drawn.
     */
    @JvmField val bottomItems = ArrayList<RectF>()

    val bubbleRects = ArrayList<RectF>(12)

    val layoutCache = HashMap<String, Any>(16)

    var viewHeight = 0f

    /**
     * Height below Ui.topInset, kept at least 1 so the glow radius and chat layout never start
     * from zero or a negative height.
     */
    var availableHeight = 0f

    /**
     * Recomputes the heights from the laid-out view and rebuilds the gradients; before layout,
     * while height is still 0, it returns and keeps the previous values.
     */
    fun updateLayout() {
        if (height <= 0) return
        viewHeight = height.toFloat()
        availableHeight = (viewHeight - Ui.topInset).coerceAtLeast(1f)
        updateGradients()
        invalidate()
    }

    /**
     * Room header rect, set each frame by drawRoom; hitTest checks it before anything else and
     * reports ModeOption.SECONDARY for it.
     */
    var boundsRect = RectF()

    /**
     * Music strip rect; moveFocus lists it as id 401 only once it is wider than 1px, and
     * anchorPoint centres on it in mode 4.
     */
    @JvmField val bounds = RectF()

    /**
     * Finds the chat line under a point and returns its position counted from the newest.
     * chatHitRects holds only the visible lines, oldest first, and those are the last rectCount
     * entries of srvChat. Example: 10 messages with 4 visible, a hit on rect 1 gives realIndex 7
     * and chronoIndex 2, the third-newest line. No hit returns null.
     */
    fun hitChatItem(x: Float, y: Float): LevelTag? {
        val chat = controller.activity.srvChat
        val rectCount = chatHitRects.size
        for (i in 0 until rectCount) {
            if (chatHitRects[i].contains(x, y)) {
                // Map the hit rect back to its index in the chat list
                val realIndex = chat.size - rectCount + i
                val chronoIndex = chat.size - 1 - realIndex
                return LevelTag(chronoIndex.coerceAtLeast(0))
            }
        }
        return null
    }

    val coords = floatArrayOf(0.4f, 0.7f, 0.5f)

    var animInterval = 49734321L

    /**
     * Lifetime in ms of the press highlight drawn by drawRoom; fadeDuration is used only if this
     * is not positive.
     */
    val animDuration = 120L

    // Announce cooldown state
    val keyMap = HashMap<String, Long>(8)

    /**
     * Last text signature seen per key (the text plus the current text size); a change restarts
     * that key's clock in keyMap.
     */
    val lastSpokenKey = HashMap<String, String>(8)

    /**
     * How long in ms after a text change shouldAnnounce still lets the owning key's label scroll.
     */
    val announceCooldown = 2500L

    /**
     * Key that currently owns the scroll slot in shouldAnnounce; an empty string means nobody owns
     * it.
     */
    var colorTag = ""

    // ── Touch gesture state ──
    val gestureHandler =
        TouchGestureDetector(
            this,
            GestureMode.READER,
            longPressMs = { AppSettings.longPressMs },
            // DispatchLambda3 case 5 is this panel's gesture handler.
            cb = { gestureCb(it) },
            holdOf = { holdSink },
        )
    /**
     * Declared after gestureHandler but read only inside its callback lambda, so it is initialised
     * before any touch can reach it.
     */
    private val gestureCb = DispatchLambda3(5, this)

    /**
     * Focusable in touch mode so key and reader focus can land on this one view; Ui.density is set
     * globally from here.
     */
    init {
        isFocusable = true
        isFocusableInTouchMode = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        Ui.density = density
    }

    /**
     * Starts at Int.MIN_VALUE so the first invalidate refreshes the content description unless the
     * state hash happens to equal that value.
     */
    var lastStateHash = Integer.MIN_VALUE

    /**
     * Keeps at most one content-changed event queued: invalidate sets it before posting and the
     * posted block clears it.
     */
    var announcePosted = false

    var lastMessage = ""

    /**
     * Virtual id under the hover pointer, or -1; events are sent only when it changes.
     */
    var hoverIndex = -1

    @JvmField var pressedIndex = -1

    val fadeDuration = 150L

    /**
     * Draft length at the last drawBar, so the wrap log line is written once per length change
     * rather than on every frame.
     */
    var lastLength = -1

    /**
     * Used by layoutLines to remember the width its cached wrap was computed for; the initial -1
     * never equals a real width.
     */
    var dragStartY = -1f

    /**
     * Hover is how touch exploration arrives. The hit is mapped to the virtual ids also used by
     * moveFocus and textForIndex: toolbar page p gives p + 1, seat k gives 101 + k, chat position
     * l gives 201 + l, bottom slot v gives 301 + v, the music strip 401. Example: hovering the
     * third seat gives 103. The header and empty space give -1, so they raise no event but still
     * consume the hover.
     */
    override fun dispatchHoverEvent(event: MotionEvent): Boolean = when (event.action) {
        MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE -> {
            // The rects are stored in the translated drawing space, so the event's y is shifted up
            // by the top inset first.
            val hit = hitTest(event.x, event.y - Ui.topInset)
            val virtualId = when (hit) {
                is PageEvent -> hit.page + 1
                is KindHolder -> 100 + hit.kind + 1
                is LevelTag -> 200 + hit.level + 1
                is ValueHolder -> 300 + hit.value + 1
                ModeOption.PRIMARY -> 401
                else -> -1
            }
            // Only a change of item sends focus and speech, so moving the finger within one item
            // stays silent.
            if (virtualId >= 0 && virtualId != hoverIndex) {
                hoverIndex = virtualId
                pressedIndex = virtualId
                sendAccessibilityEvent(virtualId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                if (AccessibilityHelper.isEnabled(this)) {
                    // Also spoken directly while accessibility is on; blank descriptions are
                    // dropped.
                    textForIndex(virtualId)?.takeIf { it.isNotBlank() }?.let { announce(listOf(TextPayload(it))) }
                }
            }
            true
        }

        // Leaving the view clears the hover, so re-entering the same item announces it again.
        MotionEvent.ACTION_HOVER_EXIT -> {
            hoverIndex = -1
            pressedIndex = -1
            true
        }

        else -> super.dispatchHoverEvent(event)
    }

    /**
     * Every spoken line goes through the activity's hostAnnounce with the flag set to true;
     * callers pass TextPayload, TextMessage or SpeechItem items.
     */
    fun announce(items: List<*>) {
        controller.activity.hostAnnounce(items, true)
    }

    // ── Focus key cache: only re-announce accessibility when selection changes ──
    fun shouldAnnounce(key: String, desc: String, force: Boolean): Boolean {
        // Decides whether the label for key may scroll this frame; drawRoom passes the result as
        // drawScrollingText's wrapLarge. A forced call (the item is focused) takes the slot and
        // returns true. Otherwise a key owns the slot if it changed text while the slot was free,
        // and keeps scrolling until announceCooldown has passed since that change. Example: the
        // header changes text at t=0; at t=1000 the call returns true, at t=2600 it returns false
        // and frees the slot. Muted accessibility always gives false.
        if (AppHelpersKt.accessibilityMuted) return false
        val now = SystemClock.uptimeMillis()
        // The text size is part of the signature, so switching font size counts as a text change.
        val sig = desc + "#" + textPaint.textSize.toInt()
        if (lastSpokenKey[key] != sig) {
            lastSpokenKey[key] = sig
            keyMap[key] = now
            if (colorTag.isEmpty()) {
                colorTag = key
            }
        }
        val last = keyMap[key] ?: now
        if (force) {
            colorTag = key
            return true
        }
        val elapsed = now - last
        // This local holds whether key currently owns the scroll slot.
        val density = colorTag == key
        if (elapsed >= announceCooldown) {
            if (density) {
                colorTag = ""
            }
            return false
        }
        return density
    }

    /**
     * Draws the focus outline as two strokes on the same rounded rect: a wider contrast stroke of
     * width + 2 dp, then the inner one in the panel colour. radius and width are dp values.
     * Example: width 1.6 at density 2 gives a 7.2px outer and a 3.2px inner stroke. strokePaint is
     * left with the inner stroke's width and colour.
     */
    fun drawRoundBorder(canvas: Canvas, area: RectF, radius: Float, width: Float) {
        strokePaint.apply {
            style = Paint.Style.STROKE; pathEffect = null
            strokeWidth = (width + 2f) * density
            color = if (ThemeConfig.isDark()) 0xB3FFFFFF.toInt() else 0x8C000000.toInt()
        }.let { canvas.drawRoundRect(area, radius * density, radius * density, it) }
        strokePaint.apply { strokeWidth = width * density; color = if (ThemeConfig.isDark()) 0xFF12161C.toInt() else 0xFFFFFFFF.toInt() }
            .let { canvas.drawRoundRect(area, radius * density, radius * density, it) }
    }

    // Refreshes the content description only when the accessibility-relevant state changes
    override fun invalidate() {
        // The redraw is requested first and unconditionally; everything after it only limits the
        // accessibility work.
        super.invalidate()
        // A 31-based hash over every value the description or the virtual node tree depends on:
        // focus indices, chat size, microphone and host state, whether a draft exists, room name,
        // the first nine seats, the RTC streams and the mute flag. A change that leaves the hash
        // equal is not reported.
        val h = mode.hashCode()
        val h1 = ((h * 31 + actionMode) * 31 + seatIndex) * 31 + chatIndex
        val h2 = (h1 * 31 + cursor) * 31 + controller.activity.srvChat.size
        val h3 = (h2 * 31 + (if (controller.isRtcReady()) 1 else 0)) * 31 + (if (controller.activity.amRoomBoss()) 1 else 0)
        val h4 = h3 * 31 + (if (draft.isEmpty()) 0 else 1)
        val h5 = (h4 * 31 + 9) * 31 + roomName.hashCode()
        val h6 = h5 * 31 + (controller.activity.srvRoom?.let { r ->
            val n = Math.min(r.seats.size, 9)
            var sh = r.seats.size
            for (i in 0 until n) { val seat = r.seats[i]; sh = (sh * 31 + seat.status.ordinal) * 31 + (if (seat.ready) 1 else 0); sh = sh * 31 + seat.nickname.hashCode(); sh = sh * 31 + seat.pid.hashCode() }
            sh
        } ?: 0)
        val h7 = h6 * 31 + controller.activity.rtc.run { streams.fold(1) { acc, e -> (((acc * 31 + e.pid.hashCode()) * 31 + (if (e.active) 1 else 0)) * 31 + (if (e.pinned) 1 else 0)) * 31 + e.priority } }
        val h8 = h7 * 31 + (if (AppHelpersKt.accessibilityMuted) 1 else 0)
        if (h8 == lastStateHash) return
        lastStateHash = h8
        updateContentDescription()
        val enabled = context?.let { c ->
            val am = c.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
            am?.isEnabled == true
        } ?: false
        // Several invalidations before the next frame queue only one TYPE_WINDOW_CONTENT_CHANGED
        // event, and only while accessibility is enabled.
        if (enabled && !announcePosted) {
            announcePosted = true
            post {
                announcePosted = false
                sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            }
        }
    }

    /**
     * Turns a bottom-bar slot into its action id and sends any out-of-range slot to the last one.
     * Example with the voice flag off, ids [0, 1, 3]: slot 1 gives 1, slot 2 gives 3, and slot 7
     * or -1 also gives 3.
     */
    fun clampedItemIndex(i: Int) =
        itemIndices().let { if (i in it.indices) it[i] else it.last() }

    /**
     * System-reader text for a bottom slot, chosen by action id after clamping; the send line
     * changes with whether a draft exists and the microphone line with whether RTC is ready.
     */
    fun itemDescription(index: Int): String = when (clampedItemIndex(index)) {
        0 -> "输入框，双击打字" + if (draft.isBlank()) "" else "。现在写着：$draft"
        1 -> if (draft.isBlank()) "发送按钮，双击发送。现在输入框是空的，先双击输入框打字。" else "发送按钮，双击把「$draft」发到公屏。"
        2 -> if (controller.isRtcReady()) micStatusText() + "。双击闭麦。" else micStatusText() + "。双击开麦，就能和房间里的人说话。"
        else -> "更多，双击打开。里面有房间成员、音量调节、麦克风降噪和声音来源。"
    }

    /**
     * Muted accessibility leaves the old description in place; otherwise it is assigned only when
     * the text differs.
     */
    fun updateContentDescription() {
        if (AppHelpersKt.accessibilityMuted) return
        val desc = "房间 $roomName，当前焦点：${getFocusDescription()}"
        if (contentDescription != desc) contentDescription = desc
    }

    /**
     * Moves focus to a hit target and redraws. The header (SECONDARY) takes toolbar slot 0 only
     * for the room boss and otherwise changes nothing; FALLBACK changes nothing; both of those
     * return before the invalidate.
     */
    fun setFocus(slot: AppHelpersKt) {
        when (slot) {
            is PageEvent -> {
                mode = 0
                actionMode = slot.page
            }

            ModeOption.PRIMARY -> {
                mode = 4
            }

            is KindHolder -> {
                mode = 1
                seatIndex = slot.kind
            }

            is LevelTag -> {
                mode = 2
                chatIndex = slot.level
            }

            is ValueHolder -> {
                mode = 3
                cursor = slot.value
            }

            ModeOption.SECONDARY -> {
                if (!controller.activity.amRoomBoss()) return
                mode = 0
                actionMode = 0
            }

            ModeOption.FALLBACK -> return
        }
        invalidate()
    }

    /**
     * Draws one label inside left..right and returns true only while it animates, in which case it
     * also records its clip band with addRect. Text that fits in the smaller of the width and six
     * wide glyphs is drawn plainly. Otherwise: without wrapLarge it is clipped at the left and
     * static; with includeGgm it runs as an endless marquee over the full width; else it slides
     * back and forth inside a six-glyph window. The 1.25 and 0.45 text-size factors set the clip
     * band above and below the baseline.
     */
    fun drawScrollingText(
        canvas: Canvas,
        text: String,
        left: Float,
        right: Float,
        baseY: Float,
        align: Paint.Align,
        includeGgm: Boolean,
        wrapLarge: Boolean,
    ): Boolean {
        val width = right - left
        if (text.isEmpty() || width <= 1f) return false
        val paint = textPaint
        // Width of one wide glyph, the unit for the six-glyph cap and the marquee gap.
        val ggmWidth = paint.measureText("国")
        val maxWidth = min(width, ggmWidth * 6)
        val fullWidth = paint.measureText(text)
        if (fullWidth <= maxWidth) {
            paint.textAlign = align
            val x = if (align == Paint.Align.LEFT) left else (left + right) / 2f
            canvas.drawText(text, x, baseY, paint)
            return false
        }
        if (!wrapLarge) {
            canvas.save(); canvas.clipRect(left, baseY - paint.textSize * 1.25f, right, baseY + paint.textSize * 0.45f)
            paint.textAlign = Paint.Align.LEFT; canvas.drawText(text, left, baseY, paint); canvas.restore()
            return false
        }
        if (includeGgm) {
            if (fullWidth <= width) {
                paint.textAlign = align
                val x = if (align == Paint.Align.LEFT) left else (left + right) / 2f
                canvas.drawText(text, x, baseY, paint)
                return false
            }
            // Marquee: two copies one loop apart scroll left at 26 dp/s, so the second fills in as
            // the first leaves. Example: text 200px and glyph 20px give a 230px loop; at density 2
            // the speed is 52px/s, so at uptime 3000 ms the phase is -(156 mod 230) = -156px.
            val separator = ggmWidth * 1.5f
            val loop = fullWidth + separator
            val speed = 26f * density
            val phase = -((SystemClock.uptimeMillis().toDouble() * speed / 1000.0) % loop).toFloat()
            canvas.save(); canvas.clipRect(left, baseY - paint.textSize * 1.25f, right, baseY + paint.textSize * 0.45f)
            paint.textAlign = Paint.Align.LEFT
            canvas.drawText(text, left + phase, baseY, paint)
            canvas.drawText(text, left + phase + loop, baseY, paint)
            canvas.restore(); addRect(left, baseY - paint.textSize * 1.25f, right, baseY + paint.textSize * 0.45f)
            return true
        }
        // Back-and-forth mode uses a window maxWidth wide, at the left edge or centred between
        // left and right.
        val start = if (align == Paint.Align.LEFT) left else (left + right) / 2f - maxWidth / 2f
        val shift = fullWidth - maxWidth
        // An overflow of at most 1dp is not animated and is drawn plainly.
        if (shift <= 1f * density) {
            paint.textAlign = align
            val x = if (align == Paint.Align.LEFT) left else (left + right) / 2f
            canvas.drawText(text, x, baseY, paint)
            return false
        }
        // Slide time is the overflow at 24 dp/s kept between 0.9 and 6 s, with a 1.4 s hold at
        // each end before jumping back. Example: a 48dp shift gives 2000 ms and a 4800 ms cycle;
        // at t = 2400 ms it is half way, dx = -24dp.
        val period = ((shift / (24f * density)) * 1000f).toLong().coerceIn(900L, 6000L)
        val hold = 1400L
        val t = SystemClock.uptimeMillis() % (hold + period + hold)
        val dx = when {
            t < hold -> 0f
            t < hold + period -> -shift * (((t - hold).toFloat()) / period.toFloat())
            else -> -shift
        }
        canvas.save(); canvas.clipRect(start, baseY - paint.textSize * 1.25f, start + maxWidth, baseY + paint.textSize * 0.45f)
        paint.textAlign = Paint.Align.LEFT
        canvas.drawText(text, start + dx, baseY, paint)
        canvas.restore(); addRect(start, baseY - paint.textSize * 1.25f, start + maxWidth, baseY + paint.textSize * 0.45f)
        return true
    }

    // ---- from RoomPanel.2.kt ----

    // 折行缓存：文字、可用宽度、字号不变时不重算
    @JvmField var isScrolling = false

    /**
     * Set when the frosted snapshot is taken, so drawRoom requests only one while the keyboard
     * stays up; it also stops the snapshot's own nested drawRoom from taking another.
     */
    @JvmField var imageRequested = false

    /**
     * When not null, this name is shown and spoken in place of the current track's title.
     */
    @JvmField var backgroundSongName: String? = null

    /**
     * Large-text flag the cached wrap was computed with.
     */
    @JvmField var cachedLargeText: Boolean = false

    @JvmField var topIndex = 0

    @JvmField var sideIndex = 0

    /**
     * Set during a frame when a speaking pulse is drawn; drawRoom then schedules a redraw 33 ms
     * later even if nothing else animates.
     */
    @JvmField var hasHighlight = false

    @JvmField var cachedLines: List<String>? = null

    @JvmField var viewWidth = 0f

    /**
     * Compared by identity in layoutLines, so an equal but new String recomputes the wrap.
     */
    @JvmField var cachedText: String? = null

    @JvmField var animStartTime = 0L

    /**
     * Radial glow painted over the background each frame; built in updateGradients.
     */
    @JvmField var bottomGradient: RadialGradient? = null

    /**
     * Wrapped draft lines for the current frame, null when the draft fits on one line; drawRoom
     * sets it before laying out and uses it to raise the bar by 16dp.
     */
    @JvmField var draftLines: List<String>? = null

    /**
     * While true, drawBar leaves both the draft and the placeholder out of the input box.
     */
    @JvmField var inlineTyping = false

    lateinit var controller: GameState

    lateinit var iconPaint: Paint

    lateinit var labelPaint: Paint

    lateinit var borderPaint: Paint

    @JvmField val topItems = ArrayList<RectF>()

    @JvmField val sideItems = ArrayList<RectF>()

    @JvmField var statusText: String? = null

    /**
     * Player ids treated as speaking: their seat and, for the local player, the microphone button
     * get the pulsing green rings.
     */
    @JvmField var highlightIds: Set<String> = emptySet()

    /**
     * Lays out and paints the bottom bar from right to left starting at topY, then refills
     * bottomItems. At 360dp width with the voice flag: rightmost button 308.8 to 348.8, microphone
     * 261.6 to 301.6, arrow 214.4 to 254.4, input 11.2 to 207.2 (dp). A wrapped draft makes the
     * box 16dp taller and the buttons follow its bottom edge, while drawRoom raises topY by the
     * same 16dp.
     */
    fun drawBar(canvas: Canvas, topY: Float) {
        bottomItems.clear()
        val gap = 11.2f * density
        val btnGap = 7.2f * density
        val btnSize = density * 40f
        // 草稿折行时输入框加高 16dp
        val prevH = if (draftLines != null) density * 16f else 0f
        val barH = btnSize + prevH          // 输入框整格高

        // Logs only when the draft length changes, not on every frame.
        if (draft.length != lastLength) {
            lastLength = draft.length
            if (draftLines != null) {
                android.gov.nist.core.mu3bd_2.x(TextFormat.TextFormatter.format("输入框 | 草稿 ", draft.length, " 字一行放不下 → 折成 ", draftLines!!.size, " 行，整格高 "), (barH / density).toInt(), "dp（原 40dp）", Logger)
            }
        }

        // 折行时用 16dp 圆角，否则半圆药丸
        val rect = if (draftLines != null) density * 16f else btnSize / 2f
        val inset = 2f * density
        val barTop = inset + topY
        val dayN = Ui.dark()
        val dock = FeatureFlags.isEnabled("voice")
        val barBottom = barH + barTop
        // 按钮贴着输入框底边排列
        val btnTop = barBottom - btnSize
        val btnBottom = btnTop + btnSize
        val sendRect = RectF(viewWidth - gap - btnSize, btnTop, viewWidth - gap, btnBottom)
        val voiceRect = RectF(sendRect.left - btnGap - btnSize, btnTop, sendRect.left - btnGap, btnBottom)
        // Without the voice flag the microphone slot is skipped and the arrow sits next to the
        // rightmost button.
        val inputRight = (if (dock) voiceRect.left else sendRect.left) - btnGap
        val moreRect = RectF(inputRight - btnSize, btnTop, inputRight, btnBottom)
        val inputRect = RectF(gap, barTop, moreRect.left - btnGap, barBottom)

        // Each flag lights one element by the action id of cursor: 0 the input box, 1 the arrow
        // button, 2 the microphone, 3 the rightmost button; nothing is lit while the reader is
        // off.
        val voiceSelected = mode == 3 && clampedItemIndex(cursor) == 0 && !AppSettings.isReaderOff()
        val moreDockSelected = mode == 3 && clampedItemIndex(cursor) == 1 && !AppSettings.isReaderOff()
        val voiceDockSelected = mode == 3 && clampedItemIndex(cursor) == 2 && !AppSettings.isReaderOff()
        val sendSelected = mode == 3 && clampedItemIndex(cursor) == 3 && !AppSettings.isReaderOff()

        // 输入框
        fillPaint.style = Paint.Style.FILL
        // Night skins fill the controls with volumeColor, whose alpha follows the background
        // transparency setting.
        fillPaint.color = if (voiceSelected) Ui.goldFill() else if (dayN) volumeColor() else 0xE6FFFFFF.toInt()
        canvas.drawRoundRect(inputRect, rect, rect, fillPaint)
        strokePaint.style = Paint.Style.STROKE
        strokePaint.pathEffect = null
        if (voiceSelected) {
            // drawRoundBorder takes the radius in dp, hence the division by density.
            drawRoundBorder(canvas, inputRect, rect / density, 2f)
        } else {
            strokePaint.color = Ui.line()
            strokePaint.strokeWidth = density
            canvas.drawRoundRect(inputRect, rect, rect, strokePaint)
        }

        val flag = AppSettings.isFlagEnabled()
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.DEFAULT
        // Same size as layoutLines uses, so the wrap computed there matches what is drawn here.
        textPaint.textSize = (if (flag) 13.5f else 12f) * density
        // 就地编辑时不画草稿文字
        if (!inlineTyping) {
            if (draft.isBlank()) {
                textPaint.color = Ui.faint()
                canvas.drawText("说点什么……", inputRect.left + density * 14f, inputRect.centerY() + density * 4f, textPaint)
            } else {
                textPaint.color = Ui.text()
                // When layoutLines found that the draft fits, it is drawn as the single line
                // ErrorText.wrapLines returns for the box width less the same 36dp of padding
                // layoutLines subtracts.
                val lines = draftLines ?: listOf(ErrorText.wrapLines(draft, textPaint, inputRect.width() - density * 36f))
                val lineH = density * 16f
                // Lines are 16dp apart and centred as a block; two lines get baselines at centre -
                // 3dp and centre + 13dp.
                var ly = inputRect.centerY() + density * 5f - (lines.size - 1) * lineH / 2f
                for (ln in lines) { canvas.drawText(ln, inputRect.left + density * 14f, ly, textPaint); ly += lineH }
            }
        }

        val rtc = controller.isRtcReady()
        if (dock) {
            val arc = voiceRect
            val midX = arc.centerX(); val midY = arc.centerY()
            val r = minOf(arc.width(), arc.height()) / 2f

            if (rtc) {
                // The local player counts as speaking when their non-blank player id is in
                // highlightIds.
                val isSpeaking = AppSettings.getOrCreatePlayerId().isNotBlank() && highlightIds.contains(AppSettings.getOrCreatePlayerId())
                if (isSpeaking) {
                    hasHighlight = true
                    // 自己在说话时，麦克风外画两圈随时间呼吸的绿光
                    val wave = (SystemClock.uptimeMillis() % 1600L) / 1600f * 2f * Math.PI.toFloat()
                    val pulse = 0.5f - Math.cos(wave.toDouble()).toFloat() * 0.5f
                    strokePaint.style = Paint.Style.STROKE
                    strokePaint.pathEffect = null
                    for (i in 0 until 2) {
                        strokePaint.strokeWidth = (2f - i * 0.6f) * density
                        strokePaint.color = withAlpha(Ui.green(), ((154 - i * 48) * (pulse * 0.5f + 0.5f)).toInt())
                        canvas.drawCircle(midX, midY, 1.2f * density * pulse + (2.6f * density * i + (inset + r)), strokePaint)
                    }
                }
            }

            fillPaint.style = Paint.Style.FILL
            fillPaint.color = if (voiceDockSelected) Ui.goldFill() else when {
                // A live microphone gets a translucent fill instead of the opaque one.
                rtc -> if (dayN) 0x24FFFFFF else 0x1A000000
                dayN -> volumeColor()
                else -> 0xE6FFFFFF.toInt()
            }
            canvas.drawCircle(midX, midY, r, fillPaint)

            // 外圈：选中时画金色外圈，否则细描边
            val ringHi = voiceDockSelected
            strokePaint.style = Paint.Style.STROKE
            if (ringHi) {
                drawRingButton(canvas, midX, midY, r, 2.5f)
            } else {
                strokePaint.color = if (rtc) { if (dayN) 0x8CFFFFFF.toInt() else 0x66000000 } else Ui.line()
                strokePaint.strokeWidth = density
                canvas.drawCircle(midX, midY, r, strokePaint)
            }

            // 麦克风图标
            val micPx = (if (AppSettings.isFlagEnabled()) 18f else 16f) * density
            val iconTint = if (rtc) { if (dayN) 0xFFFFFFFF.toInt() else Ui.text() } else Ui.sub()
            // micS scales the icon's unit coordinates so that 28.6 units span micPx; a 16dp icon
            // at density 2 gives 32 / 28.6, about 1.12px per unit.
            val micS = micPx / 28.6f
            strokePaint.style = Paint.Style.STROKE
            strokePaint.strokeCap = Paint.Cap.ROUND
            strokePaint.strokeJoin = Paint.Join.ROUND
            strokePaint.pathEffect = null
            strokePaint.color = iconTint
            strokePaint.strokeWidth = 2.2f * micS
            canvas.drawRoundRect(RectF(lerpFloat(midX, micS, 7.4f), centerOffset(midY, micPx, micS, 1.3f),
                lerpFloat(midX, micS, 16.6f), centerOffset(midY, micPx, micS, 18.3f)), 4.6f * micS, 4.6f * micS, strokePaint)
            canvas.drawArc(RectF(lerpFloat(midX, micS, 12f) - 8.9f * micS, centerOffset(midY, micPx, micS, 12.6f) - 8.9f * micS,
                lerpFloat(midX, micS, 12f) + 8.9f * micS, centerOffset(midY, micPx, micS, 12.6f) + 8.9f * micS), 0f, 180f, false, strokePaint)
            canvas.drawLine(lerpFloat(midX, micS, 12f), centerOffset(midY, micPx, micS, 21.5f), lerpFloat(midX, micS, 12f), centerOffset(midY, micPx, micS, 27.7f), strokePaint)
            canvas.drawLine(lerpFloat(midX, micS, 7.6f), centerOffset(midY, micPx, micS, 27.7f), lerpFloat(midX, micS, 16.4f), centerOffset(midY, micPx, micS, 27.7f), strokePaint)
            // Cap, join and width go back to plain values so later strokes are not drawn round.
            strokePaint.strokeCap = Paint.Cap.BUTT
            strokePaint.strokeJoin = Paint.Join.MITER
            strokePaint.strokeWidth = 1.8f * density

            // 麦克风关：在图标上画一条斜线（粗底线 + 细中线，圆头）
            if (!rtc) {
                val off = (if (AppSettings.isFlagEnabled()) 7.6f else 6.8f) * density
                strokePaint.style = Paint.Style.STROKE
                strokePaint.pathEffect = null
                strokePaint.strokeCap = Paint.Cap.ROUND
                // The slash is drawn twice: a 3dp stroke in the button or focus colour cuts a gap
                // through the icon, then a 1.5dp line in the dim colour sits inside it.
                strokePaint.strokeWidth = 3.0f * density
                strokePaint.color = if (voiceDockSelected) Ui.goldFill() else if (dayN) 0xFF10151E.toInt() else 0xFFFFFFFF.toInt()
                canvas.drawLine(midX - off, midY + off, midX + off, midY - off, strokePaint)
                strokePaint.strokeWidth = 1.5f * density
                strokePaint.color = Ui.sub()
                canvas.drawLine(midX - off, midY + off, midX + off, midY - off, strokePaint)
                strokePaint.strokeCap = Paint.Cap.BUTT
            }
        }

        // 上箭头按钮（有草稿时高亮）
        val moreDot = moreRect
        val hasDraft = draft.isNotBlank()
        val mCx = moreDot.centerX(); val mCy = moreDot.centerY(); val mi = minOf(moreDot.width(), moreDot.height()) / 2f
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = when {
            moreDockSelected -> Ui.goldFill()
            hasDraft -> if (dayN) 0x24FFFFFF else 0x1A000000
            dayN -> volumeColor()
            else -> 0xE6FFFFFF.toInt()
        }
        canvas.drawCircle(mCx, mCy, mi, fillPaint)
        strokePaint.style = Paint.Style.STROKE
        strokePaint.pathEffect = null
        strokePaint.strokeCap = Paint.Cap.BUTT
        // 外圈：选中时画金色外圈，否则细描边
        val moreRingHi = moreDockSelected
        if (moreRingHi) {
            drawRingButton(canvas, mCx, mCy, mi, 2.5f)
        } else {
            strokePaint.color = if (hasDraft) { if (dayN) 0x8CFFFFFF.toInt() else 0x66000000 } else Ui.line()
            strokePaint.strokeWidth = density
            canvas.drawCircle(mCx, mCy, mi, strokePaint)
        }
        val morePx = (if (AppSettings.isFlagEnabled()) 18f else 16f) * density
        // The arrow is bright when selected or when a draft exists, dim otherwise.
        val iconTint2 = if (moreDockSelected) { if (!dayN) Ui.text() else 0xFFFFFFFF.toInt() } else if (!hasDraft) Ui.sub() else if (!dayN) Ui.text() else 0xFFFFFFFF.toInt()
        // 箭头：一条竖线加两条斜线
        val ck = morePx / 2f
        val ckMidX = mCx; val ckMidY = mCy
        // The shaft runs from half the icon size below centre to 0.92 of it above, and the two
        // heads reach 0.31 of the icon size out and down from the tip. For a 16dp icon: shaft from
        // +8dp to -7.36dp, heads 4.96dp long.
        val armTop = ckMidY - 0.92f * ck
        strokePaint.style = Paint.Style.STROKE
        strokePaint.pathEffect = null
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.strokeJoin = Paint.Join.ROUND
        strokePaint.strokeWidth = 1.8f * density
        strokePaint.color = iconTint2
        canvas.drawLine(ckMidX, ck + ckMidY, ckMidX, armTop, strokePaint)
        val reach = morePx * 0.31f
        canvas.drawLine(ckMidX - reach, armTop + reach, ckMidX, armTop, strokePaint)
        canvas.drawLine(ckMidX + reach, armTop + reach, ckMidX, armTop, strokePaint); strokePaint.strokeCap = Paint.Cap.BUTT

        // 最右侧圆钮，三横线图标；选中时画金色外圈
        val sendCx = sendRect.centerX(); val sendCy = sendRect.centerY(); val sendR = minOf(sendRect.width(), sendRect.height()) / 2f
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = if (sendSelected) Ui.goldFill() else if (dayN) volumeColor() else 0xE6FFFFFF.toInt()
        canvas.drawCircle(sendCx, sendCy, sendR, fillPaint)
        strokePaint.style = Paint.Style.STROKE
        strokePaint.pathEffect = null
        if (sendSelected) {
            drawRingButton(canvas, sendCx, sendCy, sendR, 2.5f)
        } else {
            strokePaint.color = Ui.line()
            strokePaint.strokeWidth = density
            canvas.drawCircle(sendCx, sendCy, sendR, strokePaint)
        }
        val ellPx = (if (AppSettings.isFlagEnabled()) 18f else 16f) * density
        val ellCx = sendCx
        val dotColor = if (sendSelected) { if (dayN) 0xFFFFFFFF.toInt() else Ui.text() } else Ui.sub()
        val armW = ellPx / 2f
        val armL = ellCx - armW; val armR = ellCx + armW
        val armStep = ellPx / 3.2f                              // 三线上下等距
        strokePaint.style = Paint.Style.STROKE
        strokePaint.pathEffect = null
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.strokeWidth = 1.6f * density
        strokePaint.color = dotColor
        // Three lines at centre - step, centre and centre + step; a 16dp icon gives a 5dp step.
        var y = sendCy - armStep
        for (i in 0 until 3) {
            canvas.drawLine(armL, y, armR, y, strokePaint)
            y += armStep
        }
        strokePaint.strokeCap = Paint.Cap.BUTT

        // 触控点击区（略大于视觉）
        val pad = density * 3f
        val padY = density * 4f
        // The order must match itemIndices, because hitTest reports the list index as a slot and
        // clampedItemIndex turns it into an action id; both add the microphone only under the same
        // voice flag.
        bottomItems.add(inputRect)
        bottomItems.add(RectF(moreRect.left - pad, moreRect.top - padY, moreRect.right + pad, moreRect.bottom + padY))
        if (dock) bottomItems.add(RectF(voiceRect.left - pad, voiceRect.top - padY, voiceRect.right + pad, voiceRect.bottom + padY))
        bottomItems.add(RectF(sendRect.left - pad, sendRect.top - padY, sendRect.right + pad, sendRect.bottom + padY))
    }

    override fun onDraw(canvas: Canvas) {
        // 绘制期间打开该开关，结束（含异常）后关闭
        SkinStore.useImageBg = true
        try { SkinStore.refreshTheme(); drawRoom(canvas) }
        finally { SkinStore.useImageBg = false }
    }

    /**
     * Keeps viewWidth, the heights and the gradients in step with the new size; the drawing code
     * reads viewWidth rather than width, and this is where it is set.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        viewWidth = w.toFloat(); viewHeight = h.toFloat(); availableHeight = (viewHeight - Ui.topInset).coerceAtLeast(1f); updateGradients()
    }

    // 草稿在输入框一行放不下时折成多行；放得下或无法排版时返回 null
    fun layoutLines(): List<String>? {
        // Null also covers the cases with nothing to wrap: a blank draft, no width yet, or no room
        // left for text.
        if (draft.isBlank() || viewWidth <= 0f) return null
        val gap = 11.2f * density
        val btnGap = 7.2f * density
        val btnSize = density * 40f
        val dock = FeatureFlags.isEnabled("voice")
        // 可用宽度：去掉两侧边距、各按钮及文字内边距
        val realW = viewWidth - gap - btnSize - btnGap - (if (dock) btnSize + btnGap else 0f) -
            btnSize - btnGap - gap - 36f * density
        // At 360dp with the voice flag this leaves 160dp, the same as the input box width (196dp)
        // less the 36dp padding drawBar uses.
        if (realW <= 0f) return null
        val flag = AppSettings.isFlagEnabled()
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = (if (flag) 13.5f else 12f) * density
        // A cache hit needs the same String instance, the same width and the same large-text flag;
        // isScrolling marks the cache as filled.
        if (isScrolling && cachedText === draft && dragStartY == realW && cachedLargeText == flag) return cachedLines
        // A draft that fits stores null, so drawBar keeps the 40dp box.
        val lines = if (textPaint.measureText(draft) <= realW) null
        else AudioUtils.wrapTextLines(draft, realW, realW, MeasureTextLambda(this, 1))
        cachedText = draft; dragStartY = realW; cachedLargeText = flag; cachedLines = lines; isScrolling = true
        return lines
    }

    /**
     * Toolbar label for index i: slot 1 shows the chosen game's room name, or the pick-a-game
     * label when blank; slot 3 changes for a non-host who can resume or rejoin a round; other
     * indices come from menuLabels, or empty past its end.
     */
    fun labelFor(i: Int): String =
        if (i == 1) { controller.activity.srvRoom?.gameDef?.roomName.orEmpty().ifBlank { "选择游戏" } }
        else if (i == 3 && !controller.activity.srvHost && (controller.activity.roundResumable() || controller.activity.remoteResumeHere())) "进入游戏"
        else menuLabels.getOrElse(i) { "" }

    /**
     * Tap hint for a bottom-bar action id, not a slot; onTapAt clamps the slot to an id before
     * calling it.
     */
    fun hintFor(i: Int): String = when (i) {
        0 -> TextFormat.TextFormatter.formatPair("这是输入框，双击可以打字。", if (draft.isBlank()) "" else TextFormat.TextFormatter.formatPair("现在写着：", draft))
        1 -> "这是发送按钮，双击把输入框里的话发出去。"
        2 -> TextFormat.TextFormatter.formatSentence("这是", micStatusText(), "。", if (controller.isRtcReady()) "双击闭麦。" else "双击开麦。")
        else -> "这是更多，双击打开更多功能。里面有房间成员、音量调节、降噪、回声消除和声音来源。"
    }

    @JvmName("setDraftNow")
    fun setDraft(s: String) {
        draft = s
        mode = 3
        cursor = itemIndices().indexOf(1).coerceAtLeast(0)
        invalidate()
    }

    // ---- from RoomPanel.3.kt ----

    fun performAction() {
        // Runs the double-tap action for the current focus. Toolbar: room settings, game picker,
        // game settings, or start. Seats: sit down, or open the own, guest or arrange dialog.
        // Chat: replay the line's emote voice or read the line. Bottom bar: type, toggle voice,
        // open more, or send. Music: open the BGM screen, or refuse when the flag is off. mode and
        // controller are copied to locals once at the start.
        val mode = this@RoomPanel.mode
        val controller = this@RoomPanel.controller
        if (mode == 0) {
            // Only the room-settings row is gated here. Anyone but the host and admins gets the error and returns
            // before the dispatch below.
            if (actionMode == 0 && !controller.activity.amRoomBoss() && controller.activity.srvRoom?.reservedUids?.contains(AppSettings.getAccountUid()) != true) {
                controller.playMenuSound("GiveError")
                Feedback.playError()
                announce(listOf(TextMessage("房间设置只有房主和管理员能进。你可以打开「更多」看房间成员。")))
                return
            }
            // On the start page, a host whose blocking reason does not contain 还差 hears the reason
            // and stops; a reason with 还差, and every non-host, falls through to the dispatch
            // below.
            if (actionMode == 3) {
                val startBlocked = controller.roomStatus()
                val isReady = startBlocked.first
                if (!isReady) {
                    val message = startBlocked.second
                    val activity = controller.activity
                    if (activity.srvHost && !message.contains("还差")) {
                        controller.playMenuSound("GiveError")
                        Feedback.playError()
                        val room = activity.srvRoom
                        val canFillBots = room != null && room.gameDef.canFillSeats()
                        // When the game definition cannot fill seats, only the blocking reason is
                        // spoken. Otherwise a second line pointing at room settings follows.
                        if (!canFillBots) {
                            announce(listOf(TextMessage(message)))
                            return
                        }
                        announce(listOf(TextMessage(message), TextMessage("可以在「房间设置」里让电脑补满位子。")))
                        return
                    }
                }
            }
            val activity = controller.activity
            when (actionMode) {
                0 -> {
                    activity.openRoomSettings()
                    return
                }
                1 -> {
                    activity.openGamePicker()
                    return
                }
                2 -> {
                    activity.roomGameSettings()
                    return
                }
                3 -> {
                    // Hosts start the game. Non-hosts without the start permission resume a round,
                    // ask the host for the table, or hear how starting works; non-hosts with it
                    // ask the host to start.
                    if (activity.srvHost || !activity.can("start")) {
                        if (!activity.srvHost) {
                            if (activity.roundResumable()) {
                                activity.resumeTable()
                                return
                            }
                            if (activity.remoteResumeHere()) {
                                activity.askHostForTable()
                                return
                            }
                            val speaker = activity.speaker
                            speaker.playSound("position")
                            Feedback.playPosition()
                            val room2 = activity.srvRoom

                            val startHintText =
                                if (room2 != null && room2.playing) {

                                    if (activity.seatIndexOfMe() >= 0) "这一局还在打，等这一局打完就能一起玩。"
                                    else "这一局还在打。你先双击一个空位坐下听着，等这一局打完就能一起玩。"
                                } else "游戏由房主开始。你先双击一个空位坐下，再双指双击屏幕任意位置准备，大家那边立刻就能看到。"
                            activity.speak(startHintText)
                            return
                        }
                        activity.startSrvGame()
                        return
                    }
                    activity.askHostStart()
                    return
                }
                else -> {
                    return
                }
            }
        }
        if (mode == 1) {
            val seatTarget = seatIndex
            // Slots above 8 do nothing; the range check below also filters a negative index.
            if (seatTarget >= 9) {
                return
            }
            val activity = controller.activity
            val room = activity.srvRoom
            if (room != null && seatTarget >= 0 && seatTarget < 9) {
                if (activity.seatIndexOfMe() == seatTarget) {
                    activity.openSeatMine(seatTarget)
                } else {
                    val seat = room.getSeat(seatTarget)
                    // Sitting down needs an unlocked empty seat and a player not seated yet. A
                    // human seat opens the guest dialog; every other case (locked, bot, or the
                    // player already seated elsewhere) opens the arrange dialog.
                    if (!seat.seatLocked && activity.seatIndexOfMe() < 0 && seat.status == PlayerKind.EMPTY) {
                        activity.sitDown(seatTarget)
                    } else if (seat.status == PlayerKind.HUMAN) {
                        activity.openSeatGuest(seatTarget)
                    } else {
                        activity.openSeatArrange(seatTarget)
                    }
                }
            }
        } else if (mode == 2) {
            val levelIndex = chatIndex
            val buffer = controller.activity.srvChat
            val bufferSize = buffer.size
            // getOrNull turns an empty chat, or a cursor past its start, into null.
            val item = buffer.getOrNull((bufferSize - 1) - levelIndex)
            var messages: List<ChatItem>
            if (item == null) {
                controller.playMenuSound("empty")
                Feedback.playError()
                messages = listOf(TextMessage("公屏上还没有消息。"))
            } else {
                val emotePhrase = item.emoteLabel()
                if (!emotePhrase.isBlank()) {
                    controller.playMenuSound("enter")
                    Feedback.playConfirm()
                    val gender = if (item.sex == "f") Gender.FEMALE else Gender.MALE
                    // When the voice clip played, nothing more is said; otherwise the line is read
                    // instead.
                    val spoke = PlayerList.playVoice(emotePhrase, gender)
                    if (spoke) {
                        return
                    }
                    messages = listOf(TextMessage(item.describe() + "。"))
                } else {
                    if (item.isVoice()) {
                        controller.playMenuSound("enter")
                        Feedback.playConfirm()
                        // Voice messages read the description first and then queue the clip itself
                        // through SpeechItem.
                        messages = listOf(TextMessage(item.describe() + "。"), SpeechItem(item.type, item.duration, false))
                    } else {
                        controller.playMenuSound("enter")
                        messages = listOf(TextMessage(item.describe() + "。"))
                    }
                }
            }
            announce(messages)
        } else if (mode != 4) {
            // Bottom bar: typing, realtime voice, "more", or sending the typed draft.
            val itemIndex = clampedItemIndex(cursor)
            if (itemIndex == 0) {
                controller.activity.startRoomTyping()
            } else if (itemIndex == 2) {
                controller.activity.toggleRealtimeVoice()
            } else if (itemIndex == 3) {
                controller.playMenuSound("enter")
                controller.activity.openRoomMore()
            } else {
                // The draft is trimmed, so an all-space draft counts as empty and focus goes back
                // to the input slot.
                val text = draft.trim()
                if (text.isEmpty()) {
                    controller.playMenuSound("empty")
                    Feedback.playError()
                    announce(listOf(
                        TextMessage("还没有输入内容。"),
                        TextMessage("先双击左边的输入框，打一句话，再回来双击发送。")
                    ))
                    cursor = 0
                    invalidate()
                    return
                } else {
                    // sendChat gets the trimmed text; the draft itself is not cleared here.
                    controller.sendChat(text)
                }
            }
        } else {
            val featureOn = FeatureFlags.isEnabled("bgm")
            val activity = controller.activity
            if (featureOn) {
                activity.openBgm()
            } else {
                val speaker = activity.speaker
                speaker.playSound("GiveError")
                Feedback.playError()
                activity.speak("这个房间没开背景音乐。")
            }
        }
    }

    /**
     * Spoken text for toolbar page 0 to 3; any page above 2 is treated as the start button. For
     * page 0, users in reservedUids count as boss along with the room boss.
     */
    fun statusText(page: Int): String {
        val controller = this.controller
        if (page == 0) {
            val room = controller.activity.srvRoom
            val amBoss = controller.activity.amRoomBoss() || room?.reservedUids?.contains(AppSettings.getAccountUid()) == true
            if (room == null) {
                return "还没进房间。${if (amBoss) "双击进入房间设置。" else ""}"
            }
            val people = room.countHumans()
            val total = people + room.countBots()
            val roomTitle = room.roomName
            val code = room.chatHint
            // A blank chatHint falls back to the room id as the code read out.
            val displayCode = code.ifBlank {
                room.roomId
            }
            return "$roomTitle。房间号 $displayCode，在线 $total 人。" + (if (amBoss) "双击进入房间设置。" else "只有房主和管理员能在这里进房间设置。")
        }
        if (page == 1) {
            val game = controller.activity.srvRoom
            val gameName = game?.gameDef?.gameName
            return if (gameName?.isBlank() ?: true) {
                "选择游戏。双击进去挑这一局玩什么。"
            } else {
                "选择游戏，现在是$gameName。双击进去换成别的玩法。"
            }
        }
        if (page == 2) {
            val game = controller.activity.srvRoom?.gameDef?.gameName
            return if (game?.isBlank() ?: true) {
                "游戏设置。还没选玩法，先双击「选择游戏」。"
            } else {
                "游戏设置，现在是$game 的设置。双击打开。"
            }
        }
        // Start page: roomStatus gives (ready, reason). A non-host with start rights hears that
        // the host will be asked, or why it cannot start yet; a non-host without them hears how to
        // sit and get ready; a host hears that it can start, or the reason.
        val status = controller.roomStatus()
        val ready = status.first
        val waiting = status.second
        val activity = controller.activity
        if (!activity.srvHost && controller.canStart() && ready) {
            return "开始游戏。你有开始游戏的权限，准备的人够了 ——双击我就请房主那边开这一局。"
        }
        val prefix: String
        if (!activity.srvHost && controller.canStart()) {
            prefix = "开始游戏。你有开始游戏的权限，但现在还开不了："
        } else {
            if (!activity.srvHost) {
                return "开始游戏。游戏由房主开始；你先双击一个空位坐下，再双指双击（或双指下滑）屏幕任意位置准备，大家那边立刻就能看到。"
            }
            if (ready) {
                return "开始游戏。准备的人够了，双击就开打。"
            }
            prefix = "开始游戏。现在还不能开始："
        }
        return prefix + waiting
    }

    // --- 触屏 --------------------------------------------------------------
    fun onTapAt(x: Float, y: Float) {
        // Reads the item under a tap without moving focus, prefixed with 查看. Bottom-bar slots read
        // their hint, the header reads roomStatus without the admin-only tail, empty space plays
        // the position sound and repeats the current focus, and any other target is ignored.
        val item = hitTest(x, y)
        val controller = this.controller
        var messages: List<ChatItem>

        if (item is PageEvent) {
            controller.playMenuSound("position")
            messages = listOf(TextMessage("查看，" + statusText(item.page)))
        } else {
            if (item == ModeOption.PRIMARY) {
                controller.playMenuSound("position")
                val line = describeBackgroundMusic()
                messages = listOf(TextMessage("查看，$line"))
            } else {
                if (item is KindHolder) {
                    controller.playMenuSound("position")
                    val seatline = describeSeat(item.kind)
                    messages = listOf(TextMessage("查看，$seatline"))
                } else {
                    if (item is LevelTag) {
                        val buf = controller.activity.srvChat
                        val bufSize = buf.size
                        // Same from-newest position as elsewhere; a position beyond the list reads
                        // 这里没有消息.
                        val idx = (bufSize - 1) - item.level
                        val msg = buf.getOrNull(idx)
                        controller.playMenuSound("position")
                        if (msg == null) {
                            messages = listOf(TextMessage("这里没有消息。"))
                        } else {
                            messages = listOf(TextMessage("查看，" + msg.describe()))
                        }
                    } else {
                        if (item is ValueHolder) {
                            controller.playMenuSound("position")
                            val itemIdx = clampedItemIndex(item.value)
                            val hint = hintFor(itemIdx)
                            messages = listOf(TextMessage(hint))
                        } else {
                            if (item == ModeOption.SECONDARY) {
                                controller.playMenuSound("position")
                                val line = roomStatus(false)
                                messages = listOf(TextMessage("查看，$line"))
                            } else {
                                if (item == ModeOption.FALLBACK) {
                                    controller.playMenuSound("position")
                                    announceFocus(false)
                                }
                                return
                            }
                        }
                    }
                }
            }
        }
        announce(messages)
    }

    // --- 无障碍 ------------------------------------------------------------
    fun anchorPoint(): FloatArray? {
        // Centre of the focused item's rect in drawing coordinates, or null when the rect was not
        // recorded in the last frame. Mode 1 uses chatRects, which hold the seats; mode 2 converts
        // chatIndex into the oldest-first chatHitRects, so a line scrolled out of view gives null;
        // mode 4 uses the music strip.
        val rects = when (mode) {
            0 -> barRects
            1 -> chatRects
            2 -> chatHitRects
            else -> bottomItems
        }
        val rect = when (mode) {
            0 -> rects.getOrNull(actionMode)
            1 -> rects.getOrNull(seatIndex)
            2 -> rects.getOrNull(rects.size - 1 - chatIndex)
            4 -> bounds
            else -> rects.getOrNull(cursor)
        }
        return if (rect == null) {
            null
        } else {
            floatArrayOf(rect.centerX(), rect.centerY())
        }
    }

    // ---- from RoomPanel.4.kt ----

    val buttonRects = ArrayList<RectF>()

    /**
     * Vertical background gradient built by updateGradients; null until the view has a height, and
     * the base fill then draws with no shader.
     */
    var gradient: LinearGradient? = null

    /**
     * Bottom of the content above the bar, before the keyboard inset; drawSeatGrid keeps the seats
     * 84dp above it.
     */
    var chatBottom = 0f

    /**
     * Set during a frame by anything still animating; drawRoom clears it at the start and, if set
     * at the end, posts the next animation frame.
     */
    var needsRedraw = false

    var touchActive = false

    var lastDrawTime = 0L

    var lastTouchTime = 0L

    val createdAt = SystemClock.uptimeMillis()

    var scrollOffset = 0f

    var dirty = true

    /**
     * Seat avatar height of the last frame; the press highlight draws a circle of this size when
     * isDragging.
     */
    var cardHeight = 0f

    /**
     * Ids whose seat is shown offline (dimmed, with 离线); activeIds below are those whose
     * microphone shows as on.
     */
    var dimIds: Set<String> = emptySet()

    var activeIds: Set<String> = emptySet()

    /**
     * Draws nine seats in a 3×3 grid starting near cardY and returns the grid's bottom, which
     * drawRoom uses as the chat's floor. Rects for all nine slots are recorded even when a row is
     * skipped for reaching within 84dp of chatBottom, so seat indices stay equal to slots. At
     * 360dp: cards 85.33dp wide, avatar 72dp (76 with large text), cells 116dp tall, grid 368dp.
     */
    fun drawSeatGrid(canvas: Canvas, room: GameRoom?, cardY: Float): Float {
        chatRects.clear()
        val inset = 16f * density
        val columnGap = 36f * density
        val columns = 3
        val cardW = (viewWidth - inset * 2 - columnGap * (columns - 1)) / columns
        val targetCardH = if (AppSettings.isFlagEnabled()) 76f else 72f
        cardHeight = min(targetCardH * density, cardW)
        val cardH = cardHeight
        val extraH = 44f * density
        val itemH = cardH + extraH
        val gap = 10f * density
        val fixedTop = cardY + 12f * density
        val fixedBottom = chatBottom - 84f * density
        val preferredStart = max(19f * density + viewHeight * 0.16f, fixedTop)
        // The top prefers 16% of the height plus 19dp, kept between just below the music strip and
        // the highest point that still fits three rows above fixedBottom; when those conflict,
        // fixedTop wins.
        val top = preferredStart.coerceIn(fixedTop, max(fixedTop, fixedBottom - (itemH * 3 + gap * 2)))
        val maxVisibleSlot = fixedBottom

        for (slot in 0 until 9) {
            val col = slot % columns
            val row = slot / columns
            // Each row is centred on its own width; with nine slots every row has three.
            val itemsInRow = min(columns, 9 - row * columns)
            val rowLeft = (viewWidth - (cardW * itemsInRow + columnGap * (itemsInRow - 1))) / 2f
            val l = rowLeft + col * (cardW + columnGap)
            val t = top + row * (itemH + gap)
            val rect = RectF(l, t, l + cardW, t + itemH)
            chatRects.add(rect)
            // A cell reaching below fixedBottom keeps its rect but is not painted.
            if (rect.bottom > maxVisibleSlot) continue
            val seat = room?.seatAt(slot)
            val seated = seat != null && seat.status != SeatState.EMPTY
            val isHost = seat != null && room?.isHost(seat) == true
            val isBot = seat?.status == SeatState.BOT
            val isMe = room != null && GameRoom.isLocalPlayer(seat)
            val seatFocused = mode == 1 && seatIndex == slot && !AppSettings.isFocusHidden()
            val speaking = seated && seat != null && seat.pid in highlightIds
            val lost = seated && seat != null && seat.pid in dimIds
            val activeMic = seated && seat != null && seat.pid in activeIds
            val cx = rect.centerX()
            val cardCy = rect.top + cardH / 2f
            val radius = cardH / 2f
            val isDark = Ui.dark()

            if (seated) {
                if (speaking && !lost) {
                    hasHighlight = true
                    // Same 1.6 s pulse as the microphone, with three rings 3.2dp apart starting
                    // 2.5dp outside the avatar and alpha 154, 112 and 70 scaled between half and
                    // full.
                    val time = (SystemClock.uptimeMillis() % 1600L) / 1600f
                    val pulse = 0.5f - cos(time * 2f * 3.1415927f) * 0.5f
                    strokePaint.style = Paint.Style.STROKE
                    strokePaint.pathEffect = null
                    strokePaint.strokeCap = Paint.Cap.BUTT
                    for (layer in 0 until 3) {
                        strokePaint.strokeWidth = (2.2f - layer * 0.5f) * density
                        strokePaint.color = withAlpha(Ui.green(), ((154 - layer * 42) * (pulse * 0.5f + 0.5f)).toInt())
                        canvas.drawCircle(cx, cardCy, 1.6f * density * pulse + (3.2f * density * layer + (2.5f * density + radius)), strokePaint)
                    }
                }
                // Gradient end colours by role (host, bot, human) and skin, written as negative
                // ints because their alpha byte has the top bit set.
                val bgColorLight = if (isHost) (if (isDark) -0x2765AB else -0x1F5194)
                    else if (isBot) (if (isDark) -0xA17060 else -0x805648)
                    else (if (isDark) -0xA19418 else -0x837810)
                val bgColorDark = if (isHost) (if (isDark) -0x83AFD8 else -0x5A8BD1)
                    else if (isBot) (if (isDark) -0xD5B5AA else -0xC2988B)
                    else (if (isDark) -0xD1CE90 else -0xB5AD48)
                fillPaint.alpha = 255
                if (isHost) {
                    fillPaint.style = Paint.Style.FILL
                    val glowRadius = radius * 1.62f
                    // Shader cache key: 31-based hash over the shader parameters
                    val glowParts = intArrayOf(1, cx.toInt(), cardCy.toInt(), glowRadius.toInt(), if (isDark) 1 else 0)
                    // The leading part (1 here, 2 for the background) keeps glow keys apart from
                    // background keys with the same geometry.
                    var glowKey = 1125899906842597L
                    for (part in glowParts) glowKey = glowKey * 31 + part
                    // The shader is cleared straight after each draw because later fills expect a
                    // plain colour.
                    fillPaint.shader = cachedShader(glowKey, GlowGradientProvider(cx, cardCy, radius, isDark))
                    canvas.drawCircle(cx, cardCy, glowRadius, fillPaint)
                    fillPaint.shader = null
                }
                fillPaint.style = Paint.Style.FILL
                fillPaint.alpha = 255
                val bgParts = intArrayOf(2, cx.toInt(), cardCy.toInt(), radius.toInt(), bgColorLight, bgColorDark)
                var bgKey = 1125899906842597L
                for (part in bgParts) bgKey = bgKey * 31 + part
                fillPaint.shader = cachedShader(bgKey, GradientShaderFactory(cx, radius, cardCy, bgColorLight, bgColorDark))
                canvas.drawCircle(cx, cardCy, radius, fillPaint)
                fillPaint.shader = null
                var avatarBitmap: Bitmap? = null
                if (seat != null) {
                    // The local player's avatar is cached under me and other humans under their
                    // user id; bots and humans without a user id get no bitmap and show their
                    // nickname's first character.
                    avatarBitmap = if (isMe) AvatarCache.loadBitmap("me", ImageCallback(this, 3))
                    else if (!isBot && seat.userId.isNotBlank()) AvatarCache.loadBitmap(AvatarCache.toCacheKey(seat.userId), ImageCallback(this, 4))
                    else null
                }

                if (avatarBitmap != null) AvatarCache.drawCircleAvatar(canvas, cx, cardCy, radius * 2f, avatarBitmap)

                if (isHost) {
                    strokePaint.style = Paint.Style.STROKE
                    strokePaint.pathEffect = null
                    strokePaint.strokeWidth = 2f * density
                    strokePaint.color = Ui.gold()
                    canvas.drawCircle(cx, cardCy, radius + 1.5f * density, strokePaint)
                }
                if (avatarBitmap == null) {
                    textPaint.textAlign = Paint.Align.CENTER
                    textPaint.typeface = Typeface.DEFAULT_BOLD
                    textPaint.color = Color.WHITE
                    textPaint.textSize = radius * 0.66f
                    // A blank or missing nickname shows ?.
                    canvas.drawText((seat?.nickname?.ifBlank { "?" } ?: "?").take(1), cx, cardCy + radius * 0.24f, textPaint)
                }
                // Offline seats are covered with a dark disc and labelled 离线.
                if (lost) {
                    fillPaint.style = Paint.Style.FILL
                    fillPaint.shader = null
                    fillPaint.color = if (isDark) -0x37AFAFB0 else -0x37666667
                    canvas.drawCircle(cx, cardCy, radius, fillPaint)
                    textPaint.textAlign = Paint.Align.CENTER
                    textPaint.typeface = Typeface.DEFAULT_BOLD
                    textPaint.color = Color.WHITE
                    textPaint.textSize = radius * (if (AppSettings.isFlagEnabled()) 0.52f else 0.58f)
                    canvas.drawText("离线", cx, cardCy + radius * 0.21f, textPaint)
                }
            } else {
                strokePaint.style = Paint.Style.STROKE
                // Empty seats get a dashed ring, then a padlock (arc plus body) when locked or a
                // plus sign when open.
                strokePaint.pathEffect = dashRing
                strokePaint.strokeWidth = 1f * density
                strokePaint.color = if (seat?.seatLocked == true) (if (isDark) 0x3AFFFFFF else Ui.line()) else (if (isDark) 0x47FFFFFF else Ui.line())
                canvas.drawCircle(cx, cardCy, radius - 0.5f*density, strokePaint)
                strokePaint.pathEffect = null
                strokePaint.strokeWidth = 2f * density
                strokePaint.strokeCap = Paint.Cap.ROUND
                strokePaint.color = if (isDark) 0x66FFFFFF else Ui.faint()
                if (seat?.seatLocked == true) {
                    val iconCy = cardCy - radius * 0.02f
                    val capR = radius * 0.56f / 2f
                    canvas.drawArc(RectF(cx - capR, iconCy - capR, cx + capR, iconCy + capR), 180f, 180f, false, strokePaint)
                    canvas.drawRoundRect(RectF(cx - capR, iconCy, cx + capR, cardCy + radius * 0.4f), radius * 0.1f, radius * 0.1f, strokePaint)
                } else {
                    val iconR = radius * 0.32f
                    canvas.drawLine(cx - iconR, cardCy, cx + iconR, cardCy, strokePaint)
                    canvas.drawLine(cx, cardCy - iconR, cx, cardCy + iconR, strokePaint)
                }
                strokePaint.strokeCap = Paint.Cap.BUTT
            }
            // The focus ring sits 5dp outside the avatar and is drawn only when the focus is not
            // hidden.
            if (seatFocused) drawRingButton(canvas, cx, cardCy, radius + 5f*density, 2f)

            val labelY = rect.top + cardH + 22f * density
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.textSize = (if (AppSettings.isFlagEnabled()) 14.5f else 12.5f) * density
            textPaint.color = if (seat == null || lost) getHintColor() else if (seated) Ui.text() else getTextColor()
            val nick = if (seat == null || !seated) "${slot + 1} 号位" else seat.nickname.ifBlank { "玩家" }
            // The name runs as a marquee only while accessibility is not muted, otherwise it is
            // clipped; a true result asks for another frame.
            if (drawScrollingText(canvas, nick, rect.left + 2f * density, rect.right - 2f * density, labelY, Paint.Align.CENTER, true, !AppHelpersKt.accessibilityMuted)) {
                needsRedraw = true
            }

            textPaint.textSize = (if (AppSettings.isFlagEnabled()) 11f else 9.5f) * density
            // Bold for the host, the local player and seats where canRejoin holds; plain for
            // everyone else.
            textPaint.typeface = if (!isHost && !isMe && (room == null || seat == null || !seated || !room.canRejoin(seat))) Typeface.DEFAULT else Typeface.DEFAULT_BOLD
            textPaint.color = if (seat == null) getHintColor()
                else if (isHost || (room != null && seated && room.canRejoin(seat))) Ui.gold()
                else if ((isMe && seat.ready) || (!isMe && !isBot && seated && seat.ready)) Ui.green()
                else getTextColor()
            val isAdmin = room != null && seat != null && seated && room.canRejoin(seat)
            // Role text in priority order: no room, no seat at this slot, locked, open, host,
            // admin, bot, self; other seated players get none.
            val roleLabel = if (room == null) "" else if (seat == null) "本玩法用不到" else if (!seated && seat.seatLocked) "已锁定" else if (!seated) "双击安排" else if (isHost) (if (isMe) "你 · 房主" else "房主") else if (isAdmin) (if (isMe) "你 · 管理员" else "管理员") else if (isBot) "电脑" else if (isMe) "你" else ""
            val badges = ArrayList<String>(3)
            if (roleLabel.isNotEmpty()) badges.add(roleLabel)
            // Only human seats carry a ready badge; speaking wins over microphone-on, and neither
            // shows when the seat is offline.
            if (seat != null && seated && seat.status == SeatState.HUMAN) badges.add(if (seat.ready) "已准备" else "未准备")
            if (speaking && !lost) badges.add("在说话") else if (activeMic && !lost) badges.add("麦开")
            if (lost) badges.add("离线")
            val subtitle = badges.joinToString(" · ")
            if (subtitle.isNotEmpty()) {
                textPaint.color = if (lost) Ui.faint() else if (speaking) Ui.green() else textPaint.color
                // Badges are joined with a dot and ellipsized to the cell width less 4dp.
                canvas.drawText(ErrorText.ellipsize(subtitle, textPaint, rect.width() - 4f * density), cx, labelY + 15f * density, textPaint)
            }
        }
        return top + itemH * 3 + gap * 2
    }

    /**
     * Draws a rounded track in the given row, inset 2dp top and bottom and kept 2dp from the left
     * and 4dp from the right edge; nothing is drawn when the result is under 6dp tall or 12dp
     * wide.
     */
    fun drawTrack(canvas: Canvas, focused: Boolean, left: Float, top: Float, height: Float, right: Float) {
        val trackTop = top + 2f * density
        val trackBottom = top + height - 2f * density
        if (trackBottom - trackTop < 6f * density) return
        val cleanLeft = left.coerceAtLeast(2f * density)
        val cleanRight = right.coerceAtMost(viewWidth - 4f * density)
        if (cleanRight - cleanLeft < 12f * density) return
        val rect = RectF(cleanLeft, trackTop, cleanRight, trackBottom)
        val radius = (trackBottom - trackTop) / 2f
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = if (focused) 0x40000000 else -0x26000001
        canvas.drawRoundRect(rect, radius, radius, fillPaint)
        strokePaint.style = Paint.Style.STROKE
        strokePaint.pathEffect = null
        strokePaint.strokeWidth = 1f * density
        strokePaint.color = if (focused) 0x1FFFFFFF else 0x1A000000
        canvas.drawRoundRect(rect, radius, radius, strokePaint)
    }

    /**
     * Left/right movement. From the chat, right goes to the input box and left to the last seat.
     * In the bottom bar it steps slot by slot; left off the first slot enters the chat at the
     * newest line, right off the last speaks an edge notice and returns false. Elsewhere it defers
     * to a horizontal moveFocus. Example without the voice flag: from cursor 2 (more), left gives
     * cursor 1 (send).
     */
    fun moveSelection(direction: Int, sound: Boolean): Boolean {
        if (mode == 2) {
            if (direction > 0) {
                mode = 3
                cursor = 0
            } else {
                if (chatRects.isEmpty()) return false
                mode = 1
                // chatRects holds the seats, so once drawn this is index 8; before the first frame
                // the list is empty and the move fails.
                seatIndex = chatRects.size - 1
            }
            onFocusChanged(sound)
            return true
        }
        if (mode != 3) return moveFocus(direction > 0, true, sound)
        val forward = direction > 0
        val items = itemIndices()
        // cursor is a slot, so it is turned into an action id and back into its slot; an
        // out-of-range cursor lands on the last slot.
        val current = items.indexOf(clampedItemIndex(cursor))
        if (current < 0) return moveFocus(forward, true, sound)
        val target = current + if (forward) 1 else -1
        if (target in items.indices) cursor = target
        else {
            if (forward) {
                showNotice("这是最后一个了，再往右没有按钮了。")
                return false
            }
            mode = 2
            chatIndex = 0
        }
        onFocusChanged(sound)
        return true
    }

    // ---- from RoomView.kt ----

    var contentHeight = 0f

    /**
     * Set when focus enters the chat from another area; announceFocus then prefixes 公屏列表 once and
     * clears it.
     */
    var announcePending = false

    // 公屏焦点：倒数第几条（0 是最新一条）

    var chatCursor: Int get() = chatIndex; set(v) { chatIndex = v }

    /**
     * These aliases share storage with the focus fields: writing one writes the other.
     */
    var inputCursor: Int get() = cursor; set(v) { cursor = v }

    var seatCursor: Int get() = seatIndex; set(v) { seatIndex = v }

    var lobbySpeechAnchor = System.currentTimeMillis()

    /**
     * Set by focusByLabel when the chat is entered by label from another area.
     */
    var chatJustOpened = false

    var toolbarCursor: Int get() = actionMode; set(v) { actionMode = v }

    /**
     * Number of focusRects in use; addFocusRect stops at 32.
     */
    var rectCount = 0

    // 0 工具栏，1 座位，2 公屏，3 输入，4 背景音乐

    val textScale = resources.configuration.fontScale

    val lastTouch = FloatArray(2)

    val focusRects = Array(32) { RectF() }

    /**
     * The music strip's hit area, copied in by drawRoom; hitTest maps a point inside it to
     * ModeOption.PRIMARY.
     */
    val chatRect = RectF()

    /**
     * Spoken description of seat i: number, who sits there and their state, then a hint chosen by
     * seat kind, whether it is locked, and whether the player is unseated (myIdx < 0) or sits on
     * this seat. Without a room it only says the room is empty.
     */
    fun describeSeat(i: Int): String {
        val controller = this.controller
        val room = controller.activity.srvRoom ?: return "${i + 1} 号位，房间里没人。"
        val seat = room.getSeat(i)
        val myIdx = controller.activity.srvRoom?.indexOfLocalSeat() ?: -1
        val kind = seat.kind
        val hint = when {
            kind == PlayerKind.HUMAN && myIdx == i -> "双击打开自己的窗口，可以准备，也可以站起来。"
            kind == PlayerKind.HUMAN && myIdx < 0 -> "双击可以邀请人来坐。"
            kind == PlayerKind.HUMAN -> "双击可以请他出去，或者邀请别人来坐。"
            kind == PlayerKind.EMPTY && seat.locked -> "双击可以打开安排窗口。这个位子锁着，只有房主和管理员能安排人过来。"
            kind == PlayerKind.EMPTY && myIdx < 0 -> "双击就坐这个位子。"
            kind == PlayerKind.EMPTY -> "双击可以坐到这里，也可以邀请人来坐。"
            myIdx < 0 -> "双击可以坐到这里，也可以把电脑请走。"
            else -> "双击可以坐到这里，或者把电脑撤走。"
        }
        return when (kind) {
            PlayerKind.EMPTY -> {
                val lockPart = if (seat.locked) "空着，已锁定。" else "空着。"
                "${i + 1} 号位，$lockPart$hint"
            }

            PlayerKind.HUMAN -> {
                val isSelf = GameRoom.isLocalPlayer(seat)
                val roleLabel = when {
                    room.isHost(seat) -> "房主"
                    room.canRejoin(seat) -> "管理员"
                    else -> "玩家"
                }
                val readyText = when {
                    seat.ready -> "，已经准备好了"
                    isSelf -> "，还没准备，双指双击或者双指下滑屏幕任意位置就能准备"
                    else -> "，还没准备"
                }
                val activity = controller.activity
                val offlineText = if (activity.rtc.offlinePeerIds().contains(seat.peerId)) "，离线了" else ""
                // The microphone counts as on when a peer with this seat's peerId has micOn set.
                val micText = if (activity.rtc.peers.asSequence()
                        .filter { it.micOn }
                        .map { it.peerId }
                        .toSet()
                        .contains(seat.peerId)
                ) "，开着麦" else "，没开麦"
                // 离线时只报离线，不报开麦状态
                val statusText = if (offlineText.isEmpty()) micText else offlineText
                val selfTag = if (isSelf) "（就是你）" else ""
                "${i + 1} 号位，$roleLabel ${seat.name}$selfTag$readyText$statusText。$hint"
            }

            PlayerKind.BOT -> "${i + 1} 号位，电脑 ${seat.name}。$hint"
        }
    }

    /**
     * Appends to the fixed pool of 32 rects, reusing their objects; once the pool is full further
     * rects are dropped.
     */
    fun addFocusRect(left: Float, top: Float, right: Float, bottom: Float) {
        val count = rectCount
        val rects = focusRects
        if (count >= rects.size) return
        rectCount = count + 1
        rects[count].set(left, top, right, bottom)
    }

    /**
     * Music status in four cases: nothing to play (no music, or an empty list with no pending
     * name), a list with nothing chosen, paused, and playing with its position. A pending
     * backgroundSongName counts as playing. Example: 125 s into a 240 s track reads 放到 2 分 5 秒，这一首
     * 4 分 0 秒; an unknown duration leaves the position out.
     */
    fun describeBackgroundMusic(): String {
        val room = controller.activity.srvRoom
        val bgm = room?.bgm
        val pending = backgroundSongName
        val cur = bgm?.currentTrack()
        val song = pending ?: cur?.title
        if (bgm == null || (bgm.playlist.isEmpty() && pending == null)) {
            return "背景音乐。歌单是空的。双击进去加歌。"
        }
        if (song == null || song.isBlank()) {
            return "背景音乐。歌单里有 ${bgm.playlist.size} 首，现在没在放。双击进去挑一首。"
        }
        if (!bgm.isPlaying && pending == null) {
            return "背景音乐，停在《$song》。双击进去接着放。"
        }
        val durSec = cur?.durationSec ?: 0
        // The position comes in ms and is floored to whole seconds, never below 0.
        val posSec = (bgm.currentPosition(-1L) / 1000).coerceAtLeast(0)
        val posText = if (durSec > 0) {
            val m = posSec / 60; val s = posSec % 60
            val dm = durSec / 60; val ds = durSec % 60
            "，放到 $m 分 $s 秒，这一首 $dm 分 $ds 秒"
        } else ""
        return "背景音乐，正在放《$song》$posText。双击进去换歌、调音量。"
    }

    val roomName: String get() = controller.activity.srvRoom?.name ?: "还没进房间"

    /**
     * Maps a point in drawing coordinates to a target, and the order settles overlaps: header,
     * toolbar, music strip, bottom bar, then seats and chat. boundsRect and barRects[0] are both
     * the header rect, so a tap there yields SECONDARY, not toolbar page 0. Seats and chat swap
     * order when the keyboard is up and the chat area starts above the seat grid's bottom, so the
     * overlapping chat wins. No match gives FALLBACK.
     */
    fun hitTest(x: Float, y: Float): HitTarget {
        if (boundsRect.contains(x, y)) return ModeOption.SECONDARY
        barRects.forEachIndexed { i, r -> if (r.contains(x, y)) return PageEvent(i) }
        if (chatRect.contains(x, y)) return ModeOption.PRIMARY
        bottomItems.forEachIndexed { i, r -> if (r.contains(x, y)) return ValueHolder(i) }

        // 输入法弹起且盖住内容时，先判断这一块
        val usingImeInset = Ui.imeInset > 0.0f && bounds3.top < contentHeight
        if (usingImeInset) {
            hitChatItem(x, y)?.let { return it }
        }
        chatRects.forEachIndexed { i, r -> if (r.contains(x, y)) return KindHolder(i) }

        if (!usingImeInset) {
            hitChatItem(x, y)?.let { return it }
        }
        return ModeOption.FALLBACK
    }

    /**
     * Keeps chat focus on the same message object when lines are added, by recomputing its
     * from-newest position; focus on the newest line is left alone so it follows new messages.
     * Example: focus 2 on index 7 of 10; after two new lines the message is 4 from the end, so the
     * cursor becomes 4.
     */
    fun refocusChat(message: RoomChatLine?) {
        if (message == null || mode != 2) return
        if (chatCursor == 0) return
        val list = controller.activity.srvChat
        val index = list.indexOfFirst { it === message }
        if (index < 0) return
        val fromEnd = list.size - 1 - index
        val previous = chatCursor
        if (fromEnd == previous) return
        DebugLog.log(
            "房间 | 公屏焦点重锚 → 倒数第 ${fromEnd + 1} 条（原来是第 ${previous + 1} 条）「${message.text.take(20)}」"
        )
        chatCursor = fromEnd
        relayout()
        invalidate()
    }

    /**
     * Circle counterpart of drawRoundBorder: a (width + 2)dp contrast ring under a width-dp ring
     * in the panel colour.
     */
    fun drawRingButton(canvas: Canvas, cx: Float, cy: Float, radius: Float, width: Float) {
        val paint = strokePaint
        paint.style = Paint.Style.STROKE
        paint.pathEffect = null
        val d = density
        paint.strokeWidth = (2.0f + width) * d
        paint.color = if (ThemeConfig.isDark()) 0xB3FFFFFF.toInt() else 0x8C000000.toInt()
        canvas.drawCircle(cx, cy, radius, paint)
        paint.strokeWidth = width * d
        paint.color = if (ThemeConfig.isDark()) 0xFF12161C.toInt() else 0xFFFFFFFF.toInt()
        canvas.drawCircle(cx, cy, radius, paint)
    }

    /**
     * Up/down. In the chat a positive step moves toward newer lines, since the cursor counts from
     * the newest: cursor 3 with step 1 gives 2. At either end, or with no messages, it speaks an
     * edge line and returns false; when quiet it returns false silently. Elsewhere it is a
     * vertical moveFocus.
     */
    fun moveCursor(step: Int, quiet: Boolean): Boolean {
        if (mode == 2) {
            val list = controller.activity.srvChat
            val message: String
            if (list.isEmpty()) {
                if (quiet) return false
                message = "公屏上还没有消息。"
            } else {
                val next = chatCursor - step
                if (next >= 0 && next < list.size) {
                    chatCursor = next
                    announceChatFocus(quiet)
                    return true
                }
                if (quiet) return false
                message = if (step < 0) "公屏到头了，这是最早的一条。" else "已经是最新一条了。"
            }
            announce(message)
            return false
        }
        return moveFocus(step > 0, false, quiet)
    }

    /** A left/right swipe no reader step took: steps through the public chat (right = newer), bringing the focus there first. */
    fun scrollChatBy(step: Int, quiet: Boolean): Boolean {
        // The first swipe only brings focus into the chat, with indices clamped, and counts as
        // handled; later swipes step the cursor.
        if (mode != 2) {
            mode = 2
            clampIndices()
            onFocusChanged(quiet)
            return true
        }
        return moveCursor(step, quiet)
    }

    /**
     * Moves focus to the item a spoken label names and returns the new mode, or -1 when nothing
     * matched. Checks run in order: music names, exact toolbar labels, N号位 for seats 1 to 9, then
     * substring tests for input, microphone (which fails without the voice flag), more, send,
     * chat, seats, and finally any button or toolbar word, landing on toolbar slot 0. Example: 3号位
     * gives seat index 2 and returns 1.
     */
    fun focusByLabel(name: String): Int {
        val label = name.trim()
        when (label) {
            "背景音乐按钮", "歌名", "音乐", "背景音乐" -> {
                mode = 4
                relayout()
                invalidate()
                return 4
            }
        }
        val index = menuLabels.indexOf(label)
        if (index >= 0) {
            mode = 0
            toolbarCursor = index
            relayout()
            invalidate()
            return 0
        }
        // One or two digits, optional spaces, then 号位; 0号位 and 10号位 are out of range and fall
        // through to the later checks.
        val result = Regex("^(\\d{1,2})\\s*号位$").find(label)
        if (result != null) {
            val seat = (result.groupValues[1].toIntOrNull() ?: 0) - 1
            if (seat >= 0 && seat < 9) {
                mode = 1
                seatCursor = seat
                relayout()
                invalidate()
                return 1
            }
        }
        // Substring tests mean the first match wins, so a label holding both 输入 and 发送 goes to the
        // input box.
        if (label.contains("输入")) {
            mode = 3
            inputCursor = 0
            relayout()
            invalidate()
            return 3
        }
        if (label.contains("麦克风") || label.contains("实时语音") || label.contains("对讲")) {
            if (!FeatureFlags.isEnabled("voice")) return -1
            mode = 3
            // Bottom-bar slots are found by action id because the microphone slot exists only with
            // the voice flag.
            inputCursor = inputActionIds().indexOf(2).coerceAtLeast(0)
            relayout()
            invalidate()
            return 3
        }
        if (label.contains("更多")) {
            mode = 3
            inputCursor = inputActionIds().size - 1
            relayout()
            invalidate()
            return 3
        }
        if (label == "发送" || label.contains("发送按钮")) {
            mode = 3
            inputCursor = inputActionIds().indexOf(1).coerceAtLeast(0)
            relayout()
            invalidate()
            return 3
        }
        if (label.contains("公屏")) {
            if (mode != 2) chatJustOpened = true
            mode = 2
            chatCursor = 0
            relayout()
            invalidate()
            return 2
        }
        if (label.contains("座位")) {
            mode = 1
            seatCursor = 0
            relayout()
            invalidate()
            return 1
        }
        if (!label.contains("按钮") && !label.contains("工具栏")) return -1
        mode = 0
        toolbarCursor = 0
        relayout()
        invalidate()
        return 0
    }

    /**
     * Builds an event as if it came from the virtual Button virtualId and hands it to the parent
     * to send. A failing setSource is logged and the event still goes out; without a parent
     * nothing is sent.
     */
    fun sendVirtualEvent(virtualId: Int, eventType: Int) {
        val event = AccessibilityEvent.obtain(eventType)
        event.packageName = context.packageName
        event.className = "android.widget.Button"
        event.contentDescription = textForIndex(virtualId) ?: ""
        event.isEnabled = true
        try {
            event.setSource(this, virtualId)
        } catch (e: Throwable) {
            Logger.error("房间 | 无障碍事件 setSource 失败：$e")
        }
        parent?.requestSendAccessibilityEvent(this, event)
    }

    // ---- from RoomView.2.kt ----

    val textBounds = Rect()

    val lazyResource: Lazy<Any?> = lazy { null }

    /** This view (the drawing code reaches the state through it). */
    val panel: RoomPanel get() = this

    val stateMap = HashMap<Any?, Any?>()

    /**
     * Header rect of the last frame.
     */
    var roomRect: RectF? = null

    val musicRect = RectF()

    /**
     * Music strip grown by the toolbar gap above and below, used as its tap target.
     */
    val musicHitRect = RectF()

    /** Heights (0.18–1) of the three BGM level bars. */
    val barLevels = floatArrayOf(0.4f, 0.7f, 0.5f)

    /**
     * Up to eight areas to redraw next frame; addRect fills them and drawRoom resets the count
     * each frame.
     */
    val dirtyRects = Array(8) { RectF() }

    val barInterval = 120L

    /**
     * Blurred backdrop for the chat while the keyboard is up; drawRoom drops it once the keyboard
     * hides.
     */
    var frostSnapshot: Bitmap? = null

    var focusKey: String? = null

    /**
     * chatBottom less the keyboard inset; the bottom bar is drawn from here.
     */
    var contentBottom = 0f

    var animStart = 0L

    /**
     * Uptime at which the level bars next pick new targets.
     */
    var nextBarTick = 0L

    /**
     * State of the level bars' linear congruential generator.
     */
    var randomSeed = 0L

    var selectedSeat: Int get() = seatIndex; set(v) { seatIndex = v }

    /**
     * The press highlight is drawn only while this equals contentBottom.
     */
    var pressY = -1f

    /**
     * Rect of the last pressed target; drawRoom fades its highlight and clears it once it is older
     * than animDuration.
     */
    var hitRect: RectF? = null

    var hasBgImage = false

    var isDragging = false

    /**
     * Music-strip focus state last logged by drawRoom; only a change is logged.
     */
    var gameRunning = false

    var bgOffsetY = 0

    var dirtyCount = 0

    /** Records an animating area to redraw on the next frame (at most dirtyRects.size areas). */
    fun addRect(left: Float, top: Float, right: Float, bottom: Float) {
        needsRedraw = true
        // An area past the eighth is not recorded, and when any area is recorded drawRoom
        // invalidates only the recorded ones.
        if (dirtyCount < dirtyRects.size) dirtyRects[dirtyCount++].set(left, top, right, bottom)
    }

    /**
     * Per-frame copies of RTC state (active speakers, active participants, listener peers),
     * refreshed at the start of drawRoom.
     */
    var highlightPids: Set<*>? = null

    var dimPids: Set<*>? = null

    var flagPids: Set<*>? = null

    /**
     * Paints one frame in a fixed order and records on the way every rect the input code reads.
     * Content goes into a canvas translated down by Ui.topInset. Vertical budget: chatBottom sits
     * 62.4dp above the available height (16dp more when the draft wraps), contentBottom is that
     * less the keyboard, the seats go below the music strip and the chat fills what is left. At
     * the end it schedules the next frame for any animation.
     */
    fun drawRoom(canvas: Canvas) {
        val activity = controller.activity
        val server = activity.srvRoom
        val messages = activity.srvChat
        val insets = Ui

        // The keyboard is up: a quarter-size snapshot of the room screen is blurred off the main
        // thread (BackdropPost 0) and comes back as the chat's frosted backdrop, with the size it
        // covers in scrollOffset x bgOffsetY.
        if (insets.imeInset > 0f && !imageRequested && frostSnapshot == null && viewWidth >= 12f && viewHeight >= 12f) {
            // The flag is set before the nested drawRoom into the snapshot, so that call does not
            // request another.
            imageRequested = true
            // Quarter resolution: a 1080×2400 view gives a 270×600 bitmap, drawn with the canvas
            // scaled by 0.25.
            val shot = Bitmap.createBitmap((viewWidth / 4).toInt(), (viewHeight / 4).toInt(), Bitmap.Config.ARGB_8888)
            drawRoom(Canvas(shot).apply { scale(0.25f, 0.25f) })
            // The blur runs on its own thread; BackdropPost gets the full view size along with the
            // bitmap.
            Thread(BackdropPost(this, shot, viewWidth.toInt(), viewHeight.toInt()), "room-frost").start()
        }
        if (insets.imeInset <= 0f) {
            val snapshot = frostSnapshot
            if (snapshot != null) {
                frostSnapshot = null
                scrollOffset = 0f
                bgOffsetY = 0
                GameLog.flow("公屏磨砂 | 丢掉底片 ${snapshot.width}x${snapshot.height}")
            }
        }
        // Rebuild the cached gradient shaders after a skin change.
        if (cachedLocale != SkinStore.effectiveSkin()) updateGradients()
        accentPaint.shader = gradient
        accentPaint.color = Color.WHITE
        // The full-view gradient goes down first, a background image covers it, and the radial
        // glow goes over both.
        canvas.drawRect(0f, 0f, viewWidth, viewHeight, accentPaint)
        val bgSlot = insets.imageSlot(true)
        hasBgImage = bgSlot >= 0
        if (bgSlot >= 0) {
            BackgroundImageCache.drawCover(canvas, viewWidth, viewHeight, bgSlot, true, false) { invalidate() }
        }
        bubblePaint.shader = bottomGradient
        bubblePaint.color = Color.WHITE
        canvas.drawRect(0f, 0f, viewWidth, viewHeight, bubblePaint)
        accentPaint.shader = null
        bubblePaint.shader = null
        // Over a background image the text gets a thin shadow for legibility.
        textPaint.run {
            if (bgSlot >= 0) setShadowLayer(2.2f * density, 0f, 0f,
                if (SkinStore.isDark()) Color.WHITE else Color.BLACK)
            else clearShadowLayer()
        }

        // Per-frame flags are reset only here, after the snapshot block, so a nested snapshot draw
        // cannot leave its values behind.
        needsRedraw = false
        hasHighlight = false
        dirtyCount = 0
        highlightPids = activity.rtc.activePids()
        dimPids = activity.rtc.activeParticipantIds()
        flagPids = activity.rtc.peers.asSequence().filter { it.isListener }.map { it.pid }.toSet()
        canvas.save()
        canvas.translate(0f, insets.topInset)

        // The wrap is computed before any layout because it moves chatBottom.
        draftLines = layoutLines()
        val draftH = if (draftLines != null) 16f * density else 0f
        chatBottom = availableHeight - 62.4f * density - draftH
        contentBottom = chatBottom - insets.imeInset

        val roomY = 20f * density
        val roomH = 50f * density
        val roomWidth = (if (AppSettings.isFlagEnabled()) 128f else 112f) * density
        val roomX = 16f * density
        val room = RectF(roomX, roomY, roomX + roomWidth, roomY + roomH)
        roomRect = room
        if (server == null) {
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.color = SkinStore.getBackgroundColor()
            textPaint.textSize = 14.5f * density
            canvas.drawText("还没进房间", room.left, room.centerY() + 5f * density, textPaint)
        } else {
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.color = insets.text()
            textPaint.textSize = if (AppSettings.isFlagEnabled()) 16f * density else 14.5f * density
            // The header name scrolls while toolbar page 0 is focused or briefly after it changes,
            // through shouldAnnounce; the result is or-ed so an earlier request stands.
            needsRedraw = drawScrollingText(
                canvas, server.roomName, room.left, room.right, room.top + 20f * density,
                Paint.Align.LEFT, false,
                shouldAnnounce("room", server.roomName, mode == 0 && actionMode == 0)
            ) || needsRedraw
            val humans = server.countHumans()
            val bots = server.countBots()
            // Games with showSeats read the seated count; others show seated over required
            // players.
            val sub = if (server.gameDef.showSeats())
                "房号 ${server.chatHint.ifBlank { server.roomId }} · ${humans + bots} 人在座"
            else "房号 ${server.chatHint.ifBlank { server.roomId }} · ${humans + bots} / ${server.getRequiredPlayers()} 人"
            textPaint.typeface = Typeface.DEFAULT
            textPaint.color = if (hasBgImage) insets.sub() else SkinStore.resolveColor("#8C9AAE")
            textPaint.textSize = if (AppSettings.isFlagEnabled()) 12f * density else 10.5f * density
            val fittedSub = AccessibilityHelper.ellipsize(sub, textPaint, room.width() + 4f * density)
            canvas.drawText(fittedSub, room.left, room.top + 38f * density, textPaint)
            // The header outline is drawn only for the room boss, even when someone else has
            // toolbar slot 0 focused.
            if (activity.amRoomBoss() && mode == 0 && actionMode == 0 && !AppSettings.isReaderOff()) {
                val rim = 2f * density
                drawRoundBorder(canvas, RectF(room.left - 4f * density, room.top - rim, room.right + 4f * density, room.bottom + rim), 12f, 1.6f)
            }
        }

        // Right side: one rounded shortcut button per menu entry after the first.
        barRects.clear()
        barRects.add(RectF(room))
        val btnH = (if (AppSettings.isFlagEnabled()) 38f * density else 34f * density) * 0.8f
        val barTop = room.centerY() - btnH / 2f
        val barRight = viewWidth - roomX
        val gap = 6f * density
        // The three buttons share the space right of the header less 8dp and two gaps, then shrink
        // to 80% and align right. Example: 360dp wide with a 112dp header gives (344 - 128 - 8 -
        // 12) / 3 × 0.8, about 52.3dp each.
        val btnW = (barRight - room.right - 8f * density - gap * (menuLabels.size - 2)) / (menuLabels.size - 1) * 0.8f
        val barLeft = barRight - (btnW * (menuLabels.size - 1) + gap * (menuLabels.size - 2))
        val firstReady = controller.roomStatus().first
        val solo = activity.srvRoom?.gameDef?.showSeats() == true
        // Start is offered to the host, or when the controller allows it.
        val showStart = firstReady && (activity.srvHost || controller.canStart()) && !solo
        for (i in 1 until menuLabels.size) {
            val left = barLeft + (btnW + gap) * (i - 1)
            val rect = RectF(left, barTop, left + btnW, barTop + btnH)
            val tap = RectF(rect.left, rect.top - 8f * density, rect.right, rect.bottom + 8f * density)
            barRects.add(tap)
            val selected = mode == 0 && actionMode == i && !AppSettings.isReaderOff()
            val isStart = i == 3
            // The start button is primed (solid green, bold white text) when it can start, or for
            // a non-host who can resume or rejoin; otherwise it is drawn greyed.
            val primed = isStart && (showStart || (!activity.srvHost && (activity.roundResumable() || activity.remoteResumeHere())))
            val enabled = !isStart || primed
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = when {
                primed -> insets.greenSolid()
                isStart -> withAlpha(insets.green(), 56)
                selected -> withAlpha(insets.gold(), 28)
                else -> SkinStore.resolveColor("#0DFFFFFF")
            }
            canvas.drawRoundRect(rect, btnH / 2f, btnH / 2f, fillPaint)
            strokePaint.style = Paint.Style.STROKE
            val outline = when {
                selected -> if (SkinStore.isDark()) 0xFF12161C.toInt() else Color.WHITE
                isStart -> Color.TRANSPARENT
                else -> SkinStore.resolveColor(if (enabled) "#33FFFFFF" else "#26FFFFFF")
            }
            strokePaint.color = outline
            strokePaint.strokeWidth = (if (selected) 1.8f else 1.2f) * density
            if (selected) drawRoundBorder(canvas, rect, btnH / 2f / density, 1.8f)
            else if (outline != Color.TRANSPARENT) canvas.drawRoundRect(rect, btnH / 2f, btnH / 2f, strokePaint)
            textPaint.typeface = if (primed) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            textPaint.color = when {
                primed -> Color.WHITE
                isStart -> insets.green()
                !enabled -> SkinStore.resolveColor("#5B6B7D")
                selected -> SkinStore.resolveColor("#FFC46A")
                else -> SkinStore.resolveColor("#DCE6F2")
            }
            textPaint.textSize = if (AppSettings.isFlagEnabled()) 11.5f * density else 10.5f * density
            val barAnnounce = mode == 0 && actionMode == i
            // Each label has its own shouldAnnounce key, so only the focused or recently changed
            // one scrolls.
            if (drawScrollingText(canvas, barLabel(i), rect.left + gap, rect.right - gap, rect.centerY() + 4.5f * density, Paint.Align.CENTER, false, shouldAnnounce(Keys.of("bar", i), barLabel(i), barAnnounce))) needsRedraw = true
        }

        // Music marquee below the room row.
        val marqueeTop = room.bottom + 10f * density
        val bgmPhase = activity.srvRoom?.bgmPhase
        val mainTrack = bgmPhase?.currentTrack()
        val mainLit = bgmPhase?.playing == true && mainTrack != null
        val mainSong = backgroundSongName ?: mainTrack?.title ?: "背景音乐"
        // The strip is 44dp tall, 12% taller with large text.
        val marqueeH = (if (AppSettings.isFlagEnabled()) 1.12f else 1.0f) * 44f * density
        val mr = musicRect
        mr.set(roomX, marqueeTop, viewWidth - roomX, marqueeTop + marqueeH)
        musicHitRect.set(mr.left, mr.top - gap, mr.right, mr.bottom + gap)
        // The other pieces know the strip as bounds (focus, 401) and chatRect (hit test), and the
        // header as boundsRect.
        bounds.set(mr); chatRect.set(musicHitRect); boundsRect.set(room)
        val focused = mode == 4 && !AppSettings.isReaderOff()
        if (focused != gameRunning) {
            gameRunning = focused; GameLog.flow("房间 | 背景音乐横条焦点=${if (focused) "进" else "出"}（lane=$mode readerOff=${AppSettings.isReaderOff()}）")
        }
        if (focused) drawRoundBorder(canvas, mr, 10f, 1.8f)
        val savedTextSize = textPaint.textSize
        textPaint.textSize = (if (AppSettings.isFlagEnabled()) 13f else 12f) * density
        textPaint.typeface = Typeface.DEFAULT
        val textY = mr.centerY() + 4.2f * density
        val glyphBounds = Rect()
        textPaint.getTextBounds("国", 0, 1, glyphBounds)
        // The bars stand on the baseline plus the glyph's descent, so they line up with the bottom
        // of the text.
        val levelBase = glyphBounds.bottom + textY
        val levelW = 3f * density
        // Three 3dp bars with 3dp gaps take 15dp.
        val levelsWidth = 2 * levelW + 3 * levelW
        val sideInset = 12f * density
        val levelsLeft = mr.left + sideInset
        val levelMax = 18f * density
        // Level bars drift toward pseudo-random targets while the music plays.
        if (mainLit) {
            val now = SystemClock.uptimeMillis()
            if (now >= nextBarTick) {
                nextBarTick = now + barInterval
                for (i in 0 until 3) {
                    // The generator keeps the seed in 31 bits; the target lies in 0.18..1 and each
                    // tick moves at most 0.5 toward it. Example: a bar at 0.4 with target 0.95
                    // becomes 0.9.
                    randomSeed = (randomSeed * 1103515245L + 12345L) and 0x7fffffffL
                    val target = (randomSeed % 1000L) / 1000f * 0.82f + 0.18f
                    val current = barLevels[i]
                    barLevels[i] = ((target - current).coerceIn(-0.5f, 0.5f) + current).coerceIn(0.18f, 1f)
                }
            }
        }
        for (i in 0 until 3) {
            // Idle bars stand at 0.34, 0.40 and 0.46 of 18dp, never below 2dp.
            val levelH = ((if (mainLit) barLevels[i] else i * 0.06f + 0.34f) * levelMax).coerceAtLeast(2f * density)
            val levelX = (levelW + levelW) * i + levelsLeft
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = insets.ink()
            val levelRect = RectF(levelX, levelBase - levelH, levelX + levelW, levelBase)
            val levelRadius = levelW / 2f
            canvas.drawRoundRect(levelRect, levelRadius, levelRadius, fillPaint)
        }
        // While the music plays, the strip is marked dirty every frame.
        if (mainLit) {
            needsRedraw = true
            addRect(mr.left, mr.top, mr.right, mr.bottom)
        }
        val mainR = (if (AppSettings.isFlagEnabled()) 29f * density else 26f * density) / 2f
        val mainCx = mr.right - sideInset - mainR
        val mainCy = mr.centerY()
        val ringR = mainR - 1.2f * density
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 2.4f * density
        strokePaint.color = insets.withAlpha(insets.ink(), 64)
        canvas.drawCircle(mainCx, mainCy, ringR, strokePaint)
        // Progress of the current track, clamped to 0..1; 60 s into 240 s gives 0.25, a 90° arc
        // from the top.
        val mainProgress = if (mainTrack != null && mainTrack.durationSec > 0) {
            val phase = bgmPhase!!
            val now = System.currentTimeMillis()
            val current = phase.currentTrack()
            val fraction = if (current != null && current.durationSec > 0) {
                val totalMs = current.durationSec * 1000
                phase.currentPosition(now).coerceIn(0, totalMs).toFloat() / totalMs
            } else 0f
            fraction.coerceIn(0f, 1f)
        } else 0f
        // Arcs under 0.2% are skipped.
        if (mainProgress > 0.002f) {
            strokePaint.color = insets.ink()
            canvas.drawArc(RectF(mainCx - ringR, mainCy - ringR, mainCx + ringR, mainCy + ringR), -90f, mainProgress * 360f, false, strokePaint)
        }
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = if (mainLit) insets.ink() else insets.withAlpha(insets.ink(), 143)
        // Two bars while playing, a triangle otherwise.
        if (mainLit) {
            val barWidth = 1.8f * density
            val mainBarHalf = 7f * density / 2f
            val mainBarLeftX = mainCx - 2.6f * density
            canvas.drawRect(mainBarLeftX, mainCy - mainBarHalf, mainBarLeftX + barWidth, mainCy + mainBarHalf, fillPaint)
            val mainBarRightX = mainCx + 0.8f * density
            canvas.drawRect(mainBarRightX, mainCy - mainBarHalf, mainBarRightX + barWidth, mainCy + mainBarHalf, fillPaint)
        } else {
            val icon = Path()
            icon.moveTo(mainCx - 2.2f * density, mainCy - 4f * density)
            icon.lineTo(mainCx - 2.2f * density, mainCy + 4f * density)
            icon.lineTo(mainCx + 3.4f * density, mainCy)
            icon.close()
            canvas.drawPath(icon, fillPaint)
        }
        val textGap = 9f * density
        val textLeft = textGap + (levelsLeft + levelsWidth)
        val textRight = mainCx - ringR - textGap
        textPaint.color = if (mainLit) insets.text() else insets.faint()
        if (drawScrollingText(canvas, mainSong, textLeft, textRight, textY, Paint.Align.LEFT, true, true)) {
            needsRedraw = true
        }
        textPaint.textSize = savedTextSize
        val seatTop = mr.bottom + 10f * density
        contentHeight = drawSeatGrid(canvas, server, seatTop)

        // Chat takes the space between the seats and the bottom bar, but never
        // less than a minimum box height.
        val minBoxPx = (if (AppSettings.isFlagEnabled()) 32f else 26f) * density
        val chatFloor = contentHeight + gap
        // Example: chatBottom 600, contentHeight 400 and gap 12 give a 176px list; the keyboard
        // only moves chatEnd, and chatTop never rises above 4dp below the music strip.
        val listH = (chatBottom - gap - chatFloor).coerceAtLeast(minBoxPx)
        val chatEnd = contentBottom - gap
        var chatTop = chatEnd - listH
        val chatMin = seatTop + 4f * density
        if (chatTop < chatMin) chatTop = chatMin
        // While the keyboard is up the chat sits on the blurred room (frostSnapshot).
        frostSnapshot?.let { f ->
            canvas.save(); canvas.clipRect(16f * density, min(chatTop, chatEnd - minBoxPx), viewWidth - 16f * density, chatEnd)
            // Drawn into the translated canvas, so -topInset maps to the view's top; the clip
            // keeps it inside the chat column.
            canvas.drawBitmap(f, null, RectF(0f, -insets.topInset, scrollOffset, bgOffsetY - insets.topInset), null); canvas.restore()
        }
        // When clamping left the box shorter than the minimum, it is grown upward from chatEnd.
        drawMessages(canvas, messages, if (chatEnd - chatTop < minBoxPx) chatEnd - minBoxPx else chatTop, chatEnd)
        drawBar(canvas, contentBottom)

        // Visible press feedback on the last touched target.
        hitRect?.let { r ->
            val age = SystemClock.uptimeMillis() - animStart
            val span = animDuration.takeIf { it > 0L } ?: fadeDuration
            if (age > span) hitRect = null
            else if (pressY == contentBottom) {
                // The inset shrinks from 2.5dp to 0 over 140 ms, 1.25dp at 70 ms.
                val inset = (1f - (age / 140f).coerceIn(0f, 1f)) * (2.5f * density)
                val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = insets.pressFill() }
                if (isDragging && cardHeight > 0f) {
                    val radius = cardHeight / 2f
                    canvas.drawCircle(r.centerX(), r.top + radius, radius - inset, fill)
                } else {
                    val filled = RectF(r.left + inset, r.top + inset, r.right - inset, r.bottom - inset)
                    val radius = min(14f * density, filled.height() / 2f)
                    canvas.drawRoundRect(filled, radius, radius, fill)
                }
            } else hitRect = null
        }

        canvas.restore()
        if (needsRedraw) {
            val count = dirtyCount
            // With no recorded areas the whole view is invalidated; otherwise each area is,
            // shifted back down by topInset into view coordinates with 1px added on the right and
            // bottom.
            if (count <= 0) postInvalidateOnAnimation()
            else for (i in 0 until count) {
                val r = dirtyRects[i]
                postInvalidateOnAnimation(
                    r.left.toInt(), (r.top + insets.topInset).toInt(),
                    r.right.toInt() + 1, (r.bottom + insets.topInset).toInt() + 1
                )
            }
        } else if (hasHighlight) postInvalidateDelayed(33)
    }

    // ---- from RoomView.3.kt ----

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Node provider built on first request.
     */
    private val a11yLazy = lazy { ViewAccessibilityProvider(this, 2) }

    private val a11y: AccessibilityNodeProvider get() = a11yLazy.value

    private val dashRing get() = lazyLayout.value

    private var background: Bitmap? = null

    val atSpeakBar: Boolean get() = mode == 3

    val draftText: String
        get() = draft

    /**
     * Skips the redraw when the text is unchanged.
     */
    fun setDraftLive(s: String) { if (draft != s) { draft = s; invalidate() } }

    var lastFocusKey: String? = null

    /**
     * Read by the gesture handler through its holdOf lambda on each use, so it can be swapped at
     * any time.
     */
    var holdSink: TouchGestureListener? = null

    private var animDuration2: Long = 0L

    /**
     * Speaks the current focus. retry, used when touch browsing ends, adds the swipe hint for
     * seats and the 第 n 条 position for chat lines. For an empty seat and a non-host the hint
     * leaves out the double-tap part. Without a room, seat focus says nothing. The bottom bar
     * reads getHelpLines for its action id.
     */
    fun announceFocus(retry: Boolean) {
        val payloads = when (mode) {
            0 -> listOf(TextPayload(statusText(actionMode)))
            1 -> {
                val room = controller.activity.srvRoom ?: return
                val seat = room.getSeat(seatIndex)
                val idle = seat.state == SeatState.EMPTY && !controller.activity.srvHost
                val hint = if (idle) "滑一下换一个位子。"
                           else "滑一下换一个位子，双击对着这个位子动手。"
                if (retry) listOf(TextPayload(describeSeat(seatIndex)), TextPayload(hint))
                else listOf(TextPayload(describeSeat(seatIndex)))
            }
            2 -> {
                val msgs = controller.activity.srvChat
                val msg = msgs.getOrNull(msgs.size - 1 - chatIndex)
                val cursorPrefix = if (announcePending) { announcePending = false; "公屏列表。" } else ""
                when (msg) {
                    null -> listOf(TextPayload("${cursorPrefix}公屏上还没有消息。"))
                    else -> {
                        // Position counted from the oldest: 10 messages with chatIndex 2 is
                        // message 8.
                        val n = msgs.size - chatIndex
                        if (retry) listOf(
                            TextPayload(cursorPrefix + msg.describe()),
                            TextPayload("这是第 $n 条，一共 ${msgs.size} 条。")
                        ) else listOf(TextPayload(cursorPrefix + msg.describe()))
                    }
                }
            }
            4 -> listOf(TextPayload(describeBackgroundMusic()))
            else -> {
                val msgList = getHelpLines(clampedItemIndex(cursor))
                msgList.map { TextPayload(it) }
            }
        }
        announce(payloads)
    }

    /**
     * Short focus name used in the content description.
     */
    fun getFocusDescription(): String {
        return when (mode) {
            0 -> "顶部按钮，${labelFor(actionMode)}"
            1 -> "${seatIndex + 1} 号位"
            2 -> "公屏，倒数第 ${chatIndex + 1} 条"
            4 -> "背景音乐"
            else -> when (clampedItemIndex(cursor)) {
                0 -> "输入框"
                1 -> "发送按钮"
                2 -> micStatusText()
                else -> "更多"
            }
        }
    }

    /**
     * Spatial focus move across all areas. Each recorded rect gets its virtual id; the nearest
     * rect whose centre lies beyond the current one in the move direction and which overlaps it on
     * the other axis wins. When none qualifies, or the focus has no rect, the next or previous
     * entry in list order (toolbar, music strip, seats, chat, bottom bar) is taken without
     * wrapping. At either end it returns false and, unless silent, speaks an edge notice.
     */
    fun moveFocus(forward: Boolean, horizontal: Boolean, silent: Boolean): Boolean {
        // 每个可聚焦区域的编号：顶部按钮从 1 起，座位从 101 起，公屏为 201，底部操作区从 301 起，背景音乐为 401
        val entries = ArrayList<Pair<Int, RectF>>(48)
        for (i in barRects.indices) entries.add((1 + i) to barRects[i])
        if (bounds.width() > 1f) entries.add(401 to bounds)  // mode 4 单一元素
        for (i in chatRects.indices) entries.add((101 + i) to chatRects[i])
        if (!bounds3.isEmpty) entries.add(201 to RectF(bounds3))
        for (i in bottomItems.indices) entries.add((301 + i) to bottomItems[i])

        // 当前焦点 id
        val currentId = when (mode) {
            // A focus index with no recorded rect gives -1.
            0 -> if (actionMode in 0 until barRects.size) 1 + actionMode else -1
            1 -> if (seatIndex in 0 until chatRects.size) 101 + seatIndex else -1
            2 -> if (!bounds3.isEmpty) 201 else -1
            4 -> if (bounds.width() > 1f) 401 else -1
            else -> if (cursor in 0 until bottomItems.size) 301 + cursor else -1
        }

        var targetId: Int? = null
        if (currentId >= 0) {
            val fromIdx = entries.indexOfFirst { it.first == currentId }
            if (fromIdx >= 0) {
                val fromRect = entries[fromIdx].second
                var best = Float.MAX_VALUE
                for ((i, pair) in entries.withIndex()) {
                    if (i == fromIdx) continue
                    val d = pair.second
                    if (horizontal) {
                        // 水平移动：筛选同行（v 方向有重叠）
                        if (forward) { if (d.centerX() <= fromRect.centerX() + 0.5f) continue }
                        else { if (d.centerX() >= fromRect.centerX() - 0.5f) continue }
                        // Same-row test: a positive vertical overlap, e.g. 100px-tall rects at
                        // tops 0 and 80 overlap by 20.
                        val overlapV = min(fromRect.bottom, d.bottom) - max(fromRect.top, d.top)
                        if (overlapV <= 0) continue
                        val distH = abs(d.centerX() - fromRect.centerX())
                        if (distH < best) { best = distH; targetId = pair.first }
                    } else {
                        // 垂直移动
                        if (forward) { if (d.centerY() <= fromRect.centerY() + 0.5f) continue }
                        else { if (d.centerY() >= fromRect.centerY() - 0.5f) continue }
                        val overlapH = min(fromRect.right, d.right) - max(fromRect.left, d.left)
                        if (overlapH <= 0) continue
                        val distV = abs(d.centerY() - fromRect.centerY())
                        if (distV < best) { best = distV; targetId = pair.first }
                    }
                }
            }
        }
        // 该方向上没有目标时，按排列顺序取前一项或后一项
        if (targetId == null) {
            if (entries.isNotEmpty()) {
                val fromIdx = entries.indexOfFirst { it.first == currentId }
                // With no current focus the first or last entry is taken.
                if (fromIdx < 0) targetId = if (forward) entries.first().first else entries.last().first
                else {
                    val ti = fromIdx + (if (forward) 1 else -1)
                    if (ti in entries.indices) targetId = entries[ti].first
                    // else: 越界不包绕，播边界
                }
            }
        }
        val resolved = targetId
        if (resolved != null) {
            when {
                // Ids map back to modes by range; entering the chat lands on its newest line (201
                // gives chatIndex 0) and sets announcePending.
                resolved >= 401 -> if (resolved == 401) { mode = 4; onFocusChanged(silent); return true }
                resolved >= 301 -> { mode = 3; cursor = resolved - 301; onFocusChanged(silent); return true }
                resolved >= 201 -> {
                    val oldMode = mode; mode = 2; chatIndex = resolved - 201
                    if (oldMode != 2) announcePending = true
                    onFocusChanged(silent); return true
                }
                resolved >= 101 -> { mode = 1; seatIndex = resolved - 101; onFocusChanged(silent); return true }
                resolved >= 1 -> { mode = 0; actionMode = resolved - 1; onFocusChanged(silent); return true }
            }
        }
        // 边界自然播报
        if (!silent) {
            showNotice(if (forward) "已经是最后一项了，下面是屏幕外面。" else "已经是第一项了，下面是屏幕外面。")
        }
        return false
    }

    /**
     * Builds a text table with one line per bottom-bar slot: reader name, tap hint, focus lines
     * and system-reader text, separated by ｜. cursor is moved through each slot and restored at
     * the end; hintFor and getHelpLines get action ids while itemDescription gets the slot.
     */
    fun buildReadout(): String {
        val keep = cursor
        val searchIndices = itemIndices()
        val lines = StringBuilder()
        for (slot in searchIndices.indices) {
            cursor = slot
            val item = searchIndices[slot]
            if (lines.isNotEmpty()) lines.append('\n')
            lines.append("第 ")
            lines.append(slot + 1)
            lines.append(" 格：读屏=")
            lines.append(when (clampedItemIndex(cursor)) {
                0 -> "输入框"
                1 -> "发送按钮"
                2 -> micStatusText()
                else -> "更多"
            })
            lines.append("｜轻点=")
            val hint = hintFor(item)
            lines.append(hint)
            lines.append("｜焦点=")
            val descLines = getHelpLines(item)
            lines.append(descLines.joinToString("／"))
            lines.append("｜系统读屏=")
            val text = itemDescription(slot)
            lines.append(text)
        }
        cursor = keep
        return lines.toString()
    }

    /**
     * Rebuilds the background shaders for the current size and skin: a vertical gradient with
     * stops at 0, 0.55 and 1, and a glow at 76% width and 14% height with radius 0.62 × max(width,
     * available height), e.g. about 397px for a 360×640 area. Without a height nothing changes,
     * cachedLocale included, so drawRoom retries on the next frame.
     */
    fun updateGradients() {
        if (viewHeight > 0f) {
            gradient = LinearGradient(
                0f, 0f, 0f, viewHeight,
                intArrayOf(Ui.bgTop(true), Ui.bgMid(true), Ui.bgBottom(true)),
                floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP
            )
            bottomGradient = RadialGradient(
                viewWidth * 0.76f,
                viewHeight * 0.14f,
                max(viewWidth, availableHeight) * 0.62f,
                intArrayOf(Ui.glow(true), Color.TRANSPARENT),
                null,
                Shader.TileMode.CLAMP
            )
            cachedLocale = ThemeConfig.effectiveSkin
        }
    }

    /**
     * Text for a virtual node id, using the same ranges as moveFocus and the hover code: 105 is
     * seat 5, 201 the newest chat line, 301 the first bottom slot. Ids below 1 or above 401 give
     * null.
     */
    fun textForIndex(index: Int): String? = when {
        index >= 401 -> when (index) {
            401 -> describeBackgroundMusic()
            else -> null
        }
        index >= 301 -> itemDescription(index - 301)
        index >= 201 -> run {
            val msgs = controller.activity.srvChat
            msgs.getOrNull(msgs.size - 1 - (index - 201))?.describe()
        }
        index >= 101 -> describeSeat(index - 101)
        index >= 1 -> statusText(index - 1)
        else -> null
    }

    /**
     * Touch exploration: focuses the item under the finger and speaks it. A move within the same
     * item (same itemKey) is ignored unless forced. The header speaks the room status and, for the
     * boss, also takes toolbar focus; empty space reacts only when forced.
     */
    fun focusAt(x: Float, y: Float, force: Boolean) {
        val element = hitTest(x, y)
        val key = focusKeyOf(element)
        if (!force && key == lastFocusKey) return
        lastFocusKey = key
        if (Logger.enabled && !force) Logger.log("房间 触摸浏览 key=$key (${x.toInt()},${y.toInt()})")
        when (element) {
            is PageEvent -> { mode = 0; actionMode = element.page; invalidate(); controller.playMenuSound("focus") }
            ModeOption.PRIMARY -> { mode = 4; invalidate(); controller.playMenuSound("focus") }
            is KindHolder -> { mode = 1; seatIndex = element.kind; invalidate(); controller.playMenuSound("focus") }
            is LevelTag -> { mode = 2; chatIndex = element.level; invalidate(); controller.playMenuSound("focus") }
            is ValueHolder -> { mode = 3; cursor = element.value; invalidate(); controller.playMenuSound("focus") }
            ModeOption.SECONDARY -> {
                if (controller.activity.amRoomBoss()) { mode = 0; actionMode = 0; invalidate(); controller.playMenuSound("focus") }
                else { invalidate(); controller.playMenuSound("position") }
                announce(listOf(TextPayload(roomStatus(false)))); return
            }
            ModeOption.FALLBACK -> { if (!force) return; controller.playMenuSound("position"); Haptics.instance.playPosition() }
            else -> return
        }
        announceFocus(false)
    }

    fun micStatusText(): String = if (controller.isRtcReady) "麦克风，已开麦" else "麦克风，没开麦"

    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider = a11y

    override fun isClickable(): Boolean = true


    override fun performClick(): Boolean { super.performClick(); return true }

    /**
     * The offset moves the event into drawing coordinates for every gesture consumer; the event is
     * always consumed.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (Ui.topInset != 0f) e.offsetLocation(0f, -Ui.topInset)
        gestureHandler.onTouchEvent(e)
        return true
    }

    // ---- members the pieces call on each other ----

    /** Sends an accessibility event for virtual node [virtualId] (the hover code and ViewAccessibilityProvider). */
    fun sendAccessibilityEvent(virtualId: Int, eventType: Int) = sendVirtualEvent(virtualId, eventType)

    fun announce(text: String) = announce(listOf(TextPayload(text)))

    /** An edge or refusal notice: the position sound, then the line. */
    fun showNotice(text: String) {
        controller.playMenuSound("position")
        Feedback.playPosition()
        announce(text)
    }

    /** After a focus move: redraw, the focus sound unless [quiet], and the new focus spoken. */
    fun onFocusChanged(quiet: Boolean) {
        invalidate()
        if (!quiet) controller.playMenuSound("focus")
        announceFocus(false)
    }

    /** The chat cursor moved to another line. */
    fun announceChatFocus(quiet: Boolean) = onFocusChanged(quiet)

    /** Keeps every focus index inside what the room now has (after seats or chat lines changed). */
    fun clampIndices() {
        // The chat index clamps to the oldest line, or 0 for an empty chat; cursor clamps to the
        // last slot.
        actionMode = actionMode.coerceIn(0, menuLabels.size - 1)
        seatIndex = seatIndex.coerceIn(0, 8)
        chatIndex = chatIndex.coerceIn(0, max(0, controller.activity.srvChat.size - 1))
        cursor = cursor.coerceIn(0, itemIndices().size - 1)
        invalidate()
    }

    /** After a focus jump by label: the indices are brought back in range. */
    fun relayout() = clampIndices()

    /** Called from DispatchLambda2 / RoomSwitchAction2 after a game was picked: focus goes to "选择游戏". */
    fun onItemSelected(label: String) {
        // Falls back to the game-picker button when the label matches nothing; the focus is spoken
        // either way.
        if (focusByLabel(label) < 0) focusByLabel("选择游戏")
        announceFocus(false)
    }

    /** The bottom bar's action ids in slot order (0 input, 1 send, 2 microphone, 3 more). */
    fun inputActionIds(): List<Int> = itemIndices().toList()

    /** What the focused bottom-bar item says: its name, then what a double tap does. */
    fun getHelpLines(item: Int): List<String> = when (item) {
        0 -> listOf("输入框", if (draft.isBlank()) "双击打字。" else "现在写着：$draft。双击接着改。")
        1 -> listOf("发送按钮", if (draft.isBlank()) "输入框是空的，先去输入框打字。" else "双击把这句话发到公屏。")
        2 -> listOf(micStatusText(), if (controller.isRtcReady()) "双击闭麦。" else "双击开麦。")
        else -> listOf("更多", "双击打开。里面有房间成员、音量调节、麦克风降噪和声音来源。")
    }

    fun focusKeyOf(item: AppHelpersKt): String = itemKey(item)

    fun barLabel(i: Int): String = labelFor(i)

    /** The room header read on its own: name, code, people, and who may open the settings. */
    fun roomStatus(withHint: Boolean): String =
        statusText(0).let { if (withHint || controller.activity.amRoomBoss()) it else it.substringBefore("只有房主") }

    /** Seat label colours: hint for unused or offline seats, text for empty seats. */
    fun getHintColor(): Int = Ui.faint()

    fun getTextColor(): Int = Ui.sub()

    /**
     * Draws the public chat between [top] and [bottom], newest at the bottom, one line each, and
     * records the line rects (oldest first, as hitChatItem reads them) and the area (bounds3).
     */
    fun drawMessages(canvas: Canvas, messages: List<RoomChatLine>, top: Float, bottom: Float) {
        chatHitRects.clear()
        bounds3.set(16f * density, top, viewWidth - 16f * density, bottom)
        // bounds3 is set even for a tiny area, so moveFocus and hitTest still see it, while the
        // line rects stay empty.
        if (bottom - top < 4f * density) return
        val focused = if (mode == 2 && !AppSettings.isReaderOff()) messages.size - 1 - chatIndex else -1
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.textSize = (if (AppSettings.isFlagEnabled()) 13.5f else 12f) * density
        // Line height is 1.6 times the text size, 19.2dp at 12dp.
        val lineH = textPaint.textSize * 1.6f
        val pad = 8f * density
        val drawn = ArrayList<RectF>()
        canvas.save(); canvas.clipRect(bounds3)
        if (messages.isEmpty()) {
            textPaint.color = Ui.faint()
            canvas.drawText("公屏上还没有消息。", bounds3.left + pad, bottom - lineH * 0.4f, textPaint)
        }
        var y = bottom
        var i = messages.size - 1
        // Lines are laid from the bottom up while a whole line still fits, with 0.5px slack; older
        // lines past the top are neither drawn nor recorded.
        while (i >= 0 && y - lineH >= top - 0.5f) {
            val m = messages[i]
            val r = RectF(bounds3.left, y - lineH, bounds3.right, y)
            if (i == focused) drawRoundBorder(canvas, r, 8f, 1.6f)
            textPaint.color = if (m.isVoice() || m.emoteLabel().isNotEmpty()) Ui.gold() else Ui.text()
            canvas.drawText(ErrorText.ellipsize(m.describe(), textPaint, r.width() - pad * 2), r.left + pad, r.bottom - lineH * 0.32f, textPaint)
            drawn.add(r)
            y -= lineH
            i--
        }
        canvas.restore()
        // Reversed so the list runs oldest first, as hitChatItem and anchorPoint index it.
        for (k in drawn.indices.reversed()) chatHitRects.add(drawn[k])
    }

    /** The screen-reader gestures of the room screen: swipes step the focus, a double tap acts. */
    val accessHelper: ReaderGestures = object : ReaderGestures {
        override val readerPageName = "房间"
        override fun readerSwipeHold(dir: SwipeDirection, x: Float, y: Float): Boolean = false
        // A double tap acts on the current focus wherever it lands.
        override fun readerActivate(x: Float, y: Float): Boolean { Feedback.playConfirm(); performAction(); return true }
        override fun readerBrowseFinish(x: Float, y: Float): Boolean { setBrowsing(false); return true }
        // Browse swipes move quietly: left and right through moveColumn, up and down through
        // moveRow.
        override fun readerBrowseStep(id: SwipeDirection): Boolean = when (id) {
            SwipeDirection.LEFT -> moveColumn(-1, true)
            SwipeDirection.RIGHT -> moveColumn(1, true)
            SwipeDirection.UP -> moveRow(-1, true)
            SwipeDirection.DOWN -> moveRow(1, true)
        }
        // readerDown and readerUp step sideways, readerNext and readerPrev vertically, all with
        // sounds.
        override fun readerDown(y: Float, x: Float): Boolean = moveColumn(1, false)
        override fun readerNext(y: Float, x: Float): Boolean = moveRow(1, false)
        override fun readerPrev(y: Float, x: Float): Boolean = moveRow(-1, false)
        // readerRead reads the item at the point without moving focus; readerTouch focuses it
        // through focusAt, forced unless fakeLong.
        override fun readerRead(y: Float, x: Float): Boolean { onTapAt(y, x); return true }
        override fun readerTouch(y: Float, x: Float, fakeLong: Boolean): Boolean { focusAt(y, x, !fakeLong); return true }
        override fun readerUp(y: Float, x: Float): Boolean = moveColumn(-1, false)
    }

    /** Touch browsing is under way (the reader moves focus by touch). */
    var browseActive = false

    /** Ends (or starts) touch browsing; at the end the focused item is read with its hint. */
    fun setBrowsing(on: Boolean) {
        browseActive = on
        if (!on) announceFocus(true)
    }

    /** Up/down: the chat cursor in the chat list, elsewhere the focus to the row above or below. */
    fun moveRow(step: Int, quiet: Boolean): Boolean = moveCursor(step, quiet)

    /** Left/right: along the bottom bar, out of the chat list, elsewhere the focus sideways. */
    fun moveColumn(step: Int, quiet: Boolean): Boolean = moveSelection(step, quiet)

    fun itemAt(x: Float, y: Float): AppHelpersKt = hitTest(x, y)

    /** Key of the item last touched (a second tap on it within a short time focuses it). */
    var lastTouchedKey = ""

    companion object {
        /**
         * The index of each label is the toolbar page number used by actionMode, statusText and
         * labelFor; focusByLabel looks exact labels up here.
         */
        val menuLabels = listOf("房间设置", "选择游戏", "游戏设置", "开始游戏")

        fun lerpFloat(b: Float, c: Float, d: Float) =
            mu3bd_2.iу(d, 12f, c, b)

        fun centerOffset(
            b: Float,
            c: Float,
            d: Float,
            i: Float,
        ) =
            mu3bd_2.iу(i, 0.2f, d, b - c / 2f)

        /**
         * Stable key per target, used by focusAt to ignore repeats; the header and any unknown
         * target get fixed keys.
         */
        fun itemKey(item: AppHelpersKt): String = when (item) {
            is PageEvent -> "bar:${item.page}"
            ModeOption.PRIMARY -> "bgm"
            is KindHolder -> "seat:${item.kind}"
            is LevelTag -> "chat:${item.level}"
            is ValueHolder -> "input:${item.value}"
            ModeOption.SECONDARY -> "info"
            ModeOption.FALLBACK -> "none"
            else -> "none"
        }

        /**
         * Replaces the alpha byte, clamping alpha to 0..255; withAlpha(0xFF112233, 56) gives
         * 0x38112233.
         */
        fun withAlpha(color: Int, alpha: Int): Int =
            (color and 0x00ffffff) or (alpha.coerceIn(0, 255) shl 24)

        /**
         * Action ids of the bottom-bar slots; the microphone (2) appears only with the voice flag,
         * so without it slot 2 means more.
         */
        fun itemIndices(): IntArray =
            if (FeatureFlags.isEnabled("voice"))
                intArrayOf(0, 1, 2, 3)
            else
                intArrayOf(0, 1, 3)

        /**
         * Near-black fill whose alpha follows the adjusted background transparency, clamped to
         * 0..100 and rounded into 0..255; 40 gives alpha 102, so 0x660A0E16.
         */
        fun volumeColor(): Int {
            val vol = AppHelpersKt.adjustedVolume(AppSettings.bgTransparency).coerceIn(0, 100)
            val alphaByte = Math.round(vol * 255f / 100f)
            return (alphaByte shl 24) or 0x000A0E16
        }
    }
}

/** The room screen under its other names. */
typealias RoomView = RoomPanel
/**
 * Further names for GameState; each denotes the same type, so values pass between them
 * unconverted.
 */
typealias ChatSender = GameState
typealias RoomController = GameState
typealias Controller = GameState
