/*
 * Acts as the completion handler that MainActivity hands to its asynchronous calls. The integer
 * kind chooses how the single argument is read and which activity state, menu pages, sounds and
 * speech follow. Most branches unwrap a Result: on success they update state or pages and speak
 * the server's text, and on failure they play an error sound, trigger the error feedback and speak
 * ErrorText.describe of the exception. Some branches first check that the user is still on the
 * matching page, so a late reply does not overwrite a page they have left. Kind 8 sends a save
 * request whose reply comes back through a new instance of kind 7.
 */
package com.torrato.ddz

import android.view.View
import textutil.TextFormatter

/**
 * MainActivity 的回调，按 kind 分派。
 */
class Callback2(
    val kind: Int,
    val activity: MainActivity,
) : Function1<Any?, Unit> {

    /**
     * The casts below target generic types whose type arguments are erased, so each caller must
     * pass the value its kind expects; a mismatch is not checked here.
     */
    @Suppress("UNCHECKED_CAST")
    @Override
    override fun invoke(p1: Any?) {
        // Kinds 0 to 17 are matched explicitly, and any other value falls into the else branch,
        // which reads p1 as UpdateInfo.
        when (kind) {
            0 -> {
                // Kind 0 receives one page of remote point rows; on failure it only logs and
                // leaves the local list on screen.
                val it = p1 as Result<SearchPage>
                val page = it.getOrNull()
                if (page == null) {
                    android.gov.nist.core.mu3bd_2.tb("积分明细 | 服务器那份没拿到，先看本机的：", ErrorText.describe(it.exceptionOrNull()!!), Logger)
                    return
                }
                val fromServer = activity.billRowsOf(page.rows)
                // Clearing and refilling keeps the same list object, so the PendingPoints.rows
                // assignment below shares it with the activity.
                activity.billRemote.clear()
                activity.billRemote.addAll(fromServer)
                activity.billTotal = page.total
                PendingPoints.rows = activity.billRemote
                // billTotal takes any total, but PendingPoints.total is updated only when the
                // total is zero or more.
                if (page.total >= 0) PendingPoints.total = page.total
                val local = AppSettings.getScoreLog()
                // The page shows the remote rows merged with the local score log, so the merged
                // count can differ from the number of rows fetched.
                val merged = mergeWithRemote(activity.billRemote, local)
                val summary = "积分明细 | 云服务器那份回来了：账本共 ${page.total} 条（这次取了 ${fromServer.size} 条），页面上 ${merged.size} 条"
                Logger.flow(summary)
                Logger.flow("积分明细 | 更早的还有 ${activity.moreBills()} 条没取回来")
                if (!activity.menu.isCurrentTitle("积分明细")) {
                    // 用户已经离开这一页，不再替换。
                    Logger.flow("积分明细 | 用户已经离开这一页，服务器那份只记日志、不替换")
                    return
                }
                activity.menu.updatePage("积分明细", activity.billItems(merged, activity.moreBills()), false)
                activity.hostAnnounce(listOf(TextMessage(activity.billReadyLine(page.total, merged.size))), false)
            }
            1 -> {
                // Kind 1 gets null when the stats sync succeeded and an error text otherwise.
                val it = p1 as String?
                if (it != null) {
                    Logger.error("战绩 | 同步失败：$it")
                    return
                }
                if (!activity.menu.isCurrentTitle("我的战绩")) {
                    // 用户已经离开这一页，不再替换。
                    Logger.flow("战绩 | 用户已经离开这一页，服务器那份只记下来、不替换")
                    return
                }
                activity.menu.updatePage("我的战绩", activity.statsPageItems(), false)
                // The combined points page is rebuilt only while it is showing, so an unseen page
                // is not rebuilt.
                if (activity.menu.isShowingTitle("积分与战绩"))
                    activity.menu.updatePage("积分与战绩", activity.scorePageItems(), false)
            }
            2 -> {
                // Kind 2 receives per-key unread counts and the list of message threads.
                val it = p1 as Result<Pair<Map<String, Int>, List<DmThread>>>
                val pair = it.getOrNull()
                if (pair == null) {
                    android.gov.nist.core.mu3bd_2.tb("私信总览拉不到：", ErrorText.describe(it.exceptionOrNull()!!), Logger)
                    return
                }
                val unread = pair.first
                val threads = pair.second
                activity.dmUnread = unread
                activity.dmThreads = threads
                DebugPages.unreadCounts = unread
                // The total is the sum of all counts, for example {a=2, b=3} gives 5, and an empty
                // map gives 0.
                activity.applyDmTotal(unread.values.sum())
                if (DebugPages.isPageMenu(activity.menu)) DebugPages.refreshMenu(activity, false)
            }
            3 -> {
                val text = p1 as String
                // Kind 3 takes the room name from checkParamAndTrim; an empty result plays the
                // empty sound and asks for input instead of hosting.
                val name = android.gov.nist.core.mu3bd_2.checkParamAndTrim(text, "v", text)
                if (name.isEmpty()) {
                    activity.speaker.playSound("empty")
                    Feedback.instance.playError()
                    activity.speak("还没有输入内容。")
                    return
                }
                activity.hostRoom(name)
                return
            }
            4 -> {
                val input = p1 as String
                // Kind 4 keeps only digits from the input, and setRoomLock runs only when they
                // form exactly four digits.
                val pwd = AudioUtils.extractDigits(input)
                if (!AudioUtils.isFourDigits(pwd)) {
                    activity.speaker.playSound("GiveError")
                    Feedback.instance.playError()
                    activity.speak("密码要 4 位数字。")
                    return
                }
                activity.setRoomLock(pwd)
                return
            }
            5 -> {
                // Kinds 5 and 7 behave the same: the server's text is spoken and room settings
                // close, or the error is spoken with the settings left open.
                val it = p1 as Result<String>
                val server = it.getOrNull()
                if (server != null) {
                    activity.speaker.playSound("enter")
                    Feedback.instance.playConfirm()
                    activity.speak("$server。")
                    activity.closeRoomSettings()
                    return
                }
                activity.speaker.playSound("GiveError")
                Feedback.instance.playError()
                activity.speak(TextFormatter.formatPair("改不了：", ErrorText.describe(it.exceptionOrNull()!!)))
                return
            }
            6 -> {
                val it = p1 as Result<Int>
                // Kind 6 receives how many empty seats were filled with computer players.
                val filled = it.getOrNull()
                if (filled == null) {
                    activity.speaker.playSound("GiveError")
                    Feedback.instance.playError()
                    activity.speak(ErrorText.describe(it.exceptionOrNull()!!))
                    return
                }
                // With filled 0 the position sound plays, there is no confirm feedback, and room
                // settings are refreshed if open; with filled 3 the enter sound and confirm play,
                // the count sentence is spoken and settings close.
                activity.speaker.playSound(if (filled > 0) "enter" else "position")
                if (filled > 0) Feedback.instance.playConfirm()
                activity.speak(
                    if (filled == 0) "没有空位了。"
                    else TextFormat.TextFormatter.formatCountText(filled, "补了 ", " 个电脑，现在可以开始了。")
                )
                if (filled > 0)  activity.closeRoomSettings() else activity.refreshIfOn("房间设置")
                return
            }
            7 -> {
                val it = p1 as Result<String>
                val server = it.getOrNull()
                if (server != null) {
                    activity.speaker.playSound("enter")
                    Feedback.instance.playConfirm()
                    activity.speak("$server。")
                    activity.closeRoomSettings()
                    return
                }
                activity.speaker.playSound("GiveError")
                Feedback.instance.playError()
                activity.speak(TextFormatter.formatPair("改不了：", ErrorText.describe(it.exceptionOrNull()!!)))
                return
            }
            8 -> {
                val text = p1 as String
                val nick = android.gov.nist.core.mu3bd_2.checkParamAndTrim(text, "v", text)
                if (nick.isEmpty()) {
                    activity.speak("名字没变。")
                    return
                }
                // Only the nickname is sent and the other three settings are null; the reply is
                // handled by kind 7.
                ApiClient.saveSettings<String>(nick, null, null, null, Callback2(7, activity))
                return
            }
            9 -> {
                val it = p1 as Result<String>
                val server = it.getOrNull()
                // Kind 9 redraws the timeout page on success and, unlike kinds 5 and 7, plays no
                // confirm feedback.
                if (server != null) {
                    activity.speaker.playSound("enter")
                    activity.speak("$server。")
                    activity.menu.updatePage("设置超时", activity.roomTimeoutItems(), false)
                    return
                }
                activity.speaker.playSound("GiveError")
                Feedback.instance.playError()
                activity.speak(TextFormatter.formatPair("改不了：", ErrorText.describe(it.exceptionOrNull()!!)))
                return
            }
            10 -> {
                // Kind 10 truncates the reconciled score through toInt, so 12.7 becomes 12, then
                // refreshes the combined points page.
                val it = p1 as Number
                val scoreTotal = it.toInt()
                Logger.flow("积分 | 对账完成，现在 $scoreTotal 分")
                activity.speak("对好了，你现在一共 $scoreTotal 分。")
                activity.menu.updatePage("积分与战绩", activity.scorePageItems(), false)
                return
            }
            11 -> {
                val it = p1 as Result<Int>
                // The uploading flag is cleared before the result is checked, so both success and
                // failure allow another upload.
                activity.voiceUploading = false
                val id = it.getOrNull()
                if (id != null) {
                    Logger.voice("语音已上传，编号 $id，等房间里的人回执")
                    return
                }
                activity.speaker.playSound("GiveError")
                Feedback.instance.playError()
                val info = it.exceptionOrNull()!!
                Logger.voice("语音上传失败：" + ErrorText.describe(info))
                activity.speak(TextFormatter.formatPair("这段语音没发出去：", ErrorText.describe(info)))
                return
            }
            12 -> {
                // Kind 12 passes the nullable flag straight to finishInputBar.
                activity.finishInputBar(p1 as Boolean?)
                return
            }
            13 -> {
                // Kind 13 receives the server message and a seat number for the stand-up request.
                val it = p1 as Result<Pair<String, Int>>
                val result = it.getOrNull()
                if (result != null) {
                    val msg = result.first
                    val seat = result.second
                    activity.menuSfx("enter")
                    Feedback.instance.playConfirm()
                    // A negative seat resets the local seat and takes one off the seated count, so one more
                    // player is needed. Panel indices are then clamped to the changed seat state.
                    if (seat < 0) {
                        // If there is no room or no local seat, nothing is reset and the seated
                        // count stays the same, but the panel indices are still clamped.
                        activity.srvRoom?.let { room -> room.findLocalSeat()?.let { s -> s.reset(); room.humanCount-- } }
                        activity.roomPanel.clampIndices()
                    }
                    activity.speak("$msg。")
                    // The room panel is shown again only while the menu is visible.
                    if (activity.menu.visibility == View.VISIBLE) activity.showRoomPanel()
                    return
                }
                activity.menuSfx("GiveError")
                Feedback.instance.playError()
                activity.speak(TextFormatter.formatPair("站不起来：", ErrorText.describe(it.exceptionOrNull()!!)))
                return
            }
            14 -> {
                // Kind 14 asks who takes the table; a failed request falls back to local
                // selection, and the logged message may be null.
                val it = p1 as Result<StatusSnapshot?>
                val gate = it.getOrNull()
                if (gate == null) {
                    android.gov.nist.core.mu3bd_2.m("联机 | 问服务器「谁上桌」失败（", it.exceptionOrNull()?.message, "）→ 退回本机算法", Logger)
                    activity.startHostGamePicked(null)
                    return
                }
                // A reply that is not ready stops the start and speaks the server's reason to the
                // user.
                if (!gate.ready) {
                    activity.speaker.playSound("GiveError")
                    Feedback.instance.playError()
                    activity.speak(gate.reason)
                    android.gov.nist.core.mu3bd_2.flowLog2("联机 | 服务器说这一局开不了：", gate.reason, Logger)
                    return
                }
                android.gov.nist.core.mu3bd_2.x("联机 | 服务器给的名单：${gate.table.joinToString(",")}（房主下标 ", gate.today, "）", Logger)
                // A ready reply starts the game with the server's table list and host index.
                activity.startHostGamePicked(gate)
                return
            }
            15 -> {
                // Kind 15 gets null when the room background upload was accepted and an error text
                // otherwise.
                val it = p1 as String?
                if (it != null) {
                    Logger.error("房间背景 | 没传上去：$it")
                    activity.speak(it)
                    return
                }
                activity.speak("已经交给管理员审核了。通过之后会自动换上去，也会出现在这一页。")
                Feedback.instance.playConfirm()
                Logger.flow("房间背景 | 已提交审核（房号 ${activity.srvRoomId}）")
                // The background is synced for the current room id right after submission.
                activity.syncRoomBg(activity.srvRoomId)
                return
            }
            16 -> {
                // Kind 16 compares the avatar state from the server with the stored one.
                val it = p1 as Result<String>
                val current = it.getOrNull()
                if (current == null) {
                    android.gov.nist.core.mu3bd_2.tb("头像 | 状态没取到：", ErrorText.describe(it.exceptionOrNull()!!), Logger)
                    return
                }
                val before = AppSettings.getAvatarState()
                // The stored state is written and logged only when it changed.
                if (current != before) {
                    AppSettings.setAvatarState(current)
                    android.gov.nist.core.mu3bd_2.flowLog4("头像 | 状态 ", before, " → ", current, Logger)
                }
                // 状态为 ok（或刚从 ok 变成空）时在后台线程跑一次；否则状态变了且正看着账号页就重绘。
                if (current == "ok" || (current.isEmpty() && before == "ok"))
                    // For example, before "ok" and current "" starts the background task on a new
                    // thread; before "" and current "pending" only redraws the account page if it
                    // is showing.
                    Thread(TaskRunnable(1, Callback5(6, activity))).start()
                else if (current != before && activity.menu.isShowingTitle("我的账号"))
                    AccountState.redrawAccountMenu(activity, false)
                return
            }
            17 -> {
                val it = p1 as Result<String>
                val server = it.getOrNull()
                // Kind 17 builds the spoken text in either branch and speaks it once; failure uses
                // the "error" sound rather than "GiveError".
                val msg = if (server != null) {
                    activity.menuSfx("enter")
                    activity.timeoutItemsRedraw()
                    "$server。"
                } else {
                    activity.menuSfx("error")
                    Feedback.instance.playError()
                    TextFormatter.formatPair("改不了：", ErrorText.describe(it.exceptionOrNull()!!))
                }
                activity.speak(msg)
                return
            }
            else -> {
                // Every kind without its own branch rebuilds the update items from the UpdateInfo
                // it receives.
                val u = p1 as com.torrato.ddz.UpdateInfo
                activity.rebuildUpdateItems(u)
            }
        }
    }
}
