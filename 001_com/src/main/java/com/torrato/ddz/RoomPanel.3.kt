package com.torrato.ddz

import android.graphics.RectF
import android.view.View

// The room panel's action dispatch for its menu rows, the status text builder, the tap handler
// and the anchor point lookup.
// Members of this class declared elsewhere and used here:
//   fun clampedItemIndex(i: Int): Int
//   fun announce(list: List<*>)
//   fun invalidate()
//   fun hintFor(i: Int): String
//   fun roomStatus(z: Boolean): String
//   fun describeSeat(i: Int): String
//   fun describeBackgroundMusic(): String
//   fun hitTest(f: Float, f1: Float): AudioUtils
//   fun announceFocus(z: Boolean)
class RoomPanel(
    activity: MainActivity,
    val controller: GameState
) : View(activity) {

    // --- 模式与状态 -------------------------------------------------------
    var mode: Int = 0
    var cursor: Int = 0
    var actionMode: Int = 0
    var seatIndex: Int = 0
    var chatIndex: Int = 0
    var draft: String = ""

    val barRects = ArrayList<RectF>()
    val chatRects = ArrayList<RectF>()
    val chatHitRects = ArrayList<RectF>()
    val bottomItems = ArrayList<RectF>()
    val bounds = RectF()

    /**
     * Dispatches a double-tap on the focused item. Mode 0 is the top bar (actionMode 0 to 3), 1
     * the seats, 2 the chat list, 4 background music, and any other mode the bottom bar.
     */
    fun performAction() {
        val mode = this@RoomPanel.mode
        val controller = this@RoomPanel.controller
        if (mode == 0) {
            // Only the room-settings row is gated here. A non-boss gets the error and returns
            // before the dispatch below.
            if (actionMode == 0 && !controller.activity.amRoomBoss()) {
                controller.playMenuSound("GiveError")
                Feedback.playError()
                announce(listOf(TextMessage("房间设置只有房主和管理员能进。你可以打开「更多」看房间成员。")))
                return
            }
            if (actionMode == 3) {
                val startBlocked = controller.roomStatus()
                val isReady = startBlocked.first
                if (!isReady) {
                    val message = startBlocked.second
                    val activity = controller.activity
                    // Only the host is stopped here, and only for reasons without "还差". Those
                    // reasons and every non-host fall through to case 3.
                    if (activity.srvHost && !message.contains("还差")) {
                        controller.playMenuSound("GiveError")
                        Feedback.playError()
                        val room = activity.srvRoom
                        val canFillBots = room != null && room.gameDef.canFillSeats()
                        // When the game definition can fill seats, only the blocking reason is
                        // spoken. Otherwise a second line pointing at room settings follows.
                        if (canFillBots) {
                            announce(listOf(TextMessage(message)))
                            return
                        }
                        announce(listOf(TextMessage(message), TextMessage("可以在「房间设置」里让电脑补满位子。")))
                        return
                    }
                }
            }
            val activity = controller.activity
            when (actionMode) {
                0 -> {
                    activity.openRoomSettings()
                    return
                }
                1 -> {
                    activity.openGamePicker()
                    return
                }
                2 -> {
                    activity.roomGameSettings()
                    return
                }
                3 -> {
                    // The host always starts the game. A non-host without "start" permission
                    // resumes a round, asks the host for the table, or hears a hint, in that
                    // order. A non-host with permission asks the host to start.
                    if (activity.srvHost || !activity.can("start")) {
                        if (!activity.srvHost) {
                            if (activity.roundResumable()) {
                                activity.resumeTable()
                                return
                            }
                            if (activity.remoteResumeHere()) {
                                activity.askHostForTable()
                                return
                            }
                            val speaker = activity.speaker
                            speaker.playSound("position")
                            Feedback.playPosition()
                            val room2 = activity.srvRoom

                            val startHintText =
                                if (room2 != null && room2.playing) {

                                    // The hint depends on whether this user already holds a seat.
                                    if (activity.seatIndexOfMe() >= 0) "这一局还在打，等这一局打完就能一起玩。"
                                    else "这一局还在打。你先双击一个空位坐下听着，等这一局打完就能一起玩。"
                                } else "游戏由房主开始。你先双击一个空位坐下，再双指双击屏幕任意位置准备，大家那边立刻就能看到。"
                            activity.speak(startHintText)
                            return
                        }
                        activity.startSrvGame()
                        return
                    }
                    activity.askHostStart()
                    return
                }
                else -> {
                    return
                }
            }
        }
        if (mode == 1) {
            val seatTarget = seatIndex
            // Seats are 0 to 8. Index 9 or above is ignored here, and negative indices fail the
            // check below.
            if (seatTarget >= 9) {
                return
            }
            val activity = controller.activity
            val room = activity.srvRoom
            if (room != null && seatTarget >= 0 && seatTarget < 9) {
                if (activity.seatIndexOfMe() == seatTarget) {
                    activity.openSeatMine(seatTarget)
                } else {
                    val seat = room.getSeat(seatTarget)
                    // Sitting down needs an empty seat without a mic and a user not yet seated.
                    // Human seats open the guest menu. Every other case opens seat arrangement.
                    if (!seat.hasMic && activity.seatIndexOfMe() < 0 && seat.status == PlayerKind.EMPTY) {
                        activity.sitDown(seatTarget)
                    } else if (seat.status == PlayerKind.HUMAN) {
                        activity.openSeatGuest(seatTarget)
                    } else {
                        activity.openSeatArrange(seatTarget)
                    }
                }
            }
        } else if (mode == 2) {
            val levelIndex = chatIndex
            val buffer = controller.activity.srvChat
            val bufferSize = buffer.size
            // chatIndex counts from the newest message. With 5 messages, index 0 reads element 4.
            // An out-of-range index gives null and the "no messages" line.
            val item = buffer.getOrNull((bufferSize - 1) - levelIndex)
            var messages: List<ChatItem>
            if (item == null) {
                controller.playMenuSound("empty")
                Feedback.playError()
                messages = listOf(TextMessage("公屏上还没有消息。"))
            } else {
                val emotePhrase = item.emoteLabel()
                // If the emote voice plays, nothing is announced. Otherwise the description is
                // spoken instead.
                if (!emotePhrase.isBlank()) {
                    controller.playMenuSound("enter")
                    Feedback.playConfirm()
                    // Any sex value other than "f" uses the male voice.
                    val gender = if (item.sex == "f") Gender.FEMALE else Gender.MALE
                    val spoke = PlayerList.playVoice(emotePhrase, gender)
                    if (spoke) {
                        return
                    }
                    messages = listOf(TextMessage(item.describe() + "。"))
                } else {
                    if (item.isVoice()) {
                        controller.playMenuSound("enter")
                        Feedback.playConfirm()
                        messages = listOf(TextMessage(item.describe() + "。"), SpeechItem(item.type, item.duration, false))
                    } else {
                        controller.playMenuSound("enter")
                        // Plain text gets the enter sound but no confirm feedback.
                        messages = listOf(TextMessage(item.describe() + "。"))
                    }
                }
            }
            announce(messages)
        } else if (mode != 4) {
            // Bottom bar: typing, realtime voice, "more", or sending the typed draft.
            val itemIndex = clampedItemIndex(cursor)
            // Any clamped index other than 0, 2 or 3 sends the draft.
            if (itemIndex == 0) {
                controller.activity.startRoomTyping()
            } else if (itemIndex == 2) {
                controller.activity.toggleRealtimeVoice()
            } else if (itemIndex == 3) {
                controller.playMenuSound("enter")
                controller.activity.openRoomMore()
            } else {
                val text = draft.trim()
                if (text.isEmpty()) {
                    controller.playMenuSound("empty")
                    Feedback.playError()
                    announce(listOf(
                        TextMessage("还没有输入内容。"),
                        TextMessage("先双击左边的输入框，打一句话，再回来双击发送。")
                    ))
                    // Moves focus back to the typing item so the next double-tap opens the input
                    // box.
                    cursor = 0
                    invalidate()
                    return
                } else {
                    controller.sendChat(text)
                }
            }
        } else {
            // Mode 4 opens background music only when the "bgm" flag is enabled.
            val featureOn = FeatureFlags.isEnabled("bgm")
            val activity = controller.activity
            if (featureOn) {
                activity.openBgm()
            } else {
                val speaker = activity.speaker
                speaker.playSound("GiveError")
                Feedback.playError()
                activity.speak("这个房间没开背景音乐。")
            }
        }
    }

    /**
     * Pages 0 to 2 describe the first three bar rows. Any other page describes the start row.
     */
    fun statusText(page: Int): String {
        val controller = this.controller
        if (page == 0) {
            val room = controller.activity.srvRoom
            val amBoss = controller.activity.amRoomBoss()
            if (room == null) {
                return "还没进房间。${if (amBoss) "双击进入房间设置。" else ""}"
            }
            val people = room.countHumans()
            // The online count includes bots. For example, 3 humans and 2 bots give "在线 5 人".
            val total = people + room.countBots()
            val roomTitle = room.roomName
            val code = room.chatHint
            // A blank chatHint falls back to the room id.
            val displayCode = code.ifBlank {
                room.roomId
            }
            return "$roomTitle。房间号 $displayCode，在线 $total 人。" + (if (amBoss) "双击进入房间设置。" else "只有房主和管理员能在这里进房间设置。")
        }
        if (page == 1) {
            val game = controller.activity.srvRoom
            val gameName = game?.gameDef?.gameName
            // A missing room, game or name counts the same as a blank name.
            return if (gameName?.isBlank() ?: true) {
                "选择游戏。双击进去挑这一局玩什么。"
            } else {
                "选择游戏，现在是$gameName。双击进去换成别的玩法。"
            }
        }
        if (page == 2) {
            val game = controller.activity.srvRoom?.gameDef?.gameName
            return if (game?.isBlank() ?: true) {
                "游戏设置。还没选玩法，先双击「选择游戏」。"
            } else {
                "游戏设置，现在是$game 的设置。双击打开。"
            }
        }
        val status = controller.roomStatus()
        val ready = status.first
        val waiting = status.second
        val activity = controller.activity
        // Checked before the prefix choice so that a ready room gets the full sentence instead of
        // "还开不了".
        if (!activity.srvHost && controller.canStart() && ready) {
            return "开始游戏。你有开始游戏的权限，准备的人够了 ——双击我就请房主那边开这一局。"
        }
        val prefix: String
        if (!activity.srvHost && controller.canStart()) {
            prefix = "开始游戏。你有开始游戏的权限，但现在还开不了："
        } else {
            if (!activity.srvHost) {
                // A non-host without permission gets this fixed text whatever the waiting reason
                // is.
                return "开始游戏。游戏由房主开始；你先双击一个空位坐下，再双指双击（或双指下滑）屏幕任意位置准备，大家那边立刻就能看到。"
            }
            if (ready) {
                return "开始游戏。准备的人够了，双击就开打。"
            }
            prefix = "开始游戏。现在还不能开始："
        }
        // The waiting reason from roomStatus finishes the sentence.
        return prefix + waiting
    }

    // --- 触屏 --------------------------------------------------------------
    fun onTapAt(x: Float, y: Float) {
        val item = hitTest(x, y)
        val controller = this.controller
        var messages: List<ChatItem>

        if (item is PageEvent) {
            controller.playMenuSound("position")
            messages = listOf(TextMessage("查看，" + statusText(item.page)))
        } else {
            if (item == ModeOption.PRIMARY) {
                controller.playMenuSound("position")
                val line = describeBackgroundMusic()
                messages = listOf(TextMessage("查看，$line"))
            } else {
                if (item is KindHolder) {
                    controller.playMenuSound("position")
                    val seatline = describeSeat(item.kind)
                    messages = listOf(TextMessage("查看，$seatline"))
                } else {
                    if (item is LevelTag) {
                        val buf = controller.activity.srvChat
                        val bufSize = buf.size
                        // Uses the same newest-first mapping as chat selection in performAction.
                        val idx = (bufSize - 1) - item.level
                        val msg = buf.getOrNull(idx)
                        controller.playMenuSound("position")
                        if (msg == null) {
                            messages = listOf(TextMessage("这里没有消息。"))
                        } else {
                            messages = listOf(TextMessage("查看，" + msg.describe()))
                        }
                    } else {
                        if (item is ValueHolder) {
                            controller.playMenuSound("position")
                            val itemIdx = clampedItemIndex(item.value)
                            val hint = hintFor(itemIdx)
                            messages = listOf(TextMessage(hint))
                        } else {
                            if (item == ModeOption.SECONDARY) {
                                controller.playMenuSound("position")
                                val line = roomStatus(false)
                                messages = listOf(TextMessage("查看，$line"))
                            } else {
                                if (item == ModeOption.FALLBACK) {
                                    controller.playMenuSound("position")
                                    // FALLBACK re-announces focus itself, so it returns before the
                                    // shared announce.
                                    announceFocus(false)
                                }
                                return
                            }
                        }
                    }
                }
            }
        }
        announce(messages)
    }

    // --- 无障碍 ------------------------------------------------------------
    fun anchorPoint(): FloatArray? {
        // Mode 1 indexes chatRects by seatIndex. Mode 4 ignores this list and uses bounds.
        val rects = when (mode) {
            0 -> barRects
            1 -> chatRects
            2 -> chatHitRects
            else -> bottomItems
        }
        val rect = when (mode) {
            0 -> rects.getOrNull(actionMode)
            1 -> rects.getOrNull(seatIndex)
            // These rects run in the opposite order to chatIndex. With 4 rects, chatIndex 0 picks
            // rect 3.
            2 -> rects.getOrNull(rects.size - 1 - chatIndex)
            4 -> bounds
            else -> rects.getOrNull(cursor)
        }
        // An index with no rect yields null instead of a point.
        return if (rect == null) {
            null
        } else {
            floatArrayOf(rect.centerX(), rect.centerY())
        }
    }
}
