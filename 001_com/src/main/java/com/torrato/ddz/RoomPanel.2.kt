package com.torrato.ddz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View

class RoomPanel(context: Context) : View(context) {

    companion object {
        @JvmField
        val menuLabels = listOf("房间设置", "选择游戏", "游戏设置", "开始游戏")
    }

    // 折行缓存：文字、可用宽度、字号不变时不重算
    @JvmField var isScrolling = false
    @JvmField var imageRequested = false
    @JvmField var backgroundSongName: String? = null
    @JvmField var cachedLargeText: Boolean = false
    @JvmField var chatIndex = 0
    @JvmField var cursor = 0
    @JvmField var topIndex = 0
    @JvmField var sideIndex = 0
    @JvmField var hasHighlight = false
    @JvmField var viewHeight = 0f
    @JvmField var cachedLines: List<String>? = null
    @JvmField var viewWidth = 0f
    @JvmField var cachedText: String? = null
    @JvmField var animStartTime = 0L
    @JvmField var bottomGradient: RadialGradient? = null
    @JvmField var draftLines: List<String>? = null
    @JvmField var availableHeight = 0f
    @JvmField var inlineTyping = false

    lateinit var controller: GameState

    @JvmField var mode = 0
    @JvmField var draft = ""
    @JvmField var density = 0f

    lateinit var fillPaint: Paint
    lateinit var textPaint: Paint
    lateinit var strokePaint: Paint
    lateinit var iconPaint: Paint
    lateinit var labelPaint: Paint
    lateinit var borderPaint: Paint

    @JvmField val topItems = ArrayList<RectF>()
    @JvmField val sideItems = ArrayList<RectF>()

    // 输入栏各控件的点击区，每次绘制时重建
    @JvmField val bottomItems = ArrayList<RectF>()

    @JvmField val cache = HashMap<String, Any>()
    @JvmField var statusText: String? = null
    @JvmField var highlightIds: Set<String> = emptySet()
    @JvmField var lastLength = 0
    @JvmField var dragStartY = 0f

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
        // Layout runs right to left: send at the right margin, then voice only when docked, then
        // more, and the input box takes what is left. Example at density 2, width 1080, docked:
        // send 977.6–1057.6, voice 883.2–963.2, more 788.8–868.8, input 22.4–774.4.
        val inputRight = (if (dock) voiceRect.left else sendRect.left) - btnGap
        val moreRect = RectF(inputRight - btnSize, btnTop, inputRight, btnBottom)
        val inputRect = RectF(gap, barTop, moreRect.left - btnGap, barBottom)

        // In mode 3 clampedItemIndex(cursor) 0..3 selects input, more, voice and send; nothing is
        // shown selected while the reader setting is off.
        val voiceSelected = mode == 3 && clampedItemIndex(cursor) == 0 && !AppSettings.isReaderOff()
        val moreDockSelected = mode == 3 && clampedItemIndex(cursor) == 1 && !AppSettings.isReaderOff()
        val voiceDockSelected = mode == 3 && clampedItemIndex(cursor) == 2 && !AppSettings.isReaderOff()
        val sendSelected = mode == 3 && clampedItemIndex(cursor) == 3 && !AppSettings.isReaderOff()

        // 输入框
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = if (voiceSelected) Ui.goldFill() else if (dayN) volumeColor() else 0xE6FFFFFF.toInt()
        canvas.drawRoundRect(inputRect, rect, rect, fillPaint)
        strokePaint.style = Paint.Style.STROKE
        strokePaint.pathEffect = null
        if (voiceSelected) {
            // drawRoundBorder takes the corner radius in dp, so the pixel radius is divided back.
            drawRoundBorder(canvas, inputRect, rect / density, 2f)
        } else {
            strokePaint.color = Ui.line()
            strokePaint.strokeWidth = density
            canvas.drawRoundRect(inputRect, rect, rect, strokePaint)
        }

        val flag = AppSettings.isFlagEnabled()
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = (if (flag) 13.5f else 12f) * density
        // 就地编辑时不画草稿文字
        if (!inlineTyping) {
            if (draft.isBlank()) {
                textPaint.color = Ui.faint()
                canvas.drawText("说点什么……", inputRect.left + density * 14f, inputRect.centerY() + density * 4f, textPaint)
            } else {
                textPaint.color = Ui.text()
                // Without wrapped lines the whole draft is drawn as a single line.
                val lines = draftLines ?: listOf(ErrorText.wrapLines(draft, textPaint, inputRect.width() - density * 36f))
                val lineH = density * 16f
                // Centres the block vertically: three lines start one 16dp line above centre +
                // 5dp.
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
                        // The inner ring's alpha ranges 77–154 and the outer ring's 53–106,
                        // following pulse.
                        strokePaint.color = withAlpha(Ui.green(), ((154 - i * 48) * (pulse * 0.5f + 0.5f)).toInt())
                        // The radius is r + inset, plus 2.6dp per ring, plus up to 1.2dp of pulse.
                        canvas.drawCircle(midX, midY, 1.2f * density * pulse + (2.6f * density * i + (inset + r)), strokePaint)
                    }
                }
            }

            fillPaint.style = Paint.Style.FILL
            fillPaint.color = if (voiceDockSelected) Ui.goldFill() else when {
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
            // The paints are shared across every button, so cap, join and width are reset after
            // the icon.
            strokePaint.strokeCap = Paint.Cap.BUTT
            strokePaint.strokeJoin = Paint.Join.MITER
            strokePaint.strokeWidth = 1.8f * density

            // 麦克风关：在图标上画一条斜线（粗底线 + 细中线，圆头）
            if (!rtc) {
                val off = (if (AppSettings.isFlagEnabled()) 7.6f else 6.8f) * density
                strokePaint.style = Paint.Style.STROKE
                strokePaint.pathEffect = null
                strokePaint.strokeCap = Paint.Cap.ROUND
                // The thick pass in the fill's contrast colour goes first so the thin slash on top
                // stays separate from the icon strokes.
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
        val iconTint2 = if (moreDockSelected) { if (!dayN) Ui.text() else 0xFFFFFFFF.toInt() } else if (!hasDraft) Ui.sub() else if (!dayN) Ui.text() else 0xFFFFFFFF.toInt()
        // 箭头：一条竖线加两条斜线
        val ck = morePx / 2f
        val ckMidX = mCx; val ckMidY = mCy
        val armTop = ckMidY - 0.92f * ck
        strokePaint.style = Paint.Style.STROKE
        strokePaint.pathEffect = null
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.strokeJoin = Paint.Join.ROUND
        strokePaint.strokeWidth = 1.8f * density
        strokePaint.color = iconTint2
        // The shaft runs from ck below centre to 0.92·ck above it, and each arm reaches
        // 0.31·morePx back from the tip.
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
        // The three lines sit at centre − step, centre and centre + step; at 16dp and density 2
        // the step is 10px.
        val armStep = ellPx / 3.2f                              // 三线上下等距
        strokePaint.style = Paint.Style.STROKE
        strokePaint.pathEffect = null
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.strokeWidth = 1.6f * density
        strokePaint.color = dotColor
        var y = sendCy - armStep
        for (i in 0 until 3) {
            canvas.drawLine(armL, y, armR, y, strokePaint)
            y += armStep
        }
        strokePaint.strokeCap = Paint.Cap.BUTT

        // 触控点击区（略大于视觉）
        val pad = density * 3f
        val padY = density * 4f
        // The input area is not padded; button areas gain 3dp sideways and 4dp vertically. Voice
        // is added only when docked, so later indices shift by one without it.
        bottomItems.add(inputRect)
        bottomItems.add(RectF(moreRect.left - pad, moreRect.top - padY, moreRect.right + pad, moreRect.bottom + padY))
        if (dock) bottomItems.add(RectF(voiceRect.left - pad, voiceRect.top - padY, voiceRect.right + pad, voiceRect.bottom + padY))
        bottomItems.add(RectF(sendRect.left - pad, sendRect.top - padY, sendRect.right + pad, sendRect.bottom + padY))
    }

    override fun onDraw(canvas: Canvas) {
        // 绘制期间打开该开关，结束（含异常）后关闭
        SkinStore.useImageBg = true
        try { SkinStore.refreshTheme(); onDraw3(canvas) }
        finally { SkinStore.useImageBg = false }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Kept at least 1 so a height at or under the top inset never yields zero or a negative
        // value.
        viewWidth = w.toFloat(); viewHeight = h.toFloat(); availableHeight = (viewHeight - Ui.topInset).coerceAtLeast(1f); updateGradients()
    }

    // 草稿在输入框一行放不下时折成多行；放得下或无法排版时返回 null
    fun layoutLines(): List<String>? {
        // Returns null before the view is measured or when the draft is blank.
        if (draft.isBlank() || viewWidth <= 0f) return null
        val gap = 11.2f * density
        val btnGap = 7.2f * density
        val btnSize = density * 40f
        val dock = FeatureFlags.isEnabled("voice")
        // 可用宽度：去掉两侧边距、各按钮及文字内边距
        val realW = viewWidth - gap - btnSize - btnGap - (if (dock) btnSize + btnGap else 0f) -
            btnSize - btnGap - gap - 36f * density
        if (realW <= 0f) return null
        val flag = AppSettings.isFlagEnabled()
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = (if (flag) 15.5f else 13.5f) * density
        // The cache is reused only while isScrolling is set, the draft is the same String
        // instance, the width stored in dragStartY equals realW and the text-size flag is
        // unchanged.
        if (isScrolling && cachedText === draft && dragStartY == realW && cachedLargeText == flag) return cachedLines
        // Null means the draft fits on one line, which drawBar reads as "no extra height, pill
        // corners".
        val lines = if (textPaint.measureText(draft) <= realW) null
        else AudioUtils.wrapTextLines(draft, realW, realW, MeasureTextLambda(this, 1))
        cachedText = draft; dragStartY = realW; cachedLargeText = flag; cachedLines = lines; isScrolling = true
        return lines
    }

    /**
     * Item 1 shows the room's game name, or the default label when blank; item 3 reads "进入游戏" for
     * a non-host who can resume. An index outside the list gives an empty label.
     */
    fun labelFor(i: Int): String =
        if (i == 1) { controller.activity.srvRoom?.gameDef?.roomName.orEmpty().ifBlank { "选择游戏" } }
        else if (i == 3 && !controller.activity.srvHost && (controller.activity.roundResumable() || controller.activity.remoteResumeHere())) "进入游戏"
        else menuLabels.getOrElse(i) { "" }

    fun hintFor(i: Int): String = when (i) {
        0 -> TextFormat.TextFormatter.formatPair("这是输入框，双击可以打字。", if (draft.isBlank()) "" else TextFormat.TextFormatter.formatPair("现在写着：", draft))
        1 -> "这是发送按钮，双击把输入框里的话发出去。"
        2 -> TextFormat.TextFormatter.formatSentence("这是", micStatusText(), "。", if (controller.isRtcReady()) "双击闭麦。" else "双击开麦。")
        else -> "这是更多，双击打开更多功能。里面有房间成员、音量调节、降噪、回声消除和声音来源。"
    }

    fun setDraft(s: String) {
        draft = s
        mode = 3
        // Enters mode 3 with the cursor on the slot holding item 1; if none holds it, the first
        // slot.
        cursor = itemIndices().indexOf(1).coerceAtLeast(0)
        invalidate()
    }
}
