package com.torrato.ddz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.view.accessibility.AccessibilityEvent
import kotlin.math.cos
import kotlin.math.sin

// This excerpt is one part of a larger menu panel view. It shows how the panel
// announces items and pages to accessibility services, moves the selection,
// highlights touches and draws the icons. The members below are declared in other parts:
//   private val currentPage: GameColors
//   fun describeCount(page: GameColors): String
//   fun clearHighlight(menu: MenuPanel)
//   fun describeItem(item: MenuItem): String
//   fun scrollToCurrentItem()
//   fun scrollToFocus()
//   fun buildSlots(page: GameColors): ArrayList<Pair<String?, Any?>>
//   fun findSlotForIndex(index: Int): Int
//   fun getSpeechText(): String
//   fun handleTouchDown(x: Float, y: Float): Boolean
//   fun announcePage(list: ArrayList<TextMessage>)
//   fun computePageStarts(page: GameColors): IntArray
//   fun drawArrow(canvas: Canvas, a: Float, b: Float, c: Float, d: Float, e: Float)
//   fun announceMenu(prefix: String)
//   fun buildMessages(): List<TextMessage>
//   fun invalidate()
class MenuPanel(context: Context) : View(context) {
    var animating: Boolean = false
    var animProgress: Float = 1f
    var animStarted: Long = 0
    val animDuration: Long = AppSettings.pageAnimMs
    var navForward: Boolean = true
    var activePage: GameColors? = null
    var closeProgress: Float = 0f

    var bannerLabel: Long = 0
    var lastFocusChangeTime: Long = 0

    var onSelect: ((Any) -> Unit)? = null
    var onClose: (() -> Unit)? = null

    val announcer: AnnounceBus = AnnounceBus()

    val baseSize: Float
    val density: Float = context.resources.displayMetrics.density
    val fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val strokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    val clipPath: Path = Path()

    fun announceItemEvent(idx: Int, eventType: Int) {
        // 9000 起为页面按钮，其余为列表项（从 1 开始）
        val text: String = if (idx >= 9000) {
            // A page-button id maps to a slot by offset, so 9002 is slot 2. A missing slot or a
            // null label sends no event.
            buildSlots(currentPage).getOrNull(idx - 9000)?.first ?: return
        } else {
            // List ids are 1-based, so 1 reads items[0]. An id of 0, or one past the end, sends
            // nothing.
            val item = currentPage.items.getOrNull(idx - 1) ?: return
            describeItem(item)
        }
        val ev = AccessibilityEvent.obtain(eventType)
        ev.packageName = context.packageName
        ev.className = "android.widget.Button"
        ev.contentDescription = text
        ev.isEnabled = true
        // If setSource throws, the error is reported and the event is still sent without a virtual
        // source.
        try { ev.setSource(this, idx) } catch (error: Throwable) { ErrorReporter.report(error) }
        AccessibilitySender.send(this, ev)
    }

    fun isListPlayable(): Boolean = currentPage.kind == PageType.LIST && currentPage.focusable

    fun moveSelection(delta: Int, silent: Boolean): Boolean {
        // An empty list returns false with no sound or speech, even when the call is not silent.
        if (currentPage.items.isEmpty()) {
            return false
        }
        // A running page animation is stopped and the view jumps to the focus first, so the scroll
        // below starts from a settled position.
        if (animating) {
            animating = false
            scrollToFocus()
        }
        clearHighlight(this)
        val total = currentPage.items.size
        val next = currentPage.index + delta
        val message: TextMessage
        if (next < 0) {
            // In silent mode, hitting either end returns false with no sound or speech, and the
            // index is left unchanged.
            if (silent) {
                return false
            }
            announcer.menuSfx("border")
            message = TextMessage(TextFormatter.format("已经是第一项。", getSpeechText()))
        } else {
            if (next < total) {
                currentPage.index = next
                val previousSelected = currentPage.selectedIndex
                // selectedIndex is the slot that holds the item, not the item index; the
                // comparison below uses it to tell whether the move crossed into another page.
                currentPage.selectedIndex = findSlotForIndex(currentPage.index)
                // The scroll and redraw happen even in silent mode; only the sound and speech are
                // skipped.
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
                // The page is announced only when the move landed in a different slot, paging is
                // on and there is more than one page; otherwise the menu itself is read. max(1, …)
                // counts an empty page-start array as one page.
                if (moved && AppSettings.pagingOn && kotlin.math.max(1, computePageStarts(currentPage).size) > 1) {
                    announcePage(arrayListOf(TextMessage(StringUtils.formatFive(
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
        // This is reached only at an end of the list. The border message is spoken, the index
        // stays as it was, and false is returned.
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
        // A touch that arrives less than 400 ms after the last focus change is dropped without any
        // highlight.
        if (now - lastFocusChangeTime < 400L) return
        if (handleTouchDown(x, y)) {
            Logger.flow("按下高亮 | 确认点亮手指这一块 (%.0f,%.0f)".format(x, y))
            // The follow-up runs only when the touch hit something. Its delay is bannerLabel when
            // that is positive, otherwise the page animation duration.
            postDelayed({ stopRace() }, if (bannerLabel <= 0L) animDuration else bannerLabel)
        }
    }

    fun drawIcon(canvas: Canvas, name: String, cx: Float, cy: Float, size: Float, color: Int) {
        val fill = fillPaint
        fill.color = color
        val stroke = strokePaint
        stroke.color = color
        // The paints and path are shared by every icon, and some branches change width, style or
        // alpha, so each call resets them here; for example, the slashed speaker leaves the width
        // at 2.4dp.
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
                // The slashed speaker counts as zero waves, so all three arcs are dimmed and a
                // diagonal line is drawn over them.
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
                    // All three arcs are always drawn, and those past the wave count are dimmed to
                    // alpha 56 rather than skipped. The radii are 0.30, 0.56 and 0.82 of size, and
                    // each arc spans -50° to +50°, so it opens to the right of the speaker's front
                    // edge.
                    stroke.alpha = if (sound <= waves) 255 else 56
                    canvas.drawArc(arc, -50f, 100f, false, stroke); sound++
                }
                // Full alpha is restored so later draws with the shared stroke paint are not
                // dimmed.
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
                // The arrow directions are unit vectors at 45°; with y growing downward, (0.707,
                // -0.707) points up-right and (0.707, 0.707) points down-right.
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
                    // The settings icon draws eight spokes at 45° steps, each running from 0.52 to
                    // 0.86 of size from the centre, outside the 0.30 hub.
                    val a = Math.toRadians((n * 45).toDouble())
                    canvas.drawLine(
                        cx + (cos(a) * (size * 0.52f)).toFloat(), cy + (sin(a) * (size * 0.52f)).toFloat(),
                        cx + (cos(a) * (size * 0.86f)).toFloat(), cy + (sin(a) * (size * 0.86f)).toFloat(), stroke); n++
                }
            }
            else -> {
                // Any unknown icon name falls back to a rounded square outline drawn with a 2dp
                // stroke.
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
            // An empty page-start array still counts as one page, so the page part is left out.
            val total = kotlin.math.max(1, pages.size)
            val builder = StringBuilder()
            if (page.focusable) builder.append("听见畅玩。")
            // A looping page with a non-blank head label is named by that label instead of its
            // title.
            builder.append(if (page.loop && page.headLabel.isNotBlank()) page.headLabel else page.title)
            builder.append(describeCount(page))
            // The page position is added only for lists with more than one page; for example,
            // selectedIndex 1 of 3 pages gives "，第2页，共3页".
            if (total > 1) {
                builder.append("，第")
                builder.append(page.selectedIndex + 1)
                builder.append("页，共")
                builder.append(total)
                builder.append("页")
            }
            listOf(TextMessage(StringUtils.concat2(builder.toString(), "。")))
        } else {
            // Non-list pages always state their page position, counting page.pages even when it
            // has a single entry.
            listOf(TextMessage(page.title + "，第" + (page.selectedIndex + 1) + "页，共" + page.pages.size + "页。"))
        }
        announcer.menuAnnounce(messages, true)
    }


}
