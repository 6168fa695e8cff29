package com.torrato.ddz

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

class RoomPanel(context: Context) : View(context) {
    val density = context.resources.displayMetrics.density
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    val chatRects = ArrayList<RectF>()
    val buttonRects = ArrayList<RectF>()

    var gradient: LinearGradient? = null

    var chatBottom = 0f
    var viewWidth = 0f
    var viewHeight = 0f
    var mode = 0
    var seatIndex = 0
    var chatIndex = 0
    var animStartTime = 0L

    var needsRedraw = false
    var hasHighlight = false
    var touchActive = false
    var lastDrawTime = 0L
    var lastTouchTime = 0L
    val createdAt = SystemClock.uptimeMillis()
    var scrollOffset = 0f

    var colorTag: String = ""
    var statusText: String = ""

    var dirty = true

    var cursor = 0
    var cardHeight = 0f
    var highlightIds: Set<String> = emptySet()
    var dimIds: Set<String> = emptySet()
    var activeIds: Set<String> = emptySet()

    val bounds3 = RectF()

    fun drawSeatGrid(canvas: Canvas, room: GameRoom?, cardY: Float): Float {
        chatRects.clear()
        val inset = 16f * density
        val columnGap = 36f * density
        val columns = 3
        val cardW = (viewWidth - inset * 2 - columnGap * (columns - 1)) / columns
        val targetCardH = if (AppSettings.isFlagEnabled()) 76f else 72f
        // The card height is capped at the column width so the circle never spills past its
        // column. For example, a 360 px width at density 1 gives cardW = (360 - 32 - 72) / 3 ≈
        // 85.3, so 72 is kept.
        cardHeight = min(targetCardH * density, cardW)
        val cardH = cardHeight
        val extraH = 44f * density
        val itemH = cardH + extraH
        val gap = 10f * density
        val fixedTop = cardY + 12f * density
        val fixedBottom = chatBottom - 84f * density
        val preferredStart = max(19f * density + viewHeight * 0.16f, fixedTop)
        // The inner max keeps the upper bound at or above fixedTop, because coerceIn throws when
        // its maximum is below its minimum. When the grid is taller than the space, the grid pins
        // to fixedTop.
        val top = preferredStart.coerceIn(fixedTop, max(fixedTop, fixedBottom - (itemH * 3 + gap * 2)))
        val maxVisibleSlot = fixedBottom

        for (slot in 0 until 9) {
            val col = slot % columns
            val row = slot / columns
            val itemsInRow = min(columns, 9 - row * columns)
            val rowLeft = (viewWidth - (cardW * itemsInRow + columnGap * (itemsInRow - 1))) / 2f
            val l = rowLeft + col * (cardW + columnGap)
            val t = top + row * (itemH + gap)
            val rect = RectF(l, t, l + cardW, t + itemH)
            chatRects.add(rect)
            // The rect is added before this check, so chatRects always holds all 9 slots in slot
            // order, even when lower rows fall below the visible area and are not drawn.
            if (rect.bottom > maxVisibleSlot) continue
            val seat = room?.seatAt(slot)
            val seated = seat != null && seat.status != SeatState.EMPTY
            val isHost = seat != null && room?.isHost(seat) == true
            val isBot = seat?.status == SeatState.BOT
            val isMe = room != null && GameRoom.isLocalPlayer(seat)
            val seatFocused = mode == 1 && seatIndex == slot && !AppSettings.isFocusHidden()
            val speaking = seated && seat != null && seat.roomId in highlightIds
            val lost = seated && seat != null && seat.roomId in dimIds
            val activeMic = seated && seat != null && seat.roomId in activeIds
            val cx = rect.centerX()
            val cardCy = rect.top + cardH / 2f
            val radius = cardH / 2f
            val isDark = Ui.dark()

            if (seated) {
                if (speaking && !lost) {
                    hasHighlight = true
                    // The pulse repeats every 1600 ms and runs 0 → 1 → 0. At 0 ms, cos is 1 and
                    // the pulse is 0. At 800 ms, the pulse is 1.
                    val time = (SystemClock.uptimeMillis() % 1600L) / 1600f
                    val pulse = 0.5f - cos(time * 2f * 3.1415927f) * 0.5f
                    strokePaint.style = Paint.Style.STROKE
                    strokePaint.pathEffect = null
                    strokePaint.strokeCap = Paint.Cap.BUTT
                    for (layer in 0 until 3) {
                        strokePaint.strokeWidth = (2.2f - layer * 0.5f) * density
                        // Each outer layer is fainter, and the pulse scales alpha by 0.5–1. Layer
                        // 0 ranges 77–154, and layer 2 ranges 35–70.
                        strokePaint.color = withAlpha(Ui.green(), ((154 - layer * 42) * (pulse * 0.5f + 0.5f)).toInt())
                        canvas.drawCircle(cx, cardCy, 1.6f * density * pulse + (3.2f * density * layer + (2.5f * density + radius)), strokePaint)
                    }
                }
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
                    // Leading 1 here and 2 for the background keep glow and background keys apart.
                    // Coordinates are truncated to Int, so sub-pixel moves reuse the same shader,
                    // and Long overflow simply wraps.
                    var glowKey = 1125899906842597L
                    for (part in glowParts) glowKey = glowKey * 31 + part
                    fillPaint.shader = cachedShader(glowKey, GlowGradientProvider(cx, cardCy, radius, isDark))
                    canvas.drawCircle(cx, cardCy, glowRadius, fillPaint)
                    // The paints are shared across all slots and drawTrack, so the shader is
                    // cleared or later plain fills would paint with this gradient.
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
                    // Shows only the first character, with "?" for a null or blank nickname.
                    canvas.drawText((seat?.nickname?.ifBlank { "?" } ?: "?").take(1), cx, cardCy + radius * 0.24f, textPaint)
                }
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
                // The dash effect must be cleared right after the ring. Otherwise the icon strokes
                // and later seats' rings would also be dashed.
                strokePaint.pathEffect = getDashRing()
                strokePaint.strokeWidth = 1f * density
                strokePaint.color = if (seat?.hasMic == true) (if (isDark) 0x3AFFFFFF else Ui.line()) else (if (isDark) 0x47FFFFFF else Ui.line())
                canvas.drawCircle(cx, cardCy, radius - 0.5f*density, strokePaint)
                strokePaint.pathEffect = null
                strokePaint.strokeWidth = 2f * density
                strokePaint.strokeCap = Paint.Cap.ROUND
                strokePaint.color = if (isDark) 0x66FFFFFF else Ui.faint()
                if (seat?.hasMic == true) {
                    val iconCy = cardCy - radius * 0.02f
                    val capR = radius * 0.56f / 2f
                    canvas.drawArc(RectF(cx - capR, iconCy - capR, cx + capR, iconCy + capR), 180f, 180f, false, strokePaint)
                    canvas.drawRoundRect(RectF(cx - capR, iconCy, cx + capR, cardCy + radius * 0.4f), radius * 0.1f, radius * 0.1f, strokePaint)
                } else {
                    val iconR = radius * 0.32f
                    canvas.drawLine(cx - iconR, cardCy, cx + iconR, cardCy, strokePaint)
                    canvas.drawLine(cx, cardCy - iconR, cx, cardCy + iconR, strokePaint)
                }
                // The ROUND cap is restored to BUTT so the next slot's strokes start from the same
                // state.
                strokePaint.strokeCap = Paint.Cap.BUTT
            }
            if (seatFocused) drawRingButton(canvas, cx, cardCy, radius + 5f*density, 2f)

            val labelY = rect.top + cardH + 22f * density
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.textSize = (if (AppSettings.isFlagEnabled()) 14.5f else 12.5f) * density
            textPaint.color = if (seat == null || lost) getHintColor() else if (seated) Ui.text() else getTextColor()
            // Unseated slots are labelled by their 1-based number.
            val nick = if (seat == null || !seated) "${slot + 1} 号位" else seat.nickname.ifBlank { "玩家" }
            // A true return means more frames are needed, so it requests a redraw.
            if (drawScrollingText(canvas, nick, rect.left + 2f * density, rect.right - 2f * density, labelY, Paint.Align.CENTER, true, !AudioUtils.enabled)) {
                needsRedraw = true
            }

            textPaint.textSize = (if (AppSettings.isFlagEnabled()) 11f else 9.5f) * density
            textPaint.typeface = if (!isHost && !isMe && (room == null || seat == null || !seated || !room.canRejoin(seat))) Typeface.DEFAULT else Typeface.DEFAULT_BOLD
            textPaint.color = if (seat == null) getHintColor()
                else if (isHost || (room != null && seated && room.canRejoin(seat))) Ui.gold()
                else if ((isMe && seat.ready) || (!isMe && !isBot && seated && seat.ready)) Ui.green()
                else getTextColor()
            val isAdmin = room != null && seat != null && seated && room.canRejoin(seat)
            // The order matters: host outranks admin, which outranks bot and "you". An empty label
            // adds no badge.
            val roleLabel = if (room == null) "" else if (seat == null) "本玩法用不到" else if (!seated && seat.hasMic) "已锁定" else if (!seated) "双击安排" else if (isHost) (if (isMe) "你 · 房主" else "房主") else if (isAdmin) (if (isMe) "你 · 管理员" else "管理员") else if (isBot) "电脑" else if (isMe) "你" else ""
            val badges = ArrayList<String>(3)
            if (roleLabel.isNotEmpty()) badges.add(roleLabel)
            if (seat != null && seated && seat.status == SeatState.HUMAN) badges.add(if (seat.ready) "已准备" else "未准备")
            // Speaking takes precedence over mic-on, and neither shows while offline.
            if (speaking && !lost) badges.add("在说话") else if (activeMic && !lost) badges.add("麦开")
            if (lost) badges.add("离线")
            val subtitle = badges.joinToString(" · ")
            if (subtitle.isNotEmpty()) {
                textPaint.color = if (lost) Ui.faint() else if (speaking) Ui.green() else textPaint.color
                canvas.drawText(ErrorText.ellipsize(subtitle, textPaint, rect.width() - 4f * density), cx, labelY + 15f * density, textPaint)
            }
        }
        // This is the bottom of the full 3-row grid, even when rows past fixedBottom were skipped.
        return top + itemH * 3 + gap * 2
    }

    fun drawTrack(canvas: Canvas, focused: Boolean, left: Float, top: Float, height: Float, right: Float) {
        val trackTop = top + 2f * density
        val trackBottom = top + height - 2f * density
        // Tracks shorter than 6 dp after the 2 dp insets, or narrower than 12 dp after clamping,
        // are not drawn at all.
        if (trackBottom - trackTop < 6f * density) return
        val cleanLeft = left.coerceAtLeast(2f * density)
        val cleanRight = right.coerceAtMost(viewWidth - 4f * density)
        if (cleanRight - cleanLeft < 12f * density) return
        val rect = RectF(cleanLeft, trackTop, cleanRight, trackBottom)
        // Half the height gives fully rounded pill ends.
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

    fun moveSelection(direction: Int, sound: Boolean): Boolean {
        if (mode == 2) {
            if (direction > 0) {
                mode = 3
                cursor = 0
            } else {
                // Before the first grid draw, chatRects is empty, so there is no seat to move back
                // to.
                if (chatRects.isEmpty()) return false
                mode = 1
                // Moving back from mode 2 lands on the last seat.
                seatIndex = chatRects.size - 1
            }
            onFocusChanged(sound)
            return true
        }
        // Modes other than 2 and 3 move focus through moveFocus.
        if (mode != 3) return moveFocus(direction > 0, true, sound)
        val forward = direction > 0
        val items = itemIndices()
        val current = items.indexOf(clampedItemIndex(cursor))
        // If the cursor no longer maps to an item, focus moves as in the other modes.
        if (current < 0) return moveFocus(forward, true, sound)
        val target = current + if (forward) 1 else -1
        if (target in items.indices) cursor = target
        else {
            if (forward) {
                // Going past the last item leaves the focus unchanged and returns false.
                showNotice("这是最后一个了，再往右没有按钮了。")
                return false
            }
            // Going before the first item returns to mode 2 at its first entry.
            mode = 2
            chatIndex = 0
        }
        onFocusChanged(sound)
        return true
    }
}
