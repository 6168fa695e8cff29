/*
 * Runs one of several callbacks chosen by caseId, casting p1, target and extra to the types that
 * branch expects, so the caller must pair each caseId with matching values or a ClassCastException
 * is thrown. Most branches take a Result: on success they update account, room, music or points
 * state and confirm with a sound, haptics or spoken text, and on failure they play "GiveError",
 * run the error haptic and speak ErrorText.describe of the exception. Branches 7 and 8 return a
 * value; all others return Unit.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2
import android.graphics.RectF
import com.google.protobuf.u3f3u435_2

/**
 * Callbacks for account, room, music, points, speech and table results; [caseId] picks the branch,
 * [target] and [extra] are the values it works on.
 */
class DispatchLambda2(val caseId: Int, val target: Any?, val extra: Any?) : (Any?) -> Any? {
    /**
     * p1 holds a Result for cases 0, 1, 3, 4, 5 and 6, a number for 2 and 8, and a string for 7;
     * case 9, case 11 and the else branch ignore it.
     */
    override fun invoke(p1: Any?): Any? {
        val o = p1
        return when (caseId) {
            0 -> {
                val outcome = o as Result<*>
                val stage = extra as Throwable
                val v = target as AccountView
                // On success the menu is refreshed, and then either the new verification-code step
                // is explained or, when "register" is off, the Throwable held in extra is reported
                // as a registration failure.
                if (outcome.isSuccess) {
                    AccountState.refreshMenu(v, false)
                    if (ApiClient.settings().isFeatureOn("register")) {
                        v.acctSay(
                            listOf(
                                TextMessage("服务器现在要邮箱验证码，已经给你加上了「验证码」那一项。"),
                                TextMessage("先点「获取验证码」，把邮件里那 ${ApiClient.settings().codeLength} 位数字填进去，再点一次注册。")
                            ), true
                        )
                    } else {
                        mu3bd_2.speakWithPrefix(v, "注册失败：", ErrorText.describe(stage))
                    }
                } else {
                    mu3bd_2.speakWithPrefix(v, "注册失败：", ErrorText.describe(stage))
                }
                Unit
            }
            1 -> {
                val outcome = o as Result<*>
                val error = outcome.exceptionOrNull()
                val v = target as AccountView
                if (error == null) {
                    // The success value must be a non-null String, or this cast throws.
                    val msg = outcome.getOrNull() as String
                    v.acctSfx("enter")
                    Haptics.instance.playConfirm()
                    val fields = extra as u3f3u435_2
                    AccountState.account = fields.ѵт as String
                    // The account is taken from fields.ѵт, and the password, three fields of
                    // fields and the three reset-password drafts are cleared, so the login screen
                    // opens with only the account filled in.
                    AccountState.password = ""
                    fields.еϳк = ""
                    fields.ьуχ = ""
                    fields.κсһ = ""
                    InputDrafts.clear(InputDrafts.get("找回密码·验证码"))
                    InputDrafts.clear(InputDrafts.get("找回密码·新密码"))
                    InputDrafts.clear(InputDrafts.get("找回密码·再输一遍"))
                    v.acctAfterAuth(false, "")
                    // This runs after acctAfterAuth, so the login page opens once the auth state
                    // has been updated.
                    AccountState.navigateTo(v, ActivityRouterState.LOGIN)
                    v.acctSay(
                        listOf(
                            TextMessage("$msg。"),
                            TextMessage("已经帮你把账号那一格填好了，输一遍新密码就能登录。")
                        ), true
                    )
                } else {
                    v.acctSfx("GiveError")
                    Haptics.instance.playError()
                    mu3bd_2.speakWithPrefix(v, "重置失败：", ErrorText.describe(error))
                }
                Unit
            }
            2 -> {
                // toInt truncates the value, so 42.7 becomes 42; the value is stored in dlPct and
                // the UI update is handed to runOnUiThread.
                val pct = (o as Number).toInt()
                val act = target as MainActivity
                act.dlPct = pct
                act.runOnUiThread(LeftSayTask(act, extra as UpdateInfo, pct))
                Unit
            }
            3 -> {
                val outcome = o as Result<*>
                val error = outcome.exceptionOrNull()
                val act = extra as MainActivity
                if (error == null) {
                    val info = target as MenuSpec
                    // A null deckMode passes the current mode back, which leaves the setting
                    // unchanged.
                    AppSettings.setDeckMode(
                        info.deckMode
                            ?: AppSettings.getDeckMode()
                    )
                    Logger.info("服务器房间 | 换成 ${info.label}")
                    // Chat entries skip the game-pack sync but still close the picker and select
                    // the label.
                    if (!info.isChat()) act.syncGamePack()
                    act.closeGamePicker()
                    act.roomPanel.onItemSelected(info.label)
                } else {
                    act.speaker.playSound("GiveError")
                    Haptics.instance.playError()
                    act.speak("换不了：${ErrorText.describe(error)}")
                }
                Unit
            }
            4 -> {
                val outcome = o as Result<*>
                val error = outcome.exceptionOrNull()
                val v = target as MainActivity
                if (error == null) {
                    val s = outcome.getOrNull() as RoomSettings
                    v.applyBgm(s)
                    v.speaker.playSound("enter")
                    Haptics.instance.playConfirm()
                    // The spoken count is the playlist size that the server returned, not a count
                    // kept locally.
                    v.speak("《${(extra as PlayerInfo).name}》进了这个房间的歌单，现在 ${s.playlist.size} 首。")
                    v.refreshIfOn("我的音乐")
                } else {
                    val act = v
                    act.speaker.playSound("GiveError")
                    Haptics.instance.playError()
                    act.speak("没放上，${ErrorText.describe(error)}")
                }
                Unit
            }
            5 -> {
                val outcome = o as Result<*>
                val error = outcome.exceptionOrNull()
                val v = target as MainActivity
                val track = extra as OnlineSong
                if (error == null) {
                    val s = outcome.getOrNull() as RoomSettings
                    v.applyBgm(s)
                    Logger.debug(
                        "在线音乐 | 《${track.name}》加进歌单" + if (s.pending) "（服务器还在下载）" else "，现在 ${s.playlist.size} 首"
                    )
                    v.refreshIfOn("在线搜索歌曲")
                } else {
                    val reason = ErrorText.describe(error)
                    Logger.debug("在线音乐 | 《${track.name}》没加上：$reason")
                    val act = v
                    act.speaker.playSound("GiveError")
                    Haptics.instance.playError()
                    act.speak("《${track.name}》没加上，$reason")
                }
                Unit
            }
            6 -> {
                val outcome = o as Result<*>
                val success = outcome.isSuccess
                val record = target as PointsRecord
                val f = extra as ((Int) -> Unit)?
                if (success) {
                    val r = outcome.getOrNull() as PointsSummary
                    // The log is skipped when the server delta is the Int.MIN_VALUE sentinel or
                    // matches the local value; for example, a local 10 and a server 12 logs that
                    // the server price is used.
                    if (r.delta != Int.MIN_VALUE && r.delta != record.delta) {
                        Logger.info("积分 | 服务器定价 ${r.delta} 分（本地以为 ${record.delta} 分），以服务器为准，累计 ${r.total} 分")
                    }
                    // The stored total adds points still waiting to upload, so 5 pending plus a
                    // server total of 100 stores 105.
                    AppSettings.stateTotal(PendingPoints.totalPendingPoints() + r.total)
                    // The best jump is only raised, never lowered.
                    if (r.jumpBest > AppSettings.getBestJump()) AppSettings.setBestJump(r.jumpBest)
                    f?.invoke(AppSettings.getTotalScore())
                    // A successful upload triggers a retry of the queued records.
                    PendingPoints.uploadPending()
                }
                val err = outcome.exceptionOrNull()
                if (err != null) {
                    // Errors that PendingPoints.isFactError accepts are dropped; every other
                    // failure queues the record for retry, and the callback gets the current total
                    // in both cases.
                    if (PendingPoints.isFactError(err)) {
                        Logger.error("积分 | 服务器不认这一笔（${err.message}），丢掉不再重试")
                        f?.invoke(AppSettings.getTotalScore())
                    } else {
                        Logger.error("积分 | 这一笔没传上去，先存着：${err.message}")
                        PendingPoints.addPending(record)
                        f?.invoke(AppSettings.getTotalScore())
                    }
                }
                Unit
            }
            7 -> {
                // Returns true only if the predicate in extra accepts every token; an empty token
                // list returns true.
                val text = o as String
                (target as TTS).tokens(text).all(extra as (String) -> Boolean)
            }
            8 -> {
                // A null rect falls back to an empty RectF and yields "0,0"; a rect of (10, 20,
                // 30, 40) yields "20,30".
                val level = (o as Number).toInt()
                val r: RectF = (target as TableView).otherCardRect(extra as GameSession, level)
                    ?: RectF()
                "${r.centerX().toInt()},${r.centerY().toInt()}"
            }
            // A maximum above 0 means the measurement succeeded, and it is formatted to one
            // decimal, so 2.34 prints as "2.3". The callback in extra runs after the message has
            // been enqueued.
            9 -> {
                val max = AppSettings.getMaxRate()
                val q = if (max > 0f) {
                    val maxTxt = "%.1f".format(max)
                    val currentTxt = AppSettings.rateLabel(AppSettings.getRate())
                    val actualTxt = "%.1f".format(AppSettings.getEffectiveRate())
                    "量好了。这个语音库最快能到 $maxTxt 倍；你现在这一档是$currentTxt，实际 $actualTxt 倍。"
                } else {
                    "没量出来，这个语音库可能不支持合成到文件，先按常见上限估算着播。"
                }
                (target as AudioTrackManager).enqueueBroadcast(mu3bd_2.lineToSpeak(q), true)
                (extra as () -> Unit).invoke()
                Unit
            }
            // 10 was a merged-in kotlinx.coroutines channel lambda; no app code builds it
            11 -> {
                (target as ScrollHost).handler.removeCallbacks(extra as Runnable)
                // removeCallbacks only cancels the runnable if it is still queued on that handler;
                // a run already in progress is not stopped.
                Unit
            }
            else -> {
                (target as ScrollHost2).invoke(extra)
                // Every caseId without its own branch ends up here, passing extra to ScrollHost2
                // and ignoring p1.
                Unit
            }
        }
    }
}
