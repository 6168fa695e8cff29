/*
 * Handles two kinds of room callback, chosen by id. Id 0 takes the server's answer to a seat
 * request, seats the local player, announces the result and may schedule an automatic ready
 * toggle. Any other id takes typed text as a custom turn time in seconds. The seat update edits
 * activity.srvRoom in place and then clamps the room panel's indices, and the room panel is
 * redrawn when the menu is showing.
 */
package com.torrato.ddz

import android.view.View

class RoomEntryAction(
    private val id: Int,
    private val activity: MainActivity,
    private val room: ServerRoom
) : (Any?) -> Unit {

    override fun invoke(arg: Any?) {
        when (id) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val result = arg as Result<Pair<String, Int>>
                val error = result.exceptionOrNull()
                if (error == null) {
                    val (message, seat) = result.getOrThrow()
                    activity.menuSfx("enter")
                    Feedback.playConfirm()
                    if (seat >= 0) {
                        activity.srvRoom?.let { serverRoom ->
                            var n = AppSettings.getAccountNick()
                            if (n.isBlank()) n = AppSettings.getNickname()
                            val uid = AppSettings.getAccountUid()
                            val pid = AppSettings.getOrCreatePlayerId()
                            // A seat outside 0 until seats.size is ignored, and a seat held by a
                            // bot is left unchanged, so humanCount only grows when a non-bot seat
                            // is taken.
                            seat.takeIf { it >= 0 && it < serverRoom.seats.size }?.let { it ->
                                val mine = serverRoom.seats[it]
                                if (mine.status != PlayerKind.BOT) {
                                    // 先让出本机在同房间其他座位上的占位，再坐到所选座位
                                    serverRoom.seats.forEach { other ->
                                        if (other !== mine && ServerRoom.isLocalPlayer(other)) other.reset()
                                    }
                                    mine.status = PlayerKind.HUMAN ; mine.playerId = pid ; mine.userId = uid
                                    // Seat index 0 falls back to 玩家1, and index 2 falls back to
                                    // 玩家3.
                                    mine.nickname = n.ifBlank { "玩家${it + 1}" }
                                    mine.readyToPlay = false
                                    serverRoom.humanCount++
                                }
                            }
                        }
                        activity.roomPanel.clampIndices()
                    }
                    val preResume = activity.autoReadyForResume()
                    // Auto-ready is skipped when the resume step already readied the player, for
                    // two-deck games, and while a game is under way; the same result decides
                    // whether "已准备" is spoken.
                    val wasAutoReadied = !preResume && AppSettings.isAutoReady() && !room.gameDef.isTwoDeck && !room.gameplay
                    activity.speak(message + if (preResume || wasAutoReadied) "。已准备。" else "。")
                    if (wasAutoReadied) {
                        val snapRoomId = activity.srvRoomId
                        activity.handler.postDelayed(Runnable {
                            if (activity.isDestroyed || activity.pausedHidden) return@Runnable
                            // The delayed toggle drops out if, within the 400 ms, the session
                            // ended, the state left ROOM_WAIT, or the player moved to a different
                            // room id.
                            if (activity.sessEnded || activity.gameState != GameState.ROOM_WAIT || activity.srvRoomId != snapRoomId) return@Runnable
                            val r2 = activity.srvRoom ?: return@Runnable
                            activity.srvToggleReady(r2)
                        }, 400)
                    }
                    if (activity.menu.visibility == View.VISIBLE) activity.showRoomPanel() // 若在菜单内进房，立即重绘房间页
                } else {
                    activity.menuSfx("GiveError")
                    Feedback.playError()
                    val detail = ErrorText.describe(error)
                    activity.speak("坐不下：$detail")
                }
            }
            else -> {
                val v = arg as String
                // Blank or non-numeric text becomes -1. A typed negative such as "-5" also lands
                // in this first branch and gets the numbers-only message, while 5 or 200 gets the
                // range message.
                val value = v.trim().toIntOrNull() ?: -1
                if (value < 0) {
                    activity.menuSfx("error")
                    activity.speak("只认数字。请输 10 到 120 之间的整数。")
                } else if (value >= 10 && value <= 120) {
                    MainActivity.`timeoutItems$setTo`(room, activity, value, TimeoutKind.CUSTOM)
                } else {
                    activity.menuSfx("error")
                    activity.speak("只能设 10 到 120 秒。")
                }
            }
        }
    }
}

/** The lead-in that MainActivity.timeoutItems$setTo speaks before a typed turn time. */
object TimeoutKind {
    const val CUSTOM = "按你输的，"
}

/** The lead-in of a step to the next preset turn time (TimeoutStepAction). */
object TimeoutSetMode {
    const val STEPPED = "换了一档，"
}

/** What a turn-time setter changes: the server room's timeout (null: the local 超时设置). */
typealias TimeoutItem = ServerRoom
