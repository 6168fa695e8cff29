package com.torrato.ddz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.jvm.internal.Ref
import kotlin.text.мιо

// Stacked menu view: draws list and text pages, their items and badges, and keeps the page stack.
class MenuStackView(context: Context) : View(context) {

    var longPressArmed = false
    var onVoiceResult: ((Any?) -> Unit)? = null
    var onVoiceFinish: ((Any?) -> Unit)? = null
    val pageStack = ArrayList<DisplayPage>()
    val density: Float = context.resources.displayMetrics.density

    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val INPUT_SEND_GAP: Float
        get() = 9f * density

    private val SEND_W: Float
        get() = 78f * density

    private val SWITCH_W: Float
        get() = 46f * density

    companion object {

        val defaultPage = DisplayPage(PageKind.LIST, "", emptyList())

        fun getMenuHeight(view: MenuStackView): Float = view.calcScrollOffset(view.getF())

        /**
         * All three paints belong to the view and are reused, so each block sets style, colour,
         * size and alignment before drawing.
         */
        fun drawItem(view: MenuStackView, canvas: Canvas, item: ActionItem, r: RectF, on: Boolean, min: Boolean = false, mHint: Boolean = false) {
            val u = Ui
            val checked = item.checked
            val paint = view.strokePaint
            val textPaint = view.textPaint
            val d = view.density
            val label = item.label
            // Checked items draw only a centered label, without card, avatar, value or chevron.
            if (checked) {
                textPaint.textAlign = Paint.Align.CENTER
                textPaint.typeface = u.face(false)
                textPaint.color = if (on) u.gold() else u.sub()
                textPaint.textSize = u.labelSp(AppSettings.isFlagEnabled()) * d
                canvas.drawText(AccessibilityHelper.ellipsize(label, textPaint, r.width() - d * 24f), r.centerX(), BaseActivity.textWidthOffset(textPaint, 0.36f, r.centerY()), textPaint)
                if (on) {
                    paint.style = Paint.Style.STROKE
                    paint.color = u.goldLine()
                    paint.strokeWidth = 1.6f * d
                    // The underline spans the label plus 8dp each side, capped at 12dp inside each
                    // row edge. Example at density 1: a 100px label in a 300px row gives a
                    // half-length of min(138, 58) = 58.
                    val line = minOf(r.width() / 2f - d * 12f, textPaint.measureText(label) / 2f + d * 8f)
                    canvas.drawLine(r.centerX() - line, r.centerY() + 13f * d, r.centerX() + line, r.centerY() + 13f * d, paint)
                }
            } else {
                val rad = 14f * d
                val fill = view.fillPaint
                // Either compact mode drops the card background and outline and keeps only the
                // highlight.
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
                    canvas.drawText(AccessibilityHelper.ellipsize(label, textPaint, r.width() - d * 40f), r.centerX(), BaseActivity.textWidthOffset(textPaint, 0.36f, r.centerY()), textPaint)
                } else {
                    val value = item.displayValue()
                    val pT = r.centerY()
                    var lefX = r.left + 16f * d
                    val relY = pT
                    val avatarStyle = item.avatar
                    val avatarKey = item.avatarKey
                    val mValue = item.danger
                    // Danger items draw their avatar on the right beside the value instead of at
                    // the left edge.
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
                            paint.color = if (ThemeMode.isDark()) 0xFFFFFFFF.toInt() else 0xFF10141A.toInt()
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
                        // The shared stroke paint is put back to square caps and mitre joins so
                        // later strokes are not drawn with the rounded check style.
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
                        // Counts above 99 show as "99+".
                        val txt = if (ct > 99) "99+" else ct.toString()
                        textPaint.typeface = u.face(true)
                        textPaint.textSize = 11f * d
                        val tw = textPaint.measureText(txt)
                        // Badge width is the text plus 11dp, at least 18dp so short counts stay
                        // round. Example at density 1: 14px text gives 25px.
                        val bw = maxOf(18f * d, tw + 11f * d)
                        val bRect = RectF(valR - bw, relY - 9f * d, valR, relY + 9f * d)
                        fill.style = Paint.Style.FILL
                        fill.color = 0xFFE5484D.toInt()
                        canvas.drawRoundRect(bRect, 9f * d, 9f * d, fill)
                        textPaint.color = 0xFFFFFFFF.toInt()
                        textPaint.textAlign = Paint.Align.CENTER
                        canvas.drawText(txt, bRect.centerX(), BaseActivity.textWidthOffset(textPaint, 0.36f, relY), textPaint)
                        textPaint.textAlign = Paint.Align.RIGHT
                        valR = bRect.left - 8f * d
                    }
                    // Pinned items never show their value text.
                    if (value.isNotBlank() && !item.pinned) {
                        textPaint.color = if (disabled) u.gold() else u.sub()
                        // The value is limited to 42% of the row width so the label keeps room.
                        val v = AccessibilityHelper.ellipsize(value, textPaint, r.width() * 0.42f)
                        canvas.drawText(v, valR, BaseActivity.textWidthOffset(textPaint, 0.36f, relY), textPaint)
                        valR -= 10f * d + textPaint.measureText(v)
                    }
                    u.chevron(canvas, chevR, relY, chevSize, paint, u.faint())
                    val labelSize = u.labelSp(AppSettings.isFlagEnabled()) * d
                    textPaint.textAlign = Paint.Align.LEFT
                    textPaint.typeface = u.face(hidden || disabled)
                    textPaint.color = if (hidden) u.gold() else u.text()
                    textPaint.textSize = labelSize
                    // The label gets at least 40dp even if badges and value leave less, so it may
                    // overlap them.
                    val labelWidth = maxOf(40f * d, valR - lefX - 8f * d)
                    val note = item.note
                    val hasNote = note.isNotBlank()
                    // With a note the label moves up by the chevron size and the note is drawn
                    // 15dp below the centre.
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
            // The blank counter resets even when there is no pending text.
            blank.element = 0
        }

        fun currentSlots(view: MenuStackView): ArrayList<*> = view.buildSlots(view.getF())

        // Starts hold-to-talk on the page's input item when a long press was armed.
        fun beginHoldToTalk(view: MenuStackView, pointerCount: Int): Boolean {
            // The armed flag is cleared on every call, whatever the outcome, so one long press can
            // start recording at most once.
            val armed = view.longPressArmed
            var started = false
            view.longPressArmed = false
            // Only a single-finger press starts recording.
            if (armed && pointerCount == 1) {
                val index = inputItemIndex(view.getF())
                val item = view.getF().items.getOrNull(index)
                if (item != null && item.voiceEnabled) {
                    val canStart = item.canStartVoice
                    // A missing start check counts as a refusal.
                    if (canStart != null && canStart()) {
                        view.onVoiceResult = item.onVoiceResult
                        view.onVoiceFinish = item.onVoiceFinish
                        // Selection moves to the input item and any pressed row is released;
                        // redraws only when either actually changes.
                        if (view.getF().selectedIndex != index || view.getF().pressedIndex >= 0) {
                            view.getF().selectedIndex = index
                            view.getF().pressedIndex = -1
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
            val page = view.getF()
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
                    // The send slot is found only when a slot key equals the send label plus this
                    // fixed suffix; otherwise it stays -1 and falls into the trailing slots.
                    sendSlot = view.indexOfKey(sendLabel + "\u6309\u94ae")
                }
            }
            val leading = view.listColumns()
            val itemCount = page.items.size
            val slotCount = slots.size
            val order = ArrayList<Pair<Int, Int>>()
            // A page with no items yields an empty order even when slots exist.
            if (itemCount > 0 && slotCount > 0) {
                // Clamped so a column count larger than the slot list cannot index past it.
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
                    // When send and switch resolve to the same slot it is listed once, before the
                    // input item.
                    if (sendSlot >= 0 && sendSlot < slotCount && sendSlot != switchSlot) {
                        order.add(0 to sendSlot)
                    }
                    for (i in inputIndex + 1 until itemCount) {
                        order.add(1 to i)
                    }
                    while (slot < slotCount) {
                        // Switch and send slots were already placed beside the input item, so they
                        // are skipped here.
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

        fun pushText(view: MenuStackView, title: String, paragraphs: List<String>, closeLabel: String = "") {
            val stack = view.pageStack
            // If the top page is already a text page with this title, nothing is pushed and no
            // slide runs, so the new paragraphs are dropped; the page is still announced again
            // below.
            if (stack.isNotEmpty() && view.getF().title == title && view.getF().kind == PageKind.TEXT) {
                DebugLog.log("\u83dc\u5355 | \u6587\u672c\u300c$title\u300d\u5df2\u7ecf\u5728\u8fd9\u4e00\u5c42\u4e86\uff0c\u91cd\u65b0\u5ff5\u4e00\u904d\uff08\u7b2c ${stack.size} \u5c42\uff09")
            } else {
                val page = DisplayPage(PageKind.TEXT, title, paragraphs = paragraphs, closeLabel = closeLabel)
                // Lines are wrapped before the push so the page is complete when the slide starts.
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
            // Only unlocked, non-empty list pages take input; text pages and locked pages return
            // -1.
            if (page.kind == PageKind.LIST && !page.inputLocked && page.items.isNotEmpty()) {
                if (isInputPage(page)) {
                    // On an input page the last item is the input, whatever its type.
                    return page.items.size - 1
                }
                return page.items.indexOfLast { it.type == ItemType.INPUT }
            }
            return -1
        }

        fun deltaColor(s: String): Int =
            if (s.мιо("\u52a0")) Ui.red() else if (s.мιо("\u51cf")) Ui.green() else Ui.text()

        fun inputRect(view: MenuStackView): RectF? {
            val page = view.getF()
            // An input page uses the current rect instead of an item row.
            return if (isInputPage(page)) {
                view.getCurrentRect()
            } else {
                val index = inputItemIndex(page)
                if (index < 0) null else view.getItemRect(index)
            }
        }
    }
}
