package com.torrato.ddz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

class CardTableView(context: Context) : View(context) {
    lateinit var host: GameHost

    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    var active = false
    var focusIndex = 0
    var pendingAction = 0
    var bidIndex = 0
    var bidChoice = 0
    var statusText: String? = null
    var hintText: String? = null
    var chatFocusMode = 0
    var chatLine: String? = null
    var chatLines: String? = null
    var countdown = 0

    var scale = 0f
    var animOffset = 0f
    var density = 0f
    var selectedCardIndex = 0
    var selectedGroup = 0
    var cycleIndex = 0
    @JvmField var boardHeight = 0F
    var cardHeight = 0F
    lateinit var actionPanel: TouchGestureDetector

    var autoPlay = false
    lateinit var audio: AudioCue
    var lastMessage: String? = null
    lateinit var selectedCards: LinkedHashMap<Int, Card>
    lateinit var playedCards: ArrayDeque<Card>
    lateinit var lineOffsets: FloatArray
    lateinit var hitTargets: List<TouchZone>
    var downTime = 0L
    var downIndex = -1
    var lastIndex = -1
    var chainLength = 0
    var dragged = false
    var lastSelectedIndex = -1

    var flagTouched = false
    var animating = false
    var dirty = false
    var ready = false

    lateinit var handBounds: TableButton
    lateinit var chatBounds: TableButton
    var onCancel: (() -> Unit)? = null

    fun onSwipe(dir: SwipeDirection, fingers: Int, x: Float, y: Float) {
        val engine = host.hostEngine()
        val phase = host.hostPhase()
        Logger.gesture("牌桌", "滑动 $dir ${fingers}指 (${x.toInt()},${y.toInt()})")

        when {
            // ——— 三指：全局快捷键 ———
            fingers >= 3 -> {
                Haptics.playMultiSelect()
                when (dir) {
                    SwipeDirection.LEFT -> host.hostHint()
                    // 三指右滑：开关托管
                    SwipeDirection.RIGHT -> host.hostToggleAuto()
                    // 三指上滑：报底分、倍数、炸弹数、手牌数和已拿起的张数
                    SwipeDirection.UP -> {
                        val base = engine.getBaseScore2()
                        val mult = engine.getMultiplier2()
                        val bombs = engine.getApi().bombCount
                        val handLeft = engine.getHumanPlayer().hand.size
                        val mine = selectedCards.size
                        announce(
                            listOf(TextPayload("底分${base}分，倍数${mult}倍，出现过${bombs}个炸弹。你手里${handLeft}张牌，已经拿起${mine}张。")),
                            true
                        )
                    }
                    SwipeDirection.DOWN -> {
                        Haptics.playPosition()
                        Logger.gesture("牌桌", "三指下滑：听底牌的手势已废（改点顶栏左上角「底牌」框）")
                    }
                }
                return
            }

            // ——— 双指 ———
            fingers == 2 -> {
                when (dir) {
                    // With two fingers, left and right move hand focus in the upper half and card
                    // focus in the lower half.
                    SwipeDirection.LEFT -> if (!isInLowerHalf(y)) {
                        moveHandFocus(-1)
                    } else {
                        Haptics.playMultiSelect()
                        moveCardFocus(-1)
                    }
                    SwipeDirection.RIGHT -> if (!isInLowerHalf(y)) {
                        moveHandFocus(1)
                    } else {
                        Haptics.playMultiSelect()
                        moveCardFocus(1)
                    }
                    // 双指上滑：按顺序切到下一个对手并报他的情况
                    SwipeDirection.UP -> {
                        Haptics.playMultiSelect()
                        countdown++
                        val order = otherPlayersSorted(host.hostEngine())
                        if (order.isNotEmpty()) {
                            // Double modulo keeps countdown in 0 until order.size even if it went
                            // negative or the opponent count shrank. Example: countdown 4 with 3
                            // opponents becomes 1. The increment comes first, so the first swipe
                            // from 0 picks order[1].
                            countdown = ((countdown % order.size) + order.size) % order.size
                            val target = order[countdown]
                            host.hostSfx("focus", 1.0f)
                            Haptics.playFocus()
                            val e = host.hostEngine()
                            val items = mutableListOf(
                                TextPayload(e.playNameAt(target.index)),
                                TextPayload(
                                    if (target.finished <= 0) "还剩${target.hand.size}张牌。" else "已经出完了。"
                                )
                            )
                            if (target.lastAction.isNotEmpty()) {
                                items.add(TextPayload("最近一次：${target.lastAction}。"))
                            }
                            if (order.size > 2) {
                                items += TextPayload("第${countdown + 1}个对手，共${order.size}个。")
                            }
                            announce(items, true)
                        }
                    }
                    // 双指下滑：上部移手牌焦点，底部放下全部，中间轮流报其他玩家
                    SwipeDirection.DOWN -> {
                        // The top 2/5 check runs before the drop-all zone check, so a y meeting
                        // both moves hand focus.
                        if (y < boardHeight * 2.0f / 5.0f) {
                            moveHandFocus(1)
                            return
                        }
                        if (y >= getDropAllZoneY()) {
                            putDownAll()
                            return
                        }
                        val e = host.hostEngine()
                        val size = e.players().size
                        if (size > 1) {
                            var found = -1
                            var tries = 0
                            while (tries < size) {
                                // Walks seats backward from the one before the human, one step per
                                // swipe. Example with size 3 and human 0: cycleIndex 0 gives 2,
                                // then 1, then 0, which is skipped, so the loop takes the next
                                // step and wraps to 2. Any size consecutive cycleIndex values
                                // cover every seat, so with size above 1 a non-human seat turns up
                                // within size tries.
                                val candidate = ((e.humanIndex() - 1 - cycleIndex) % size + size) % size
                                cycleIndex = (cycleIndex + 1) % size
                                tries++
                                if (candidate != e.humanIndex()) {
                                    found = candidate
                                    break
                                }
                            }
                            if (found < 0) return
                            val player = e.players().getOrNull(found) as PlayerState? ?: return
                            host.hostSfx("focus", 1.0f)
                            Haptics.playFocus()
                            val items = ArrayList<TextPayload>()
                            val prefix = if (e.currentPhase() == Phase.PLAYING && e.turnIndex() == found) "现在到" else ""
                            items.add(TextPayload(prefix + e.playNameAt(found)))
                            items.add(
                                TextPayload(
                                    if (player.finished <= 0) "还剩${player.hand.size}张牌。" else "已经出完了。"
                                )
                            )
                            announce(items, true)
                            return
                        }
                    }
                }
                return
            }

            // ——— 单指 ———
            else -> if (!isInLowerHalf(y)) {
                // 叫牌期：上半屏上下滑选分，左右滑只报当前的选择
                if (phase == Phase.BIDDING) {
                    when (dir) {
                        SwipeDirection.LEFT, SwipeDirection.RIGHT -> {
                            Logger.gesture("牌桌", "叫牌期上半屏左右滑 -> 不动（选分改用上下滑）")
                            Haptics.playEdge()
                            val e = host.hostEngine()
                            val payload = if (e.turnIndex() != e.humanIndex()) {
                                TextPayload(biddingStatus())
                            } else {
                                val highestBid = e.getApi().highestBid
                                val choices = ArrayList<Int>()
                                choices.add(0)
                                // Choices are 0 plus each of 1 to 3 above the highest bid.
                                // Example: highestBid 1 gives [0, 2, 3].
                                for (value in 1 until 4) {
                                    if (value > highestBid) {
                                        choices.add(value)
                                    }
                                }
                                val chosenIndex = choices.indexOf(bidChoice)
                                // A bidChoice missing from choices falls back to index 0, which
                                // always holds 0.
                                val chosen = choices[if (chosenIndex >= 0) chosenIndex else 0]
                                TextPayload("现在选的是${bidLabel(chosen)}。上下滑动改分数，双击确认。")
                            }
                            announce(listOf(payload), true)
                        }
                        SwipeDirection.UP -> moveBidChoice(-1)
                        SwipeDirection.DOWN -> moveBidChoice(1)
                    }
                    return
                }
                // 对局期：上半屏上下滑移手牌焦点，左右滑不动焦点
                when (dir) {
                    SwipeDirection.LEFT, SwipeDirection.RIGHT -> {
                        Logger.gesture("牌桌", "上半屏左右滑 -> 不动焦点（控制按钮只归顶 1/3）")
                        Haptics.playEdge()
                        val handCards = currentHand()
                        if (handCards.isEmpty()) {
                            refreshAnnouncement()
                        } else {
                            // The isEmpty branch above must come first: with an empty hand,
                            // coerceIn(0, -1) would throw.
                            runAction(focusIndex.coerceIn(0, handCards.size - 1))
                        }
                    }
                    SwipeDirection.UP -> moveHandFocus(-1)
                    SwipeDirection.DOWN -> moveHandFocus(1)
                }
                return
            } else if (phase == Phase.PLAYING || phase == Phase.BIDDING) {
                when (dir) {
                    SwipeDirection.UP -> drawCard()
                    SwipeDirection.DOWN -> undoLast()
                    SwipeDirection.LEFT -> moveFocus(-1)
                    SwipeDirection.RIGHT -> moveFocus(1)
                }
            } else {
                Haptics.playFocus()
                announce(listOf(TextPayload(phaseHint(phase))), true)
            }
        }
    }

    fun confirmBid() {
        // A negative choice is sent as 0.
        if (bidChoice < 0) {
            bidChoice = 0
        }
        host.hostBid(bidChoice)
    }

    fun moveCardFocus(delta: Int) {
        val groups = groupHand()
        prewarmCards()
        if (groups.isEmpty()) {
            announce(listOf(TextPayload("你手里没有牌了。")), true)
            return
        }
        // 第一次进入时只打开焦点，不移动
        if (!active) {
            active = true
            HostSounds.play(host, "focus")
            Haptics.playFocus()
            invalidate()
            announce(currentCardInfo(), true)
            return
        }
        clampSelection()
        val refreshed = groupHand()
        if (refreshed.isEmpty()) {
            invalidate()
            return
        }
        val group = refreshed[selectedGroup] as List<*>
        val next = selectedCardIndex + delta
        if (next >= 0 && next < group.size) {
            selectedCardIndex = next
        } else {
            // 越过当前组的边界时跳到相邻组
            val groupIndex = selectedGroup
            if (next < 0) {
                if (groupIndex == 0) {
                    showMessage("已经是第一张。")
                    invalidate()
                    return
                }
                selectedGroup = groupIndex - 1
                selectedCardIndex = (refreshed[selectedGroup] as List<*>).lastIndex
            } else {
                if (groupIndex == refreshed.size - 1) {
                    showMessage("已经是最后一张。")
                    invalidate()
                    return
                }
                selectedGroup++
                selectedCardIndex = 0
            }
        }
        HostSounds.play(host, "focus")
        Haptics.playFocus()
        invalidate()
        announce(currentCardInfo(), true)
    }

    fun announceChatFocus() {
        Haptics.playFocus()
        val payload = if (chatFocusMode == 0) {
            val length = host.hostChatText().length
            TextPayload(
                if (length == 0) "输入框。双击开始打字。"
                else "输入框，已经有 ${length} 个字。双击接着打。"
            )
        } else {
            val length = host.hostChatText().length
            TextPayload(
                if (length == 0) "发送按钮。还没有字，双击发不出去。"
                else "发送按钮。双击把 ${length} 个字发出去。"
            )
        }
        announce(listOf(payload), true)
    }

    fun getRecordText(index: Int): String? {
        val window = visibleChatWindow()
        // Index counts from the newest record. Example: with 5 visible, index 0 reads window[4]
        // and index 4 reads window[0]. Anything outside gives null.
        val visibleIndex = window.size - 1 - index
        if (visibleIndex !in window.indices) return null
        return window[visibleIndex]
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The previous flag is restored in finally, so an exception in onDraw2 cannot leave
        // ignoreTheme on for other drawing.
        val previous = ThemeConfig.ignoreTheme
        ThemeConfig.ignoreTheme = true
        try {
            onDraw2(canvas)
        } finally {
            ThemeConfig.ignoreTheme = previous
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Shifts the event up by the top inset so hit tests use content coordinates.
        // offsetLocation changes the event itself, so actionPanel also receives the shifted
        // values.
        val y = Ui.topInset
        if (y != 0F) event.offsetLocation(0F, -y)
        // With the reader not off, or chat open, every event goes to actionPanel and the raw
        // handling below never runs.
        if (!AppSettings.isReaderOff() || host.hostChatOpen()) {
            actionPanel.onTouchEvent(event)
            return true
        }
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                scale = event.x
                animOffset = event.y
                downTime = SystemClock.uptimeMillis()
                dragged = false
                chainLength = 0
                val resolved = hitGroup(event.x, event.y)
                lastIndex = resolved
                downIndex = resolved
                val touchX = event.x
                val touchY = event.y
                val viewWidth = width
                val screenDensity = resources.displayMetrics.density
                // 按在右上角 60dp 的方块里
                dirty = if (viewWidth > 0 && !(touchY < 0F)) {
                    val right = viewWidth.toFloat()
                    val corner = screenDensity * 60F
                    touchX >= right - corner && touchX <= right && touchY <= corner
                } else {
                    false
                }
                animating = false
                flagTouched = false
                // Clears any callback still pending from an earlier press so at most one timer
                // runs.
                removeCallbacks(handBounds)
                removeCallbacks(chatBounds)
                if (dirty) {
                    postDelayed(handBounds, AppSettings.getDefaultLimit())
                }
                true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragged) {
                    val deltaX = event.x - scale
                    // Movement beyond 8dp, scaled by the density field rather than screenDensity,
                    // turns the press into a drag. That cancels the pending corner callbacks.
                    // Example: density 2 gives 16 px.
                    val threshold = 8F * density
                    if (kotlin.math.abs(deltaX) > threshold || kotlin.math.abs(event.y - animOffset) > threshold) {
                        dragged = true
                        removeCallbacks(handBounds)
                        removeCallbacks(chatBounds)
                        animating = false
                    }
                }
                if (dragged && downIndex >= 0) {
                    val target = hitGroup(event.x, event.y)
                    if (target >= 0 && target != lastIndex) {
                        // The mode is fixed once per drag from the pressed card. If it is
                        // unselected, 1 means the drag selects. If it is already selected, 2 means
                        // the drag deselects. Later cards follow that mode whatever their own
                        // state.
                        if (chainLength == 0) {
                            val current = Cards.sortAsc(host.hostEngine().getHumanPlayer().hand).getOrNull(downIndex)
                            chainLength = if (current == null || !selectedCards.containsKey(current.id())) 1 else 2
                        }
                        val shouldSelect = chainLength == 1
                        val hand = Cards.sortAsc(host.hostEngine().getHumanPlayer().hand)
                        val start = minOf(lastIndex, target)
                        val end = maxOf(lastIndex, target)
                        // Covers every index between the previous and the new card, inclusive, so
                        // cards skipped by a fast move are still selected or deselected.
                        for (index in start..end) {
                            val card = hand.getOrNull(index) ?: continue
                            val deque = playedCards
                            if (shouldSelect) {
                                // The containsKey check keeps selectedCards and playedCards free
                                // of duplicate ids. Removal filters playedCards by id, so every
                                // copy of that id goes.
                                if (!selectedCards.containsKey(card.id())) {
                                    selectedCards[card.id()] = card
                                    deque.addLast(card)
                                }
                            } else {
                                selectedCards.remove(card.id())
                                playedCards.removeAll { it.id() == card.id() }
                            }
                        }
                        invalidate()
                        lastIndex = target
                    }
                }
                true
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(handBounds)
                removeCallbacks(chatBounds)
                // flagTouched wins over animating. A release with animating set toggles the reader
                // instead of tapping or selecting.
                when {
                    flagTouched -> {
                        flagTouched = false
                        dirty = false
                        animating = false
                    }
                    animating -> {
                        animating = false
                        dirty = false
                        Logger.flow("手势 | 牌桌（关读屏）右上角长按后撒手 -> 开关读屏")
                        AccessibilityHelper.onToggleReader?.invoke()
                    }
                    else -> {
                        if (dragged) {
                            // A drag that never reached a second card leaves chainLength at 0 and
                            // counts as a plain toggle of the pressed card.
                            if (chainLength == 0 && downIndex >= 0) {
                                toggleCardSelection(downIndex)
                            }
                        } else {
                            val x = event.x
                            val y = event.y
                            // Zones are searched from the last added, so a later zone overlapping
                            // an earlier one takes the tap.
                            val target = hitTargets.asReversed().firstOrNull { it.rect.contains(x, y) }
                            target?.tapAction?.invoke()
                        }
                    }
                }
                // Reset on both release and cancel so the next gesture starts with no pressed card
                // and no drag mode.
                downIndex = -1
                lastIndex = -1
                chainLength = 0
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(handBounds)
                removeCallbacks(chatBounds)
                dirty = false
                animating = false
                flagTouched = false
                downIndex = -1
                lastIndex = -1
                chainLength = 0
                true
            }
            else -> true
        }
    }

    /** 屏幕上某个 y 对应第几个记录，没有则返回 -1。 */
    fun indexAtY(y: Float): Int {
        val count = visibleChatWindow().size
        for (index in 0 until count) {
            val rect = chatLineRect(index)
            // Bounds are inclusive, so a y on a shared edge goes to the lower index.
            if (y >= rect.top && y <= rect.bottom) return index
        }
        return -1
    }
}
