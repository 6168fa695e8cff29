package com.torrato.ddz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.accessibility.AccessibilityEvent

class RoomView(context: Context) : View(context) {

    companion object {
        @JvmField
        val menuLabels = listOf("房间设置", "选择游戏", "游戏设置", "开始游戏")
    }

    var contentHeight = 0f
    var backgroundSongName: String? = null
    var announcePending = false
    // 公屏焦点：倒数第几条（0 是最新一条）
    var chatCursor = 0
    var inputCursor = 0
    var seatCursor = 0
    var dirty = false
    var lobbySpeechAnchor = System.currentTimeMillis()
    var chatJustOpened = false
    var toolbarCursor = 0
    var rectCount = 0
    val controller: ChatSender = ChatSender()
    // 0 工具栏，1 座位，2 公屏，3 输入，4 背景音乐
    var mode = 0
    val density = resources.displayMetrics.density
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val textScale = resources.configuration.fontScale
    val cache = HashMap<String, Paint>()
    val lazyLayout: Lazy<Paint> = lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    val barRects = ArrayList<RectF>()
    val chatRects = ArrayList<RectF>()
    val bounds3 = RectF()
    val bottomItems = ArrayList<RectF>()
    val bubbleRects = ArrayList<RectF>()
    var boundsRect = RectF()
    val lastTouch = FloatArray(2)
    val animStartTime = 0L
    val focusRects = Array(32) { RectF() }
    val chatRect = RectF()

    fun describeSeat(i: Int): String {
        val controller = this.controller
        val room = controller.activity.srvRoom ?: return "${i + 1} 号位，房间里没人。"
        val seat = room.getSeat(i)
        // -1 when the local player has no seat, and the hints below depend on that.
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
                val isSelf = Room.isLocalSeat(seat)
                val roleLabel = when {
                    room.isOwner(seat) -> "房主"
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

            PlayerKind.AI -> "${i + 1} 号位，电脑 ${seat.name}。$hint"
        }
    }

    /**
     * Holds at most 32 rects. Once that many are recorded, further calls are ignored until
     * rectCount is lowered again.
     */
    fun addFocusRect(left: Float, top: Float, right: Float, bottom: Float) {
        val count = rectCount
        val rects = focusRects
        if (count >= rects.size) return
        rectCount = count + 1
        rects[count].set(left, top, right, bottom)
    }

    fun describeBackgroundMusic(): String {
        val room = controller.activity.srvRoom
        val bgm = room?.bgm
        // A pending song name takes priority over the current track title. While one is pending,
        // the music is described as playing even if playback is stopped.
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
        // Converts milliseconds to whole seconds, and negative values become 0. For example,
        // 125000 ms is read as 2 分 5 秒. The position is spoken only when the track duration is
        // known.
        val posSec = (bgm.currentPosition(-1L) / 1000).coerceAtLeast(0)
        val posText = if (durSec > 0) {
            val m = posSec / 60; val s = posSec % 60
            val dm = durSec / 60; val ds = durSec % 60
            "，放到 $m 分 $s 秒，这一首 $dm 分 $ds 秒"
        } else ""
        return "背景音乐，正在放《$song》$posText。双击进去换歌、调音量。"
    }

    fun roomName(): String = controller.activity.srvRoom?.name ?: "还没进房间"

    /**
     * The order of checks sets priority where rects overlap. The header wins over the toolbar, the
     * toolbar over the panel, and so on.
     */
    fun hitTest(x: Float, y: Float): HitTarget {
        if (boundsRect.contains(x, y)) return HitZone.HEADER
        barRects.forEachIndexed { i, r -> if (r.contains(x, y)) return BarHit(i) }
        if (chatRect.contains(x, y)) return HitZone.PANEL
        bottomItems.forEachIndexed { i, r -> if (r.contains(x, y)) return BottomHit(i) }

        // 输入法弹起且盖住内容时，先判断这一块
        val usingImeInset = Ui.imeInset > 0.0f && bounds3.top < contentHeight
        if (usingImeInset) {
            hitChatItem(x, y)?.let { return it }
        }
        chatRects.forEachIndexed { i, r -> if (r.contains(x, y)) return ChatHit(i) }

        if (!usingImeInset) {
            hitChatItem(x, y)?.let { return it }
        }
        return HitZone.NONE
    }

    /**
     * Keeps focus on the same message object after the chat list changes. It matches by identity,
     * not by equal text. At cursor 0 focus stays on the newest message instead.
     */
    fun refocusChat(message: ChatMessage?) {
        if (message == null || mode != 2) return
        if (chatCursor == 0) return
        val list = controller.activity.srvChat
        val index = list.indexOfFirst { it === message }
        if (index < 0) return
        // With 10 messages, a message at index 6 is 3 from the end, so it is announced as the 4th
        // from last.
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
     * Draws a wide contrasting stroke first, then the main stroke on top, leaving a 1 dp outline
     * on each side. With width 3 and density 2, that is 10 px under 6 px. The Paint is shared, so
     * style and pathEffect are reset on every call.
     */
    fun drawRing(canvas: Canvas, cx: Float, cy: Float, radius: Float, width: Float) {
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
     * In the chat panel the cursor counts back from the newest message, so a positive step moves
     * toward newer ones. For example, cursor 3 with step 1 becomes 2. With quiet set, a move past
     * either end returns false and says nothing.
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
        // Every mode except the chat panel moves through moveFocus, and only the sign of step is
        // passed on.
        return moveFocus(step > 0, false, quiet)
    }

    /**
     * Returns the mode that now has focus, or -1 when nothing matches. The order of checks
     * matters. For example, "发送按钮" must match here before the generic "按钮" fallback at the end
     * does.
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
        // Only seats 1 to 9 are accepted. "0 号位" or "10 号位" fall through to the later checks.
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
            // If action id 2 is absent, indexOf gives -1, which becomes 0, so the first action is
            // focused.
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
            // chatJustOpened is set only when entering the chat panel from another mode, not when
            // re-selecting it.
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

    fun sendVirtualEvent(virtualId: Int, eventType: Int) {
        val event = AccessibilityEvent.obtain(eventType)
        event.packageName = context.packageName
        event.className = "android.widget.Button"
        event.contentDescription = textForIndex(virtualId) ?: ""
        event.isEnabled = true
        // A failed setSource is recorded, but the event is still sent.
        try {
            event.setSource(this, virtualId)
        } catch (e: Throwable) {
            CrashLog.record(e)
        }
        A11yEvents.send(this, event)
    }
}
