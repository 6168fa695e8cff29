package com.torrato.ddz

import android.content.Context
import android.graphics.Paint
import android.view.View
import gesture.GestureState

class CardTableView(context: Context) : View(context) {

    var animOffset: Float
    var viewWidth: Float
    var infoFocusIndex: Int
    /**
     * This is the number of lines scrolled back from the newest, where 0 shows the newest. It
     * never goes above line count minus visible lines.
     */
    var chatScrollOffset: Int
    var chatEndIndex: Int
    var boardHeight: Float
    var chatLineFocused: Boolean
    var animating: Boolean

    // 1 = send button, 0 = input box
    var chatFocusTarget: Int
    var ready: Boolean
    var holdInTopZone: Boolean
    var pendingAction: Int
    var topHoldActive: Boolean
    var lastIndex: Int
    val host: GameHost
    val selectedCards: LinkedHashMap<Any, Any>
    var statusText: String
    var hintText: String
    /**
     * -1 means no top-zone item is focused. The top-zone handlers raise it to 0 or set it before
     * activating an item.
     */
    var focusIndex: Int
    var chatLineIndex: Int
    /**
     * Holds "line:N", "send", "box" or "none" from the last chat hold. A follow hold with the same
     * value is ignored.
     */
    var lastHoverTarget: String?
    var bidIndex: Int
    var bidSnapshot: String
    var hitTargets: List<HitRegion>
    val dp: Float
    val textPaint: Paint
    var selectedGroup: Int
    val pendingTask: DelayedTask
    val gestureState: GestureState
    val padding: Float
    val delayedTapRunnable: DelayedTask
    val textSize: Float

    companion object {
        // Routes a recognised gesture: to the chat panel while it is open, else to the
        // top third of the board or to the table below it.
        @JvmStatic
        fun handleGesture(view: CardTableView, gesture: Gesture) {
            val host = view.host
            val engine = host.hostEngine()
            val phase = host.hostPhase()
            val hostChatOpen = host.hostChatOpen()
            if (hostChatOpen) {
                val unit = view.dp
                when (gesture) {
                    is HoldGesture -> {
                        Haptics.tick()
                        if (!AppSettings.isHoldExplore()) {
                            return
                        }
                        val sendRect = view.sendButtonRect()
                        val boxRect = view.inputRect()
                        val y = gesture.y
                        // Lines are hit-tested only above a band 4 dp high over the chat bottom. A
                        // hold inside that band gets -1, so it falls through to the send button
                        // and input box checks.
                        val lineIndex = if (y < view.chatBottomY() - 4f * unit) view.chatLineAtY(y) else -1
                        val target = if (lineIndex >= 0) {
                            "line:$lineIndex"
                        } else {
                            val x = gesture.x
                            if (sendRect.contains(x, y)) {
                                "send"
                            } else if (boxRect.contains(x, y)) {
                                "box"
                            } else {
                                "none"
                            }
                        }
                        val follow = gesture.follow
                        // A follow hold is a moving finger. It only acts when the target changes,
                        // so dragging across one line, button or box is announced once rather than
                        // on every update.
                        if (follow && target == view.lastHoverTarget) {
                            return
                        }
                        view.lastHoverTarget = target
                        if (lineIndex >= 0) {
                            view.focusChatLine(lineIndex)
                            return
                        }
                        if (target == "send") {
                            view.chatFocusTarget = 1
                            view.chatLineFocused = false
                            view.setChatLineFocus(-1)
                            view.invalidate()
                        } else if (target != "box") {
                            // A follow hold over empty space returns quietly. An initial hold
                            // there reaches refreshChat below.
                            if (follow) {
                                return
                            }
                        } else {
                            view.chatFocusTarget = 0
                            view.chatLineFocused = false
                            view.setChatLineFocus(-1)
                            view.invalidate()
                        }
                    }
                    is TapGesture -> {
                        Haptics.tick()
                        val y = gesture.y
                        val lineIndex = if (y < view.chatBottomY() - 4f * unit) view.chatLineAtY(y) else -1
                        if (lineIndex >= 0) {
                            view.chatLineFocused = true
                            view.setChatLineFocus(lineIndex)
                            view.invalidate()
                            view.readFocusedChatLine()
                            return
                        }
                        val x = gesture.x
                        if (view.sendButtonRect().contains(x, y)) {
                            view.chatLineFocused = false
                            view.chatFocusTarget = 1
                        } else {
                            if (!view.inputRect().contains(x, y)) {
                                host.hostSfx("enter", 1.0f)
                                Haptics.confirm()
                                host.hostChatDismiss()
                                return
                            }
                            view.chatLineFocused = false
                            view.chatFocusTarget = 0
                        }
                        view.setChatLineFocus(-1)
                        view.invalidate()
                    }
                    is DoubleTapGesture -> {
                        DebugLog.log("牌桌", "输入条双击 ${gesture.fingers}指（焦点=${view.chatFocusTarget}）")
                        if (gesture.fingers != 1) {
                            Haptics.invalid()
                            return
                        }
                        val density = view.resources.displayMetrics.density
                        val x = gesture.x
                        val y = gesture.y
                        // A double tap in the top-left corner closes the chat panel.
                        if (!(x < 0f) && !(y < 0f)) {
                            val limit = density * 60.0f
                            if (x <= limit && y <= limit) {
                                host.hostSfx("enter", 1.0f)
                                Haptics.confirm()
                                host.hostChatDismiss()
                                return
                            }
                        }
                        // In confirm mode, a double tap outside any line, the send button and the
                        // input box skips this block and dismisses the chat. In every other case
                        // the branches below decide.
                        if (!AppSettings.isConfirmMode() ||
                            !((if (y < view.chatBottomY() - 4f * unit) view.chatLineAtY(y) else -1) < 0 &&
                                !view.sendButtonRect().contains(x, y) && !view.inputRect().contains(x, y))
                        ) {
                            // A focused chat line takes priority, so the double tap reads that
                            // line even when the finger is on the send button.
                            if (view.chatLineFocused) {
                                view.readFocusedChatLine()
                                return
                            }
                            // The chat is sent when focus is already on the send button or when
                            // the double tap lands on it.
                            if (view.chatFocusTarget == 1 || view.sendButtonRect().contains(x, y)) {
                                view.chatFocusTarget = 1
                                host.hostSfx("enter", 1.0f)
                                Haptics.confirm()
                                host.hostChatSend()
                                return
                            }
                            val lineIndex = view.chatLineIndex
                            if (lineIndex >= 0) {
                                view.focusChatLine(lineIndex)
                                return
                            }
                            // Outside confirm mode, any remaining double tap opens text input. In
                            // confirm mode only a double tap on the input box does, and anything
                            // else falls through to dismiss the chat.
                            if (!AppSettings.isConfirmMode() || view.inputRect().contains(x, y)) {
                                host.hostSfx("enter", 1.0f)
                                Haptics.confirm()
                                host.hostChatFocusInput()
                                Haptics.tick()
                                view.announce(listOf(TextMessage("正在输入。")), true)
                                return
                            }
                        }
                        host.hostSfx("enter", 1.0f)
                        Haptics.confirm()
                        host.hostChatDismiss()
                        return
                    }
                    is LongPressGesture -> {
                        // A one-finger long press is not returned here, so it falls through to
                        // refreshChat.
                        if (gesture.fingers != 1) {
                            Haptics.invalid()
                            return
                        }
                    }
                    is SwipeGesture -> {
                        if (gesture.fingers == 1) {
                            // These cases use the enum ordinal, so the mapping depends on the
                            // declaration order of the swipe direction enum. Cases 0 and 1 move
                            // the chat focus, 2 scrolls back and 3 scrolls forward.
                            when (gesture.direction.ordinal) {
                                0 -> {
                                    view.moveChatFocus(false)
                                    return
                                }
                                1 -> {
                                    view.moveChatFocus(true)
                                    return
                                }
                                2 -> {
                                    // The scroll offset is capped at line count minus visible
                                    // lines, and never below 0. For example, 30 lines with 10
                                    // visible allow offsets from 0 to 20, and with 8 lines and 10
                                    // visible the cap is 0.
                                    if (view.chatScrollOffset + 1 <=
                                        (host.hostChatLines().size - view.chatVisibleLines()).coerceAtLeast(0)
                                    ) {
                                        // On the first step back from the newest line, the current
                                        // line count is recorded in chatEndIndex. It is cleared
                                        // again when the offset returns to 0.
                                        if (view.chatScrollOffset == 0) {
                                            view.chatEndIndex = host.hostChatLines().size
                                        }
                                        view.chatScrollOffset++
                                        view.chatLineFocused = false
                                        view.setChatLineFocus(-1)
                                        host.hostSfx("focus", 1.0f)
                                        view.invalidate()
                                        view.announceScrolledLine(true)
                                        return
                                    }
                                    view.showMessage("已经到最早一条了。")
                                    return
                                }
                                3 -> {
                                    val offset = view.chatScrollOffset
                                    if (offset > 0) {
                                        view.chatScrollOffset = offset - 1
                                        if (view.chatScrollOffset == 0) {
                                            view.chatEndIndex = 0
                                        }
                                        view.chatLineFocused = false
                                        view.setChatLineFocus(-1)
                                        host.hostSfx("focus", 1.0f)
                                        view.invalidate()
                                        view.announceScrolledLine(false)
                                        return
                                    }
                                    view.showMessage("已经是最新一条了。")
                                    return
                                }
                                else -> return
                            }
                        }
                        Haptics.invalid()
                        return
                    }
                    is TwoFingerTripleTapGesture -> {
                        Haptics.invalid()
                        return
                    }
                }
                // Chat gestures that did not return above end here: taps, holds that changed
                // focus, initial holds over empty space and one-finger long presses.
                view.refreshChat()
                return
            }

            // A swipe counts as a top-zone gesture when it started there.
            val inTopZone = gestureY(gesture) < view.getTopZoneH() ||
                (if (gesture is SwipeGesture) gesture.startY else gestureY(gesture)) < view.getTopZoneH()
            if (!inTopZone) {
                // GestureRouter gets the first chance at every gesture below the top zone. When it
                // returns true, nothing else handles the gesture.
                if (GestureRouter.consume(view.gestureState, gesture)) {
                    return
                }
                when (gesture) {
                    is HoldGesture -> {
                        val y = gesture.y
                        DebugLog.log("牌桌", "按住不动 (${gesture.x.toInt()},${y.toInt()})")
                        val follow = gesture.follow
                        // The haptic tick and the holdInTopZone reset happen only on the initial
                        // hold, never on follow updates.
                        if (!follow) {
                            Haptics.tick()
                        }
                        if (!follow) {
                            view.holdInTopZone = false
                        }
                        if (!AppSettings.isHoldExplore()) {
                            return
                        }
                        val inLowerHalf = view.isInLowerHalf(y)
                        val x = gesture.x
                        if (!inLowerHalf) {
                            // When info regions overlap, the last matching one in the list wins. A
                            // miss leaves infoFocusIndex unchanged.
                            val index = view.infoRegions().indexOfLast { it.bounds.contains(x, y) }
                            if (index >= 0) {
                                view.infoFocusIndex = index
                            }
                        }
                        // Follow updates only move the info focus. Hit targets are activated only
                        // by the initial hold.
                        if (follow) {
                            return
                        }
                        // When hit targets overlap, the last one in hitTargets wins.
                        val region = view.hitTargets.lastOrNull { it.bounds.contains(x, y) }
                        if (region != null) {
                            region.onActivate.invoke()
                            return
                        }
                        if (!view.isInLowerHalf(y)) {
                            view.announceFocused()
                            return
                        }
                        // A lower-half hold with no hit target stays silent.
                        DebugLog.log("牌桌", "下半屏按住不动：不出声（秒数只认轻点一下）")
                    }
                    is TapGesture -> {
                        view.onCanvasTap(gesture.x, gesture.y)
                    }
                    is DoubleTapGesture -> {
                        // In confirm mode with the typing overlay open, a double tap only closes
                        // it, and only when typingDismiss reports success.
                        if (AppSettings.isConfirmMode() && host.typingOpen() && host.typingDismiss()) {
                            return
                        }
                        // Any pending run of delayedTapRunnable is cancelled before the double tap
                        // is handled.
                        view.removeCallbacks(view.delayedTapRunnable)
                        DebugLog.log("牌桌", "双击 ${gesture.fingers}指")
                        val fingers = gesture.fingers
                        if (fingers >= 3) {
                            Haptics.invalid()
                            DebugLog.log("牌桌", "三指双击：呼菜单手势已废（菜单挪进了返回键的弹窗）")
                            return
                        }
                        val y = gesture.y
                        if (fingers == 2) {
                            // A two-finger double tap in the upper half reads out the lifted
                            // cards, except while bidding. In the lower half, or during bidding,
                            // it passes or declines.
                            if (!(y >= view.boardHeight * 0.5f) && phase != Phase.BIDDING) {
                                Haptics.tick()
                                val lifted = view.takenCards()
                                if (lifted.isEmpty()) {
                                    view.announce(
                                        listOf(
                                            TextMessage("现在没有拿起的牌。上滑拿起光标那张，"),
                                            TextMessage("双指双击过牌。")
                                        ),
                                        true
                                    )
                                    return
                                }
                                val lines = ArrayList<TextMessage>()
                                // When the lifted cards form no pattern under the engine's rules,
                                // they are listed in ascending order with their count.
                                val pattern = PatternRules.recognize(lifted, host.hostEngine().rules)
                                if (pattern != null) {
                                    lines.add(TextMessage("已经拿起：${Oral.describe(pattern)}。"))
                                } else {
                                    val names = Cards.sortAsc(lifted).joinToString("、") { it.toString() }
                                    lines.add(TextMessage("拿起了 ${lifted.size} 张：$names。现在凑不成合法牌型。"))
                                }
                                lines.add(TextMessage("双击出牌，双指双击过牌。"))
                                view.announce(lines, true)
                                return
                            }
                            DebugLog.log("牌桌", "双指双击 -> 过牌/不叫（2026-11-30 起固定）")
                            view.passOrDecline()
                            return
                        }
                        view.onDoubleTap(gesture.x, y)
                    }
                    is SwipeGesture -> {
                        view.onSwipe(gesture.direction, gesture.fingers, gesture.startX, gesture.distance)
                    }
                    is LongPressGesture -> {
                        val inLowerHalf = view.isInLowerHalf(gesture.y)
                        val x = gesture.x
                        val y = gesture.y
                        val fingers = gesture.fingers
                        // One finger in the upper half reads info. One finger, or three or more,
                        // in the lower half takes cards. Three or more in the upper half also
                        // reads info. Two fingers are rejected.
                        if (!inLowerHalf && fingers == 1) {
                            DebugLog.log("牌桌", "上半屏长按 -> 读信息（不做动作）")
                            view.readInfoAt(x, y)
                            return
                        }
                        if (fingers == 1 || fingers >= 3) {
                            if (view.isInLowerHalf(y)) {
                                // Outside PLAYING and BIDDING no card is taken. hintText is
                                // announced, or a fixed line when it is blank.
                                if (phase != Phase.PLAYING && phase != Phase.BIDDING) {
                                    Haptics.tick()
                                    val hint = view.hintText
                                    val text = if (hint.isBlank()) "现在还没轮到你。" else hint
                                    view.announce(listOf(TextMessage(text)), true)
                                    return
                                }
                                // myTurn is only logged. takeByLongPress runs in PLAYING and
                                // BIDDING whatever the turn.
                                val myTurn = engine.currentSeat() == engine.humanSeat()
                                DebugLog.log("牌桌", "长按拿牌（${fingers}指，阶段=$phase，轮到=$myTurn）")
                                view.takeByLongPress()
                                return
                            }
                            view.readInfoAt(x, y)
                            return
                        }
                        Haptics.invalid()
                        DebugLog.log("牌桌", "双指长按：呼菜单手势已废（菜单挪进了返回键的弹窗）")
                    }
                    is TwoFingerTripleTapGesture -> {
                        Haptics.invalid()
                        DebugLog.log("牌桌", "双指点三下：呼菜单手势已废（菜单挪进了返回键的弹窗）")
                    }
                }
                return
            }

            when (gesture) {
                is HoldGesture -> {
                    val follow = gesture.follow
                    val x = gesture.x
                    val y = gesture.y
                    DebugLog.log("牌桌", "顶 1/3 按住 follow=$follow (${x.toInt()},${y.toInt()})")
                    if (!follow) {
                        Haptics.tick()
                    }
                    if (!AppSettings.isHoldExplore()) {
                        return
                    }
                    var index = view.topItemAt(x, y)
                    // On the initial hold, an empty spot falls back to the current focus, or to
                    // item 0 when nothing is focused. The return keeps topHoldActive true by
                    // skipping the reset at the end.
                    if (!follow) {
                        view.holdInTopZone = true
                        if (index < 0) {
                            index = view.focusIndex
                            if (index < 0) {
                                index = 0
                            }
                        }
                        view.handleShortcut(index, false)
                        view.topHoldActive = true
                        return
                    }
                    // Follow updates act only when the finger reaches a different item, and they
                    // do not update focus on empty space.
                    if (index < 0 || index == view.focusIndex) {
                        return
                    }
                    view.focusIndex = index
                    view.invalidate()
                    view.handleShortcut(index, false)
                }
                is TapGesture -> {
                    val y = gesture.y
                    DebugLog.log("牌桌", "顶 1/3 轻点 (${gesture.x.toInt()},${y.toInt()})")
                    Haptics.tick()
                    val index = view.topItemAt(gesture.x, y)
                    // A miss keeps the current focus, with -1 raised to 0.
                    view.focusIndex = if (index < 0) view.focusIndex.coerceAtLeast(0) else index
                    view.invalidate()
                    // Outside confirm mode a tap triggers the shortcut straight away. In confirm
                    // mode it goes through activateTopItem.
                    if (!AppSettings.isConfirmMode()) {
                        view.handleShortcut(view.focusIndex, true)
                        return
                    }
                    view.activateTopItem(view.focusIndex)
                    view.topHoldActive = false
                    return
                }
                is DoubleTapGesture -> {
                    val fingers = gesture.fingers
                    val x = gesture.x
                    val y = gesture.y
                    val hit = view.topItemAt(x, y)
                    DebugLog.log("牌桌", "顶 1/3 双击 ${fingers}指 (${x.toInt()},${y.toInt()}) 命中=$hit")
                    if (gesture.fingers != 1) {
                        Haptics.invalid()
                        return
                    }
                    val index = view.topItemAt(x, y)
                    // The finger position sets focus only when nothing is focused. Otherwise the
                    // already focused item is activated, not the one under the finger.
                    if (view.focusIndex < 0) {
                        view.focusIndex = if (index < 0) 0 else index
                    }
                    view.invalidate()
                    view.activateTopItem(view.focusIndex)
                }
                is LongPressGesture -> {
                    if (gesture.fingers != 1) {
                        Haptics.invalid()
                        return
                    }
                    val index = view.topItemAt(gesture.x, gesture.y)
                    view.focusIndex = if (index < 0) view.focusIndex.coerceAtLeast(0) else index
                    view.invalidate()
                    view.handleShortcut(view.focusIndex, true)
                    view.topHoldActive = false
                    return
                }
                is SwipeGesture -> {
                    if (gesture.fingers != 1) {
                        Haptics.invalid()
                        return
                    }
                    val count = view.topItemCount()
                    val direction = gesture.direction
                    // Swiping up from any item past index 3 jumps straight to item 3.
                    if (direction == SwipeDirection.UP && view.focusIndex > 3) {
                        view.focusIndex = 3
                        view.invalidate()
                        view.handleShortcut(3, false)
                    } else {
                        // Right and down step forward, left and up step back. With no focus,
                        // forward starts at 0 and backward starts at the last item. For example,
                        // with count 6 and focus -1, a left swipe gives 6 - 1 = 5.
                        var step = 1
                        if (direction != SwipeDirection.RIGHT && direction != SwipeDirection.DOWN) {
                            step = -1
                        }
                        var from = -1
                        val current = view.focusIndex
                        if (current >= 0) {
                            from = current
                        } else if (step <= 0) {
                            from = count
                        }
                        val next = from + step
                        // The list does not wrap around. At either end only a message is shown.
                        if (next < 0 || next >= count) {
                            view.showMessage(if (step > 0) "已经是最后一颗了。" else "已经在第一颗了。")
                            return
                        }
                        view.focusIndex = next
                        view.invalidate()
                        view.handleShortcut(next, false)
                    }
                }
                is TwoFingerTripleTapGesture -> {
                    Haptics.invalid()
                    return
                }
            }
            // This line is reached by follow holds that moved focus, one-finger double taps and
            // swipes. Taps, long presses and initial holds clear or set topHoldActive themselves
            // and return first.
            view.topHoldActive = false
        }
    }
}
