package com.torrato.ddz

import android.content.Context
import android.gov.nist.core.mu3bd_2
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import kotlin.math.min

// Room screen view: holds the view state, its layout setup, hover handling and
// accessibility announcements, and the text and drawing helpers.
class RoomPanel(context: Context, val controller: ChatSender) : View(context) {
    // Focused area: 0 = bar, 1 = seat, 2 = chat, 3 = input, 4 = bgm
    var mode = 1
    var actionMode = 0
    var seatIndex = 0
    var chatIndex = 0
    var cursor = 0
    var draft = ""
    val density = resources.displayMetrics.density
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isSubpixelText = true }
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val bubblePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var cachedLocale = ""
    val bitmapPaint = Paint(Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG)

    val bounds2 = Rect()
    val clipPath = Path()
    private val alpha = 0.72f
    val cache = HashMap<Long, Shader>(48)
    /**
     * Returns a cached shader without calling create. The map is cleared once it holds more than
     * 96 entries, so it never grows past 97.
     */
    inline fun cachedShader(key: Long, create: () -> Shader): Shader {
        cache[key]?.let { return it }
        val s = create()
        if (cache.size > 96) cache.clear()
        cache[key] = s
        return s
    }
    val lazyLayout = lazy { BoardConfig() }
    val barRects = ArrayList<RectF>()
    val chatRects = ArrayList<RectF>()
    val chatHitRects = ArrayList<RectF>()
    val bounds3 = RectF()
    val bottomItems = ArrayList<AppHelpersKt>()
    val bubbleRects = ArrayList<RectF>(12)
    val layoutCache = HashMap<String, Any>(16)
    var viewHeight = 0f
    var availableHeight = 0f

    fun updateLayout() {
        // Before layout, height is 0 and the gradients are not rebuilt.
        if (height <= 0) return
        viewHeight = height.toFloat()
        // Kept at least 1 even when the top inset meets or exceeds the view height.
        availableHeight = (viewHeight - Ui.topInset).coerceAtLeast(1f)
        updateGradients()
        invalidate()
    }

    var boundsRect = RectF()
    val bounds = RectF()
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
    val animDuration = 120L

    // Announce cooldown state
    val keyMap = HashMap<String, Long>(8)
    val lastSpokenKey = HashMap<String, String>(8)
    val announceCooldown = 2500L
    var colorTag = ""

    // ── Touch gesture state ──
    val gestureHandler =
        TouchGestureDetector(
            this,
            GestureMode.READER,
            voiceEnabled = true,
            voiceConfig = RecorderFactory.readVoiceConfig,
            onVoiceEnd = { ok, duration ->
                if (ok) {
                    AppHelpers.toast(
                        context,
                        "${AppHelpers.buildVoiceUnit(context, duration, "录音上传中")} 已上传"
                    )
                    if (AccessibilityHelper.isEnabled(this)) announce(listOf(TextPayload("录音上传中")))
                } else {
                    AppHelpers.toast(context, "当前无法录音")
                    if (AccessibilityHelper.isEnabled(this)) announce(listOf(TextPayload("当前无法录音")))
                }
            },
            onVoiceClosed = { AppHelpers.hideOverlay(this, "录音关闭", delayMs = 360) },
            onPageSwitch = { page ->
                actionMode = page
                invalidate()
            },
            onNavigate = { previous ->
                seatIndex = roundIndex(seatIndex, 4, previous)
                invalidate()
            },
        )

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        Ui.density = density
    }

    var lastStateHash = Integer.MIN_VALUE
    var announcePosted = false
    var lastMessage = ""
    var hoverIndex = -1
    var pressedIndex = -1
    val fadeDuration = 150L
    var lastLength = -1
    var dragStartY = -1f

    override fun dispatchHoverEvent(event: MotionEvent): Boolean = when (event.action) {
        MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE -> {
            val hit = hitTest(event.x, event.y - Ui.topInset)
            // Virtual ids live in separate hundreds per area (bar from 1, seat from 101, chat from
            // 201, input from 301, bgm 401); -1 means nothing was hit.
            val virtualId = when (hit) {
                is PageEvent -> hit.page + 1
                is KindHolder -> 100 + hit.kind + 1
                is LevelTag -> 200 + hit.level + 1
                is ValueHolder -> 300 + hit.value + 1
                ModeOption.PRIMARY -> 401
                else -> -1
            }
            // Repeated hover moves over the same target neither re-focus nor re-announce.
            if (virtualId >= 0 && virtualId != hoverIndex) {
                hoverIndex = virtualId
                pressedIndex = virtualId
                sendAccessibilityEvent(virtualId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                if (AccessibilityHelper.isEnabled(this)) {
                    textForIndex(virtualId)?.takeIf { it.isNotBlank() }?.let { announce(listOf(TextPayload(it))) }
                }
            }
            true
        }

        MotionEvent.ACTION_HOVER_EXIT -> {
            hoverIndex = -1
            pressedIndex = -1
            true
        }

        else -> super.dispatchHoverEvent(event)
    }

    fun announce(items: List<AppHelpersKt>) {
        controller.activity.hostAnnounce(items, true)
    }

    // ── Focus key cache: only re-announce accessibility when selection changes ──
    fun shouldAnnounce(key: String, desc: String, force: Boolean): Boolean {
        if (AppHelpersKt.accessibilityMuted) return false
        val now = SystemClock.uptimeMillis()
        val sig = desc + "#" + textPaint.textSize.toInt()
        // The text size is part of the signature, so a font size change counts as a new
        // description and restarts the cooldown.
        if (lastSpokenKey[key] != sig) {
            lastSpokenKey[key] = sig
            keyMap[key] = now
            if (colorTag.isEmpty()) {
                colorTag = key
            }
        }
        // A key with no timestamp counts as zero elapsed time.
        val last = keyMap[key] ?: now
        // A forced call always succeeds and makes this key the owner of colorTag.
        if (force) {
            colorTag = key
            return true
        }
        val elapsed = now - last
        val density = colorTag == key
        // After 2.5 s the key stops announcing and, if it owned colorTag, releases it so another
        // key can claim it.
        if (elapsed >= announceCooldown) {
            if (density) {
                colorTag = ""
            }
            return false
        }
        // Within the cooldown only the key held in colorTag gets true.
        return density
    }

    /**
     * Draws a wider outer stroke (width + 2 dp) in a contrasting color, then the real stroke on
     * top, leaving a 1 dp halo on each side. Example: width 2 at density 3 gives 12 px and 6 px
     * strokes.
     */
    fun drawRoundBorder(canvas: Canvas, area: RectF, radius: Float, width: Float) {
        strokePaint.apply {
            style = Paint.Style.STROKE; pathEffect = null
            strokeWidth = (width + 2f) * density
            color = if (ThemeConfig.isDark()) 0xB3FFFFFF.toInt() else 0x8C000000.toInt()
        }.let { canvas.drawRoundRect(area, radius * density, radius * density, it) }
        strokePaint.run { strokeWidth = width * density; color = if (ThemeConfig.isDark()) 0xFF12161C.toInt() else 0xFFFFFFFF.toInt() }
            .let { canvas.drawRoundRect(area, radius * density, radius * density, it) }
    }

    // Refreshes the content description only when the accessibility-relevant state changes
    override fun invalidate() {
        // Only a change in this state hash refreshes the content description. Seats past the ninth
        // add only through the seat count.
        super.invalidate()
        val h = mode.hashCode()
        val h1 = ((h * 31 + actionMode) * 31 + seatIndex) * 31 + chatIndex
        val h2 = (h1 * 31 + cursor) * 31 + controller.activity.srvChat.size
        val h3 = (h2 * 31 + (if (controller.isRtcReady()) 1 else 0)) * 31 + (if (controller.activity.amRoomBoss()) 1 else 0)
        val h4 = h3 * 31 + (if (draft.isEmpty()) 0 else 1)
        val h5 = (h4 * 31 + 9) * 31 + roomName.hashCode()
        val h6 = h5 * 31 + (controller.activity.srvRoom?.let { r ->
            val n = Math.min(r.seats.size, 9)
            var sh = r.seats.size
            for (i in 0 until n) { val seat = r.seats[i]; sh = (sh * 31 + seat.status.ordinal) * 31 + (if (seat.ready) 1 else 0); sh = sh * 31 + seat.nickname.hashCode(); sh = sh * 31 + seat.roomId.hashCode() }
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
        // announcePosted coalesces several invalidations in one frame into a single
        // TYPE_WINDOW_CONTENT_CHANGED event.
        if (enabled && !announcePosted) {
            announcePosted = true
            post {
                announcePosted = false
                sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            }
        }
    }

    /**
     * An index out of range maps to the last entry, "more". With voice off the list is 0, 1, 3, so
     * index 2 also gives 3.
     */
    fun clampedItemIndex(i: Int) =
        itemIndices().let { if (i in it.indices) it[i] else it.last() }

    fun itemDescription(index: Int): String = when (clampedItemIndex(index)) {
        0 -> "输入框，双击打字" + if (draft.isBlank()) "" else "。现在写着：$draft"
        1 -> if (draft.isBlank()) "发送按钮，双击发送。现在输入框是空的，先双击输入框打字。" else "发送按钮，双击把「$draft」发到公屏。"
        2 -> if (controller.isRtcReady()) micStatusText() + "。双击闭麦。" else micStatusText() + "。双击开麦，就能和房间里的人说话。"
        else -> "更多，双击打开。里面有房间成员、音量调节、麦克风降噪和声音来源。"
    }

    fun updateContentDescription() {
        // While muted the previous description is kept.
        if (AppHelpersKt.accessibilityMuted) return
        val desc = "房间 $roomName，当前焦点：$focusDescription"
        if (contentDescription != desc) contentDescription = desc
    }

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
                // Only the room owner can move focus to the info slot; for others focus stays put
                // and nothing is redrawn.
                if (!controller.activity.amRoomBoss()) return
                mode = 0
                actionMode = 0
            }

            // FALLBACK leaves focus unchanged and skips the redraw.
            ModeOption.FALLBACK -> return
        }
        invalidate()
    }

    /**
     * Returns true only while the text is animating, so the caller knows another frame is needed.
     * Width is capped at six "国" glyphs; longer text is clipped, marqueed when includeGgm is set,
     * or slid back and forth.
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
            // With includeGgm, text wider than six glyphs but within the full slot is drawn still
            // rather than scrolled.
            if (fullWidth <= width) {
                paint.textAlign = align
                val x = if (align == Paint.Align.LEFT) left else (left + right) / 2f
                canvas.drawText(text, x, baseY, paint)
                return false
            }
            val separator = ggmWidth * 1.5f
            val loop = fullWidth + separator
            val speed = 26f * density
            // The phase wraps every text width plus a 1.5-glyph gap, moving 26 dp per second; the
            // second copy drawn one loop to the right fills the gap so the marquee never shows
            // empty space.
            val phase = -((SystemClock.uptimeMillis().toDouble() * speed / 1000.0) % loop).toFloat()
            canvas.save(); canvas.clipRect(left, baseY - paint.textSize * 1.25f, right, baseY + paint.textSize * 0.45f)
            paint.textAlign = Paint.Align.LEFT
            canvas.drawText(text, left + phase, baseY, paint)
            canvas.drawText(text, left + phase + loop, baseY, paint)
            canvas.restore(); addRect(left, baseY - paint.textSize * 1.25f, right, baseY + paint.textSize * 0.45f)
            return true
        }
        val start = if (align == Paint.Align.LEFT) left else (left + right) / 2f - maxWidth / 2f
        val shift = fullWidth - maxWidth
        // An overflow of at most 1 dp is drawn unclipped and still instead of sliding.
        if (shift <= 1f * density) {
            paint.textAlign = align
            val x = if (align == Paint.Align.LEFT) left else (left + right) / 2f
            canvas.drawText(text, x, baseY, paint)
            return false
        }
        // The slide runs at 24 dp per second, clamped to 0.9–6 s, with a 1.4 s hold at each end.
        // Example: a 48 px overflow at density 2 slides for 1000 ms in a 3800 ms cycle.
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

    companion object {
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

        fun itemKey(item: AppHelpersKt): String = when (item) {
            is PageEvent -> "bar:${item.page}"
            ModeOption.PRIMARY -> "bgm"
            is KindHolder -> "seat:${item.kind}"
            is LevelTag -> "chat:${item.level}"
            is ValueHolder -> "input:${item.value}"
            ModeOption.SECONDARY -> "info"
            ModeOption.FALLBACK -> "none"
        }

        fun withAlpha(color: Int, alpha: Int): Int =
            (color and 0x00ffffff) or (alpha.coerceIn(0, 255) shl 24)

        fun itemIndices(): IntArray =
            if (FeatureFlags.isEnabled("voice"))
                intArrayOf(0, 1, 2, 3)
            else
                intArrayOf(0, 1, 3)

        fun volumeColor(): Int {
            val vol = AppHelpersKt.adjustedVolume(AppSettings.bgTransparency).coerceIn(0, 100)
            // Maps a 0–100 volume to a 0–255 alpha over a fixed base color. Example: 40 gives
            // alpha 102, that is 0x660A0E16.
            val alphaByte = Math.round(vol * 255f / 100f)
            return (alphaByte shl 24) or 0x000A0E16
        }
    }

}
