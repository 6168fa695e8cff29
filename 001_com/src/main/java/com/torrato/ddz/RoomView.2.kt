package com.torrato.ddz

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import util.Keys

import java.util.ArrayList
import java.util.HashMap
import kotlin.math.min

class RoomView(@JvmField val controller: RoomController) : View(controller.activity) {
    val density = resources.displayMetrics.density

    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)      // buttons, level bars, small fills
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val accentPaint = Paint()                         // full-screen linear gradient
    val bubblePaint = Paint()                         // full-screen radial gradient
    val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    val textBounds: Rect
    val lazyResource: Lazy<Any?>
    val panel: RoomPanel
    val stateMap: HashMap<Any?, Any?>

    var roomRect: RectF? = null
    val chatRect = RectF()
    val musicRect: RectF
    val musicHitRect: RectF
    val barRects = ArrayList<RectF>()
    val chatRects = ArrayList<RectF>()
    val barLevels: FloatArray
    val dirtyRects: Array<RectF>
    val barInterval: Long
    val fadeDuration: Long

    var gradient: LinearGradient? = null
    var bottomGradient: RadialGradient? = null
    var frostSnapshot: Bitmap? = null
    var backgroundSongName: String? = null
    var cachedLocale: String? = null
    var focusKey: String? = null
    var draft: String? = null
    var contentBottom = 0f
    var chatBottom = 0f
    var contentHeight = 0f
    var availableHeight = 0f
    var viewWidth = 0f
    var viewHeight = 0f
    var animStart = 0L
    var animDuration = 0L
    var nextBarTick = 0L
    var randomSeed = 0L
    var chatIndex = 0
    var selectedSeat = 0
    var cursor = 0
    var pressY = -1f
    var cardHeight = 0f
    var hitRect: RectF? = null
    var needsRedraw = false
    var hasBgImage = false
    var isDragging = false
    var gameRunning = false
    var inlineTyping = false

    var mode = 0
    var actionMode = 0
    var scrollOffset = 0
    var bgOffsetY = 0

    var dirtyCount = 0
    var hasHighlight = false
    var draftLines: List<String>? = null
    var highlightPids: Set<*>? = null
    var dimPids: Set<*>? = null
    var flagPids: Set<*>? = null

    fun drawRoom(canvas: Canvas) {
        val activity = controller.activity
        val server = activity.srvRoom
        val messages = activity.srvChat
        val insets = Ui

        // Once the keyboard is closed, the frosted snapshot and the scroll and background offsets
        // are discarded together.
        if (insets.imeInset <= 0f) {
            val snapshot = frostSnapshot
            if (snapshot != null) {
                frostSnapshot = null
                scrollOffset = 0
                bgOffsetY = 0
                GameLog.flow("公屏磨砂 | 丢掉底片 ${snapshot.width}x${snapshot.height}")
            }
        }
        // Rebuild the cached gradient shaders after a skin change.
        if (cachedLocale != SkinStore.effectiveSkin()) updateGradients()
        accentPaint.shader = gradient
        accentPaint.color = Color.WHITE
        canvas.drawRect(0f, 0f, viewWidth, viewHeight, accentPaint)
        val bgSlot = insets.imageSlot(true)
        hasBgImage = bgSlot >= 0
        if (bgSlot >= 0) {
            BackgroundImageCache.drawCover(canvas, viewWidth, viewHeight, bgSlot,
                blurred = true, holdPrevious = false, invalidator = ::invalidate)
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

        // Per-frame flags are reset here; the drawing below sets them again through
        // drawScrollingText and addRect.
        needsRedraw = false
        hasHighlight = false
        dirtyCount = 0
        highlightPids = activity.rtc.activePids()
        dimPids = activity.rtc.activeParticipantIds()
        flagPids = activity.rtc.peers.asSequence().filter { it.isListener }.map { it.pid }.toSet()
        canvas.save()
        // Everything below is drawn shifted by topInset. Dirty rects are kept in unshifted
        // coordinates, so topInset is added back when they are invalidated.
        canvas.translate(0f, insets.topInset)

        draftLines = layoutLines()
        val draftH = if (draftLines != null) 16f * density else 0f
        // Reserves 62.4dp for the bottom bar, plus 16dp while draft lines exist. contentBottom is
        // then lifted above the keyboard.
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
            // The draw call comes before "|| needsRedraw" so it always runs. With the operands
            // swapped, short-circuiting would skip drawing the room name once a redraw was already
            // pending.
            needsRedraw = drawScrollingText(
                canvas, server.roomName, room.left, room.right, room.top + 20f * density,
                Paint.Align.LEFT, false,
                shouldAnnounce("room", server.roomName, mode == 0 && actionMode == 0)
            ) || needsRedraw
            val humans = server.countHumans()
            val bots = server.countBots()
            val sub = if (server.gameDef.showSeats())
                "房号 ${server.chatHint.ifBlank { server.roomId }} · ${humans + bots} 人在座"
            else "房号 ${server.chatHint.ifBlank { server.roomId }} · ${humans + bots} / ${server.requiredPlayers} 人"
            textPaint.typeface = Typeface.DEFAULT
            textPaint.color = if (hasBgImage) insets.sub() else SkinStore.resolveColor("#8C9AAE")
            textPaint.textSize = if (AppSettings.isFlagEnabled()) 12f * density else 10.5f * density
            val fittedSub = AccessibilityHelper.ellipsize(sub, textPaint, room.width() + 4f * density)
            canvas.drawText(fittedSub, room.left, room.top + 38f * density, textPaint)
            if (activity.amRoomBoss() && mode == 0 && actionMode == 0 && !AppSettings.isReaderOff()) {
                val rim = 2f * density
                drawRoundBorder(canvas, RectF(room.left - 4f * density, room.top - rim, room.right + 4f * density, room.bottom + rim), 12f, 1.6f)
            }
        }

        // Right side: one rounded shortcut button per menu entry after the first.
        barRects.clear()
        // Slot 0 holds the room rect, so barRects[i] lines up with menuLabels[i] and with
        // actionMode == i.
        barRects.add(RectF(room))
        val btnH = (if (AppSettings.isFlagEnabled()) 38f * density else 34f * density) * 0.8f
        val barTop = room.centerY() - btnH / 2f
        val barRight = viewWidth - roomX
        val gap = 6f * density
        // The space right of the room, less 8dp, is split among the buttons after the first, with
        // gaps between them, then scaled to 80%. With 212dp free and 6dp gaps: (212 - 12) / 3 *
        // 0.8 ≈ 53.3dp each.
        val btnW = (barRight - room.right - 8f * density - gap * (menuLabels.size - 2)) / (menuLabels.size - 1) * 0.8f
        // The row is right-aligned to barRight using the scaled widths, so the spare 20% ends up
        // next to the room.
        val barLeft = barRight - (btnW * (menuLabels.size - 1) + gap * (menuLabels.size - 2))
        val firstReady = controller.roomStatus().first
        val solo = activity.srvRoom?.gameDef?.showSeats() == true
        // Start is offered to the host, or when the controller allows it.
        val showStart = firstReady && (activity.srvHost || controller.canStart()) && !solo
        for (i in 1 until menuLabels.size) {
            val left = barLeft + (btnW + gap) * (i - 1)
            val rect = RectF(left, barTop, left + btnW, barTop + btnH)
            // The touch target reaches 8dp above and below the drawn pill.
            val tap = RectF(rect.left, rect.top - 8f * density, rect.right, rect.bottom + 8f * density)
            barRects.add(tap)
            val selected = mode == 0 && actionMode == i && !AppSettings.isReaderOff()
            // Index 3 is "开始游戏" in menuLabels; reordering the labels moves the start styling.
            val isStart = i == 3
            // A non-host can still use Start to resume a round.
            val primed = isStart && (showStart || (!activity.srvHost && (activity.roundResumable() || activity.remoteResumeHere())))
            val enabled = !isStart || primed
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = when {
                primed -> insets.greenSolid()
                isStart -> applyAlpha(insets.green(), 56)
                selected -> applyAlpha(insets.gold(), 28)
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
            // drawRoundBorder takes its radius in dp, hence the division by density; drawRoundRect
            // takes pixels.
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
            if (drawScrollingText(canvas, barLabel(i), rect.left + gap, rect.right - gap, rect.centerY() + 4.5f * density, Paint.Align.CENTER, false, shouldAnnounce(Keys.of("bar", i), barLabel(i), barAnnounce))) needsRedraw = true
        }

        // Music marquee below the room row.
        val marqueeTop = room.bottom + 10f * density
        val bgmPhase = activity.srvRoom?.bgmPhase
        val mainTrack = bgmPhase?.currentTrack()
        val mainLit = bgmPhase?.playing == true && mainTrack != null
        val mainSong = backgroundSongName ?: mainTrack?.title ?: "背景音乐"
        val marqueeH = (if (AppSettings.isFlagEnabled()) 1.12f else 1.0f) * 44f * density
        val mr = musicRect
        mr.set(roomX, marqueeTop, viewWidth - roomX, marqueeTop + marqueeH)
        musicHitRect.set(mr.left, mr.top - gap, mr.right, mr.bottom + gap)
        val focused = mode == 4 && !AppSettings.isReaderOff()
        // gameRunning records the last focus state, so the log line appears only when focus
        // changes.
        if (focused != gameRunning) {
            gameRunning = focused; GameLog.flow("房间 | 背景音乐横条焦点=${if (focused) "进" else "出"}（lane=$mode readerOff=${AppSettings.isReaderOff()}）")
        }
        if (focused) drawRoundBorder(canvas, mr, 10f, 1.8f)
        // The text size is saved here and restored after the marquee, so the seat grid starts with
        // the size it had before.
        val savedTextSize = textPaint.textSize
        textPaint.textSize = (if (AppSettings.isFlagEnabled()) 13f else 12f) * density
        textPaint.typeface = Typeface.DEFAULT
        val textY = mr.centerY() + 4.2f * density
        val glyphBounds = Rect()
        textPaint.getTextBounds("国", 0, 1, glyphBounds)
        // The bars stand on the bottom of a full-height glyph, so they line up with the song title
        // drawn at textY.
        val levelBase = glyphBounds.bottom + textY
        val levelW = 3f * density
        val levelsWidth = 2 * levelW + 3 * levelW
        val sideInset = 12f * density
        val levelsLeft = mr.left + sideInset
        val levelMax = 18f * density
        // Level bars drift toward pseudo-random targets while the music plays.
        if (mainLit) {
            val now = SystemClock.uptimeMillis()
            if (now >= nextBarTick) {
                // Levels change at most once per barInterval; frames in between redraw the same
                // heights.
                nextBarTick = now + barInterval
                for (i in 0 until 3) {
                    // Linear congruential step masked to 31 bits, so the seed stays non-negative
                    // and seed % 1000 falls in 0..999. That maps the target into [0.18, 1.0): a
                    // remainder of 500 gives 0.5 * 0.82 + 0.18 = 0.59.
                    randomSeed = (randomSeed * 1103515245L + 12345L) and 0x7fffffffL
                    val target = (randomSeed % 1000L) / 1000f * 0.82f + 0.18f
                    val current = barLevels[i]
                    // Each tick moves a bar at most 0.5 toward its target, then keeps it within
                    // [0.18, 1]. From 0.2 toward 0.95 it goes to 0.7, and reaches the target on
                    // the next tick.
                    barLevels[i] = ((target - current).coerceIn(-0.5f, 0.5f) + current).coerceIn(0.18f, 1f)
                }
            }
        }
        for (i in 0 until 3) {
            // When the music is idle the bars rest at 0.34, 0.40 and 0.46 of levelMax. No bar is
            // ever shorter than 2dp.
            val levelH = ((if (mainLit) barLevels[i] else i * 0.06f + 0.34f) * levelMax).coerceAtLeast(2f * density)
            // Bars start two bar widths apart (6dp at 3dp wide), so the third ends 15dp from
            // levelsLeft, which is the width levelsWidth reserves before the title text.
            val levelX = (levelW + levelW) * i + levelsLeft
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = insets.ink()
            val levelRect = RectF(levelX, levelBase - levelH, levelX + levelW, levelBase)
            val levelRadius = levelW / 2f
            canvas.drawRoundRect(levelRect, levelRadius, levelRadius, fillPaint)
        }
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
        val mainProgress = if (mainTrack != null && mainTrack.durationSec > 0) {
            // bgmPhase is non-null here because mainTrack was read from it.
            val phase = bgmPhase!!
            val now = System.currentTimeMillis()
            val current = phase.currentTrack()
            val fraction = if (current != null && current.durationSec > 0) {
                val totalMs = current.durationSec * 1000
                // The position is clamped to the track length, and durationSec > 0 rules out
                // division by zero. At 45s into a 90s track the fraction is 0.5, drawn as a 180°
                // arc starting at twelve o'clock.
                phase.currentPosition(now).coerceIn(0, totalMs).toFloat() / totalMs
            } else 0f
            fraction.coerceIn(0f, 1f)
        } else 0f
        // Arcs under 0.2% (about 0.7°) are skipped.
        if (mainProgress > 0.002f) {
            strokePaint.color = insets.ink()
            canvas.drawArc(RectF(mainCx - ringR, mainCy - ringR, mainCx + ringR, mainCy + ringR), -90f, mainProgress * 360f, false, strokePaint)
        }
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = if (mainLit) insets.ink() else insets.withAlpha(insets.ink(), 143)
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
        // The chat list gets the room between the seats and chatBottom, but never less than
        // minBoxPx.
        val listH = (chatBottom - gap - chatFloor).coerceAtLeast(minBoxPx)
        val chatEnd = contentBottom - gap
        var chatTop = chatEnd - listH
        val chatMin = seatTop + 4f * density
        // The top never rises above 4dp below the seat row. If that leaves less than minBoxPx, the
        // next line pulls the top back up to chatEnd - minBoxPx, even when it then overlaps the
        // seats.
        if (chatTop < chatMin) chatTop = chatMin
        drawMessages(canvas, messages, if (chatEnd - chatTop < minBoxPx) chatEnd - minBoxPx else chatTop, chatEnd)
        drawBar(canvas, contentBottom)

        // Visible press feedback on the last touched target.
        hitRect?.let { r ->
            val age = SystemClock.uptimeMillis() - animStart
            // A positive animDuration overrides the default fadeDuration.
            val span = animDuration.takeIf { it > 0L } ?: fadeDuration
            if (age > span) hitRect = null
            else if (pressY == contentBottom) {
                // The inset shrinks from 2.5dp to 0 over the first 140ms, so at 70ms it is 1.25dp.
                val inset = (1f - (age / 140f).coerceIn(0f, 1f)) * (2.5f * density)
                val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = insets.pressFill() }
                // While dragging with a known card height the feedback is a circle sized to the
                // card instead of a rounded rect.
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
            // When redraw is needed but no rect was recorded, the whole view is invalidated.
            if (count <= 0) postInvalidateOnAnimation()
            else for (i in 0 until count) {
                val r = dirtyRects[i]
                // The +1 on right and bottom covers the pixels lost when the float edges are
                // truncated.
                postInvalidateOnAnimation(
                    r.left.toInt(), (r.top + insets.topInset).toInt(),
                    r.right.toInt() + 1, (r.bottom + insets.topInset).toInt() + 1
                )
            }
        } else if (hasHighlight) postInvalidateDelayed(33)
    }

    companion object {
        @JvmField
        val menuLabels = listOf("房间设置", "选择游戏", "游戏设置", "开始游戏")
    }
}
