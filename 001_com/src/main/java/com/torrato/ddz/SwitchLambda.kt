/*
 * Gathers many small callbacks into one Function0. The invoke method uses caseIndex to pick a
 * branch, then casts target and payload to the types that branch expects. Nothing runs until
 * invoke is called, and the instance can be handed to any code that accepts a no-argument
 * function. Each branch passes its two objects to MainActivity, AccountView, menu views,
 * TextToSpeech, AppSettings or shared singletons. The call site must therefore pair each index
 * with the right argument types, or invoke throws ClassCastException. Only branch 17 returns a
 * real value; every other path returns Unit.
 */
package com.torrato.ddz

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import com.torrato.ddz.ErrorReporter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

// One shared body for many small callbacks; caseIndex picks the one that runs.
class SwitchLambda(
    val caseIndex: Int,
    val target: Any?,
    val payload: Any?
) : Function0<Any?> {

    // The speaker argument is not kept; only the engine and payload are stored.
    constructor(speaker: AudioTrackManager, speech: TextToSpeech, payload: Any?, caseIndex: Int) :
        this(caseIndex, speech, payload)

    /**
     * An index with no matching branch does nothing and returns Unit. The casts sit inside each
     * branch, so wrong argument types surface only when that branch runs, not when the object is
     * built.
     */
    override operator fun invoke(): Any? {
        when (caseIndex) {
            0 -> {
                val newState = target as NetState
                val reason = payload as String
                // Passes the same state and reason to each listener in HttpClient.stateListeners,
                // in the collection's iteration order.
                val iterator = HttpClient.stateListeners.iterator()
                while (iterator.hasNext()) {
                    val it = iterator.next()
                    val listener: NetListener = it
                    listener.onNetState(newState, reason)
                }
            }
            1 -> {
                val activity = target as MainActivity
                val rec = payload as TaoyuanMate
                // The menu is hidden first (8 is View.GONE), and then the session starts for the
                // record's uid.
                activity.menu.visibility = 8
                activity.beginTaoyuan(rec.uid)
            }
            2 -> {
                val activity = target as MainActivity
                val v = payload as VoiceInfo2
                // The error sound and the haptic play before the spoken line, which names v.name
                // as unsupported and asks for an app update.
                activity.speaker.playSound("GiveError")
                Haptics.instance.playError()
                activity.speak(
                    TextFormat.Formatter.formatWrapped(
                        "这一版还不支持", v.name, "，先更新软件再用。"
                    )
                )
            }
            3 -> {
                val rate = payload as CountRecord
                // The three counters are read in order. For example, firstValue 30, secondValue 5
                // and thirdValue 120 speak as a 30-minute room reward that adds 5 points, for 120
                // in total.
                val sb = StringBuilder()
                sb.append("房间奖励 ").append(rate.firstValue)
                sb.append(" 分钟，加 ").append(rate.secondValue)
                sb.append(" 分，现在一共 ").append(rate.thirdValue)
                sb.append(" 分。")
                (target as MainActivity).speak(sb.toString())
            }
            4 -> {
                val p = payload as RoomInfo
                (target as MainActivity).joinSrvRoom(p.roomId, "")
            }
            5 -> {
                (target as MainActivity).openMemberOps(payload as PlayerInfo)
            }
            6 -> {
                val it = payload as MainActivity
                val board = target as BjView
                // The ActivityTask2 is posted through the board view rather than run inside this
                // call.
                board.post(ActivityTask2(20, it))
            }
            7 -> {
                val activity = payload as MainActivity
                val os = target as TtsEngine
                // The engine's label and package are logged before the switch, so the log shows
                // the choice even if switching fails.
                android.gov.nist.core.mu3bd_2.flowLog3(
                    TextFormat.Formatter.formatBracketed(
                        "语音 | 右上角弹窗切引擎：", os.label, "（"
                    ), os.pkg, "）", GameLog
                )
                // MenuAction(19, activity) goes along as the follow-up that VoiceLibManager
                // receives with the switch request.
                VoiceLibManager.switchVoicePack(os.pkg, MenuAction(19, activity))
            }
            8 -> {
                val pad = payload as JumpBattle
                val activity = target as MainActivity
                activity.menu.pushTextPage(
                    "对战排名",
                    activity.jumpBattleRankText(pad)
                )
            }
            9 -> {
                (target as MainActivity).onPermTap(payload as MenuCommand)
            }
            10 -> {
                val d2 = payload as IdNameItem
                (target as MainActivity).openRankList(d2.id, d2.name)
            }
            11 -> {
                (target as MainActivity).pickRoomBg((payload as TimedId).id)
            }
            12 -> {
                val row = target as MainActivity
                val pad2 = payload as MenuSpec
                val mini = ActionItem(
                    "21 点怎么玩",
                    "规则和手势",
                    'H',
                    action = MenuActionLambda5(4, row)
                )
                val picks = ActionItem(
                    "牌桌手势",
                    "查看",
                    'P',
                    action = MenuActionLambda5(5, row)
                )
                val tips = ActionItem(
                    "报牌与音效",
                    "查看",
                    'B',
                    action = MenuActionLambda5(6, row)
                )
                val track = ActionItem(
                    "选择与确认",
                    "查看",
                    'X',
                    action = MenuActionLambda5(7, row)
                )
                val menus = ActionItem(
                    "菜单用法",
                    "查看",
                    'C',
                    action = MenuActionLambda5(8, row)
                )
                val helpItems = ArrayList<ActionItem>()
                // Exactly one of the first two items goes in, chosen by the game key, and the
                // three shared items always follow. With key "bj21" the page holds mini, tips,
                // track and menus; with any other key it holds picks, tips, track and menus.
                if (pad2.key == "bj21") helpItems.add(mini) else helpItems.add(picks)
                helpItems.add(tips)
                helpItems.add(track)
                helpItems.add(menus)
                MenuStackView.pushItemPage(row.menu, "操作帮助", helpItems)
            }
            13 -> {
                (target as MainActivity).handler.post(payload as Runnable)
            }
            14 -> {
                val rawKey = target as SoundCategory
                val activity = payload as MainActivity
                // Flips the stored flag. If the category was enabled, it becomes disabled, and the
                // reverse. apply() updates the in-memory preferences at once and writes to disk in
                // the background.
                val enabled = !AppSettings.isChannelEnabled(rawKey)
                AppSettings.sp.edit()
                    .putBoolean(AppSettings.channelKey(rawKey), enabled).apply()
                // The settings page is refreshed before any speech, so the list already shows the
                // new on or off state.
                activity.menu.updatePage("音效控制", activity.sfxItems(), false)

                var label = rawKey.label
                // The sample sound plays after the flag is saved as enabled, so the user hears the
                // category that was just turned on.
                if (enabled) {
                    activity.speaker.playSound(AudioUtils.soundNameOf(rawKey))
                    val sb = StringBuilder()
                    sb.append(label).append("已经打开。")
                    activity.speak(sb.toString())
                    val sb2 = StringBuilder()
                    sb2.append("音效控制").append(" | ").append(label)
                    sb2.append(" → 开（试听 ").append(AudioUtils.soundNameOf(rawKey)).append("）")
                    GameLog.flow(sb2.toString())
                    // Returns early so the switched-off announcement and log below run only when
                    // the channel was disabled.
                    return Unit
                }
                val sb3 = StringBuilder()
                sb3.append(label).append("已经关闭，这一类提示音以后不响了。")
                activity.speak(sb3.toString())
                // Logs the off transition with the category label through mu3bd_2.m.
                android.gov.nist.core.mu3bd_2.m("音效控制 | ", label, " → 关", GameLog)
            }
            15 -> {
                val activity3 = target as MainActivity
                val p2 = payload as BattleRecord
                activity3.menuSfx("enter")
                Haptics.instance.playConfirm()
                val lines = ArrayList<String>()
                lines.add("【" + p2.name + "】")
                // A mode with zero rounds gets only its name and the not-played-yet line.
                if (p2.rounds > 0) {
                    if (p2.wins + p2.losses > 0) {
                        // Integer division rounds the rate down. For example, 6 wins in 10 rounds
                        // gives 600 / 10 = 60%, and 2 wins in 3 rounds gives 66%.
                        val rate = if (p2.rounds <= 0) -1 else (p2.wins) * 100 / p2.rounds
                        lines.add(
                            TextFormat.Formatter.appendStats(
                                TextFormat.Formatter.startBuild("一共打了 ", p2.rounds, " 局，赢 ", p2.wins, " 局，输 "),
                                p2.losses, " 局，胜率 ", rate, "%。"
                            )
                        )
                        // Rounds with neither a win nor a loss are counted as the difference. With
                        // 10 rounds, 6 wins and 3 losses, one such round is reported.
                        if (p2.wins + p2.losses < p2.rounds) {
                            val sbDraw = StringBuilder()
                            sbDraw.append("还有 ").append(p2.rounds - p2.wins - p2.losses)
                            sbDraw.append(" 局是平局或者没分输赢。")
                            lines.add(sbDraw.toString())
                        }
                    } else {
                        // Reached when rounds were played but no wins or losses were recorded, so
                        // only the round count is given.
                        val sbNoOpp = StringBuilder()
                        sbNoOpp.append("一共玩了 ").append(p2.rounds)
                        sbNoOpp.append(" 局。这个玩法没有对手，只记局数和分数。")
                        lines.add(sbNoOpp.toString())
                    }
                    val score = p2.bestScore
                    // A zero best score adds no line. A positive score uses the highest-win
                    // wording, and a negative one uses the biggest-loss wording.
                    if (score != 0) {
                        lines.add(
                            TextFormat.Formatter.bestLine(
                                score,
                                (if (score > 0) "单局最高拿到过 " else "单局输得最多的一次是 "), " 分。"
                            )
                        )
                    }
                    val el = p2.netScore
                    // The wording carries the sign and the number is shown as an absolute value.
                    // For example, -15 is spoken as a net loss of 15.
                    if (el != 0) {
                        var prefix: String
                        var absNet: Int
                        if (el > 0) {
                            prefix = "这些局加起来净赚 "
                            absNet = el
                        } else {
                            prefix = "这些局加起来净亏 "
                            absNet = -el
                        }
                        lines.add(TextFormat.Formatter.bestLine(absNet, prefix, " 分。"))
                    }
                    // The timestamp goes into Date as epoch milliseconds and is shown as month and
                    // day in Locale.CHINA; zero or negative values are skipped.
                    if (p2.timestamp > 0) {
                        val sbDate = StringBuilder()
                        sbDate.append("最近一次玩是 ").append(SimpleDateFormat(
                                "M 月 d 日", Locale.CHINA
                            ).format(
                                Date(
                                    p2.timestamp
                                )
                            ))
                        sbDate.append("。")
                        lines.add(sbDate.toString())
                    }
                    lines.add("这份战绩记在账号上，换手机登录看到的还是同一份。")
                } else {
                    lines.add("这个玩法还没打过。打完一局，这里就会有纪录。")
                }
                activity3.menu.pushTextPage(p2.name, lines)
            }
            16 -> {
                val root = target as Context
                val host = payload as String
                try {
                    // Any failure from fillMissing still propagates, but the finally block runs
                    // first.
                    P2pSeeder.fillMissing(root, host)
                } finally {
                    // Clears stunHost only if it still holds this host, so a different host set in
                    // the meantime is kept.
                    if (P2pSeeder.stunHost == host) {
                        P2pSeeder.stunHost = ""
                    }
                }
            }
            17 -> {
                // The only branch whose return value is the result of a call rather than Unit.
                return checkPermission(target as Activity, payload as String)
            }
            18 -> {
                val msg = payload as ChatMessage2
                val act2 = target as AccountView
                val isVoice = msg.isVoice
                act2.acctSfx("enter")
                // A voice message gets a haptic plus a SpeechItem carrying its order and length
                // after the text. A text message gets only the text part and no haptic.
                if (isVoice) {
                    Haptics.instance.playConfirm()
                    val sbVoice = StringBuilder()
                    sbVoice.append(msg.describe()).append("。")
                    val textPart = TextMessage(sbVoice.toString())
                    val idx = msg.order
                    val speechPart = SpeechItem(idx, msg.voiceSeconds, true)
                    act2.acctSay(listOf(textPart, speechPart), true)
                } else {
                    val sbText = StringBuilder()
                    sbText.append(msg.describe()).append("。")
                    val textOnly = TextMessage(sbText.toString())
                    act2.acctSay(listOf(textOnly), true)
                }
            }
            19 -> {
                val card = target as UserNote
                val c = card.user
                // Copies every field of the user together with the note's flagged state into a new
                // UserProfile2.
                val profile = UserProfile2(
                    c.userId, c.uid, c.username, c.nick,
                    c.emailMask, c.phoneMask, c.online, c.lastSeen,
                    c.room, c.isFriend, c.requestSent, card.flagged
                )
                // The profile is stored in FriendsPage.selectedFriend before showPage is called
                // with the FRIEND state.
                FriendsPage.selectedFriend = profile
                FriendsPage.showPage(
                    payload as AccountView,
                    com.torrato.ddz.FriendState.FRIEND
                )
            }
            20 -> {
                val act3 = target as AccountView
                val host2 = payload as SystemNotice
                act3.acctSpeak(host2.toDisplayText())
            }
            21 -> {
                val tts = target as TextToSpeech
                val v = payload as TextToSpeech
                try {
                    // Any Throwable from setVoice goes to ErrorReporter instead of escaping
                    // invoke.
                    tts.setVoice(v.voice)
                } catch (e: Throwable) {
                    ErrorReporter.report(e)
                }
            }
            22 -> {
                val tts2 = target as TextToSpeech
                val bundle = payload as Bundle
                try {
                    // Queued with flag 0 (QUEUE_FLUSH) under the utterance id "warmup"; failures
                    // are reported, not rethrown.
                    tts2.speak("", 0, bundle, "warmup")
                } catch (e: Throwable) {
                    ErrorReporter.report(e)
                }
            }
            23 -> {
                val grid = target as CardTableView
                // Selection, redraw, focus sound and spoken card info run in that order, so the
                // announcement describes the card just selected.
                grid.selectCard(payload as Card)
                grid.invalidate()
                AudioUtils.playFor(grid.host, "focus")
                grid.announce(grid.currentCardInfo(), true)
            }
            24 -> {
                (target as VoiceLibManager).fetchServerVoiceLibs(payload as MenuStackView)
            }
            25 -> {
                val voice = target as MenuStackView
                val it5 = payload as VoicePack
                val title = it5.label
                val sbDesc = StringBuilder()
                // Label and note form the first line, followed by fixed paragraphs on how the pack
                // is installed and used.
                sbDesc.append(it5.label).append("，").append(it5.note).append("。\n\n")
                sbDesc.append("它是一份第三方语音引擎的数据包，声音由那个引擎发出来。\n")
                sbDesc.append("装好之后在「语音库」里选它就能用，程序会自动把引擎切过去，声音角色（音色）在「音色」里挑。\n\n")
                // The speaker list is joined with "、" and added only when the pack lists at least
                // one voice.
                if (it5.voices.isNotEmpty()) {
                    sbDesc.append("这一包里带的发音人：")
                    sbDesc.append(it5.voices.joinToString("、"))
                    sbDesc.append("。")
                }
                val body = listOf(sbDesc.toString())
                voice.pushTextPage(title, body)
            }
            26 -> {
                val speaker3 = target as AudioTrackManager
                speaker3.playSound("error")
                val lines = payload as Array<String>
                // The list is sized to the array. An empty array still plays the error sound and
                // enqueues an empty broadcast.
                val parts = ArrayList<ChatItem>(lines.size)
                for (l in lines) {
                    val lineItem = TextMessage(l)
                    parts.add(lineItem)
                }
                speaker3.enqueueBroadcast(parts, true)
            }
            27 -> {
                val callback = payload as CallbackLambda
                // The callback is wrapped in SafeFunction2Adapter with argument 0 before being
                // passed to switchPackage for "@neural".
                val lambda = SafeFunction2Adapter({ a, b -> callback(a, b) }, 0)
                (target as AudioTrackManager).switchPackage("@neural") { ok, name -> lambda(ok, name) }
            }
            28 -> {
                val fn1 = target as ()->Unit
                // target runs before payload. If target throws, payload is never invoked.
                fn1.invoke()
                val fn2 = payload as ()->Unit
                fn2.invoke()
            }
            // the rest was a merged-in kotlinx.serialization lambda (JSON alternative names map); no app code builds it
        }
        return Unit
    }
}
