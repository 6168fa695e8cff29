package com.torrato.ddz

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeProvider
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class RoomView(context: Context) : View(context) {

    lateinit var controller: Controller

    var announcePending = false
    private var cachedLocale = ""

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val a11yLazy = lazy { RoomA11yProvider(this) }
    private val a11y: AccessibilityNodeProvider get() = a11yLazy.value

    private val lazyLayout = lazy { DashPathEffect(floatArrayOf(10f, 6f), 0f) }

    private val dashRing get() = lazyLayout.value

    private lateinit var bottomGradient: RadialGradient
    private var background: Bitmap? = null
    var mode: Int = 0
    val atSpeakBar: Boolean get() = mode == 3
    var seatIndex: Int = 0
    var chatIndex = 0
    lateinit var barRects: ArrayList<RectF>
    lateinit var chatRects: ArrayList<RectF>
    lateinit var chatHitRects: ArrayList<RectF>
    lateinit var bottomItems: ArrayList<RectF>
    private lateinit var bounds2: Rect
    private lateinit var bounds: RectF
    private lateinit var bounds3: RectF
    private lateinit var coords: FloatArray
    private var actionMode = 0
    private val layoutCache = HashMap<Any, Any>()
    private val keyMap = HashMap<Any, Any>()

    var inlineTyping: Boolean = false
        set(v) { if (field != v) { field = v; invalidate() } }

    private var draft = ""
    val draftText: String
        get() = draft

    fun setDraftLive(s: String) { if (draft != s) { draft = s; invalidate() } }

    /**
     * Counts as one line when there is no layout yet.
     */
    val draftLines: Int get() { return layoutLines()?.size ?: 1 }

    private lateinit var gestureHandler: TouchTracker
    var cursor = 0; private set
    var lastFocusKey: String? = null
    var needsRedraw = true

    var holdSink: TouchGestureListener? = null

    var dirty: Boolean = true
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var availableHeight = 0f
    private var gameRunning = false
    private var animDuration: Long = 200L
    private var animDuration2: Long = 0L
    private var imageRequested = false
    private var gradient: LinearGradient? = null
    private var backgroundSongName: String? = null

    fun announceFocus(retry: Boolean) {
        val payloads = when (mode) {
            0 -> listOf(TextPayload(statusText(actionMode)))
            1 -> {
                val room = controller.activity.srvRoom ?: return
                val seat = room.getSeat(seatIndex)
                // Non-hosts get no double-tap hint on an empty seat.
                val idle = seat.state == SeatState.EMPTY && !controller.activity.srvHost
                val hint = if (idle) "滑一下换一个位子。"
                           else "滑一下换一个位子，双击对着这个位子动手。"
                // The hint is added only on a repeat request, keeping normal moves short.
                if (retry) listOf(TextPayload(describeSeat(seatIndex)), TextPayload(hint))
                else listOf(TextPayload(describeSeat(seatIndex)))
            }
            2 -> {
                val msgs = controller.activity.srvChat
                // chatIndex counts back from the newest message. With 5 messages, index 0 is
                // msgs[4] ("第 5 条") and index 4 is msgs[0] ("第 1 条").
                val msg = msgs.getOrNull(msgs.size - 1 - chatIndex)
                val cursorPrefix = if (announcePending) { announcePending = false; "公屏列表。" } else ""
                when (msg) {
                    null -> listOf(TextPayload("${cursorPrefix}公屏上还没有消息。"))
                    else -> {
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
     * Focus moves to the nearest area in the requested direction, else to the neighbouring entry
     * in list order. Returns false and, unless silent, speaks an edge notice when nothing is left.
     */
    fun moveFocus(forward: Boolean, horizontal: Boolean, silent: Boolean): Boolean {
        // 每个可聚焦区域的编号：顶部按钮从 1 起，座位从 101 起，公屏为 201，底部操作区从 301 起，背景音乐为 401
        val entries = ArrayList<Pair<Int, RectF>>(48)
        for (i in barRects.indices) entries.add((1 + i) to barRects[i])
        // Added after the top bar and before the seats, so stepping in list order goes bar,
        // background music, seats, chat, bottom row.
        if (bounds.width() > 1f) entries.add(401 to bounds)  // mode 4 单一元素
        for (i in chatRects.indices) entries.add((101 + i) to chatRects[i])
        if (!bounds3.isEmpty) entries.add(201 to RectF(bounds3))
        for (i in bottomItems.indices) entries.add((301 + i) to bottomItems[i])

        // 当前焦点 id
        val currentId = when (mode) {
            // -1 means the index is out of range; the fallback below then jumps to the first entry
            // going forward or the last going back.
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
                        val overlapV = min(fromRect.bottom, d.bottom) - max(fromRect.top, d.top)
                        // Rects that only touch edges have zero overlap and are not treated as the
                        // same row.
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
                if (fromIdx < 0) targetId = if (forward) entries.first().first else entries.last().first
                else {
                    val ti = fromIdx + (if (forward) 1 else -1)
                    // There is no wrap-around; past either end this falls through to the edge
                    // notice.
                    if (ti in entries.indices) targetId = entries[ti].first
                    // else: 越界不包绕，播边界
                }
            }
        }
        val resolved = targetId
        if (resolved != null) {
            when {
                // Ids above 401 match nothing and fall through to the edge notice.
                resolved >= 401 -> if (resolved == 401) { mode = 4; onFocusChanged(silent); return true }
                resolved >= 301 -> { mode = 3; cursor = resolved - 301; onFocusChanged(silent); return true }
                resolved >= 201 -> {
                    val oldMode = mode; mode = 2; chatIndex = resolved - 201
                    // Set only when entering the chat from another area, so the list name is
                    // spoken once; announceFocus clears it.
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

    fun buildReadout(): String {
        // cursor is pointed at each slot because clampedItemIndex and the labels read it. It is
        // restored at the end so the real focus does not move.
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

    fun updateGradients() {
        // Skipped until the view has a height, so bottomGradient stays unset before the first
        // size.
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
            // Records the skin these colours were built from.
            cachedLocale = ThemeConfig.effectiveSkin
        }
    }

    /**
     * Uses the same id scheme as moveFocus. A chat id past the list gives null through getOrNull.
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

    fun focusAt(x: Float, y: Float, force: Boolean) {
        val element = hitTest(x, y)
        val key = focusKeyOf(element)
        // Repeated hits on the same element are ignored unless forced, so dragging a finger across
        // one area speaks once.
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
                // Speaks the room status and returns, skipping announceFocus.
                announce(listOf(TextPayload(roomStatus(false)))); return
            }
            // Outside any element, feedback plays only on a forced call. announceFocus then
            // repeats the current focus unchanged.
            ModeOption.FALLBACK -> { if (!force) return; controller.playMenuSound("position"); Haptics.instance.playPosition() }
            else -> return
        }
        announceFocus(false)
    }

    fun micStatusText(): String = if (controller.isRtcReady) "麦克风，已开麦" else "麦克风，没开麦"

    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider = a11y

    override fun isClickable(): Boolean = true
    /**
     * Reports handled whatever the superclass does.
     */
    override fun performClick(): Boolean { super.performClick(); return true }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Shifts the event into the same coordinate space as the layout rects. This changes the
        // event that is passed in.
        if (Ui.topInset != 0f) e.offsetLocation(0f, -Ui.topInset)
        gestureHandler.onTouchEvent(e)
        // Always consumed so the gesture tracker gets the rest of the stream.
        return true
    }

}
