/*
 * Handles one async result according to kind. Kinds 0–4 cast the target to MainActivity and update
 * its state, menus and speech. Kind 0 takes a String, and kinds 1–4 take a Result holding room,
 * rank, social or room-list data. Any other kind hands a String to a Speaker. Each cast assumes
 * kind, target and payload were paired correctly, so a mismatch throws ClassCastException.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

/**
 * 按 kind 分发的回调：0–4 处理 MainActivity 的各类结果，其余 kind 交给朗读器。
 */
class SrvRoomCallback(
    private val target: Any?,
    private val verbose: Boolean,
    private val kind: Int
) : (Any?) -> Unit {

    /**
     * This constructor always builds kind 0 with the activity as target.
     */
    constructor(verbose: Boolean, activity: MainActivity) : this(activity, verbose, 0)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: Any?) {
        when (kind) {
            0 -> {
                val reason = result as String
                val activity = target as MainActivity
                // The verbose flag only chooses the confirm sounds or the back sounds; speech, the
                // friends reload and the lobby check run either way.
                if (verbose) { activity.menuSfx("enter"); Feedback.playConfirm() } else { activity.menuSfx("cd"); Feedback.playBack() }
                activity.speak(reason)
                FriendsPage.loadFriends(activity, false, false)
                if (activity.menu.isShowingTitle("游戏大厅")) activity.refreshLobbyPage()
            }
            1 -> {
                val outcome = result as Result<*>
                val e = outcome.exceptionOrNull()
                val activity = target as MainActivity
                if (e == null) {
                    val info = outcome.getOrNull() as RoomInfo
                    if (info.existed) {
                        activity.speak("你之前开的房间还没关，直接带你回去了。")
                        mu3bd_2.m("服务器房间 | 旧房 ", info.roomId, " 还开着，未解散，直接回去", Logger)
                    } else Logger.flow("服务器房间 | 已创建「${info.roomName}」(${info.roomId})")
                    activity.enterSrvRoom(info.roomId, true)
                }
                else {
                    // A non-ApiException, or a missing code, becomes an empty code, so only an
                    // ApiException with code "NET" can trigger the retry.
                    val ne = (e as? ApiException)?.errorCode ?: ""
                    // A NET failure retries once after 1200 ms only when verbose is true; without
                    // it, the same failure speaks the give-up message.
                    if (ne == "NET" && verbose) {
                        mu3bd_2.m("建房 | 网络原因没建成（", ErrorText.describe(e), "），1.2 秒后自动再试一次", Logger)
                        activity.speak("网络不稳，正在再试一次。")
                        activity.handler.postDelayed({ activity.doCreateSrvRoom() }, 1200)
                    } else {
                        activity.speaker.playSound("GiveError"); Feedback.playError()
                        activity.speak(if (ne == "NET") "网还是不通，房间没开起来。等网络好了再点一次「创建房间」就行。"
                        else "开房间失败：${ErrorText.describe(e)}")
                    }
                }
            }
            2 -> {
                val outcome = result as Result<*>
                val e = outcome.exceptionOrNull()
                if (e == null) {
                    val activity = target as MainActivity
                    val all = outcome.getOrNull() as List<RankEntry>
                    // The cache keeps only the allowed boards. For example, 5 boards from the
                    // server with 3 allowed leaves 3 cached, and the log shows 5 and 3.
                    val entries = all.filter { activity.rankGameAllowed(it.id) }
                    activity.rankGamesCache = entries
                    Logger.flow("排行榜 | 服务器给了 ${all.size} 个榜，按权限留下 ${entries.size} 个：" + entries.joinToString("、") { it.name })
                    // Only the page currently on screen is rebuilt, and the rank page is checked
                    // first.
                    if (activity.menu.isShowingTitle("排行榜"))
                        activity.menu.updatePage("排行榜", activity.rankPageItems(), false)
                    else if (activity.menu.isShowingTitle("游戏大厅"))
                        activity.menu.updatePage("游戏大厅", activity.homeItems(), false)
                    if (verbose)
                        activity.speak("榜单一共 ${entries.size} 个：" + entries.joinToString("，") { it.name } + "。")
                } else mu3bd_2.tb("排行榜 | 名单没取到：", ErrorText.describe(e), Logger)
            }
            3 -> {
                val outcome = result as Result<*>
                val e = outcome.exceptionOrNull()
                val activity = target as MainActivity
                if (e == null) { activity.applySocial(outcome.getOrNull() as SocialState, verbose) }
                else {
                    mu3bd_2.tb("社交角标拉不到：", ErrorText.describe(e), Logger)
                    if (verbose) activity.speak("社交信息拉不到：${ErrorText.describe(e)}")
                }
            }
            4 -> {
                val outcome = result as Result<*>
                val activity = target as MainActivity
                // roomsBusy is cleared before the outcome is inspected, so both success and
                // failure release it.
                activity.roomsBusy = false
                val e = outcome.exceptionOrNull()
                if (e == null) {
                    val rooms = outcome.getOrNull() as List<RoomInfo>
                    activity.roomsFails = 0
                    // The signature joins each room's recordFormatter with "|". An identical
                    // signature skips redrawing, although the list and signature are still stored.
                    val sig = rooms.joinToString("|") { it.recordFormatter }
                    val changed = sig != activity.srvRoomsSig
                    activity.srvRooms = rooms
                    activity.srvRoomsSig = sig
                    // This check runs only when both the folded name and srvRoomId are set. If
                    // that room has gone, only foldedRoomName is cleared, and srvRoomId stays.
                    if (activity.foldedRoomName.isNotBlank() && activity.srvRoomId.isNotBlank()) {
                        if (rooms.none { it.roomId == activity.srvRoomId }) {
                            mu3bd_2.m("大厅 | 收起的那间房（", activity.srvRoomId, "）服务端已经没有了，清掉那一格", Logger)
                            activity.foldedRoomName = ""
                            if (activity.menu.isShowingTitle("游戏大厅")) activity.refreshLobbyPage()
                            activity.speak("那个房间已经关了，回到大厅。")
                        }
                    }
                    // If the folded room vanished and the list also changed, the lobby page is
                    // refreshed twice.
                    if (changed) {
                        if (activity.menu.isShowingTitle("游戏大厅")) activity.refreshLobbyPage()
                        if (activity.menu.isShowingTitle("房间大厅"))
                            activity.menu.updatePage("房间大厅", activity.lobbyItems(), false)
                    }
                    Logger.flow("服务器房间列表：${rooms.size} 个${if (!changed) "（没变，不重画）" else ""}")
                    if (verbose) activity.speak(if (rooms.isEmpty()) "服务器上现在没有别人开的房间。" else "服务器上有 ${rooms.size} 个房间。")
                } else {
                    // roomsFails counts consecutive failures, since any success above resets it to
                    // 0.
                    activity.roomsFails++
                    Logger.error("服务器房间列表拉不到（连续 ${activity.roomsFails} 次）：${ErrorText.describe(e)}")
                    if (verbose) activity.speak("房间列表拉不到：${ErrorText.describe(e)}")
                }
            }
            else -> {
                // For other kinds, verbose is passed straight through as speakAtCurrentVolume's
                // second argument.
                val text = result as String
                (target as Speaker).speakAtCurrentVolume(text, verbose)
            }
        }
    }
}
