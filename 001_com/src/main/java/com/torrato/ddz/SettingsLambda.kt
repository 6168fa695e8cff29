/*
 * Maps an integer kind to one settings action: most kinds read a preference through AppSettings,
 * either by a helper or from its SharedPreferences with an explicit default, while kinds 9, 10 and
 * 21 queue spoken previews or a self-check report on Feedback.feedback. Results come back as Any,
 * so booleans and numbers are boxed and the action kinds return Unit. The audio kinds do nothing
 * unless Feedback.feedback is set.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

class SettingsLambda(private val kind: Int) : Function0<Any> {
     /**
      * Nothing is cached, so each call rereads the preference for its kind.
      */
     override operator fun invoke(): Any = when (kind) {
        0 -> AppSettings.isVibrate()
        1 -> AppSettings.sp.getBoolean("confirmPlay", false)
        2 -> AppSettings.isAutoNext()
        3 -> AppSettings.sp.getBoolean("skipHome", false)
        4 -> AppSettings.sp.getBoolean("spk_aec_fb", true)
        5 -> AppSettings.sp.getBoolean("autoHand", false)
        6 -> AppSettings.isAlarmOn()
        7 -> AppSettings.isBigEvent()
        8 -> AppSettings.isRecCards()
        // When Feedback.feedback is null this kind queues nothing and still returns Unit.
        9 -> {
            val spk = Feedback.feedback
            if (spk != null) {
                val sounds = listOf("焦点移动" to "focus", 
                    "位置没动" to "position", 
                    "滑到边界" to "border", 
                    "拿起牌" to "up", 
                    "放下牌" to "move", 
                    "没有牌可拿" to "empty", 
                    "出牌" to "play", 
                    "确认" to "enter", 
                    "返回" to "cd", 
                    "出错" to "error", 
                    "轮到你出牌" to "chime_up", 
                    "对手出牌" to "chime_down", 
                    "到你叫牌" to "turnBid", 
                    "剩牌提醒" to "knock", 
                    "新系统消息" to "sysmsg", 
                    "新好友消息" to "friendmsg", 
                    "炸弹" to "bombSfx", 
                    "发牌" to "deal", 
                    "坐下" to "sit", 
                    "站起" to "stand", 
                    "飞机·背景音" to "bgmPlane", 
                    "四张炸·背景音" to "bgmBomb4", 
                    "五张炸·背景音" to "bgmBomb5", 
                    "六张炸·背景音" to "bgmBomb6", 
                    "七张炸·背景音" to "bgmBomb7", 
                    "开局" to "start", 
                    "翻页" to "page", 
                    "这局赢了" to "win", 
                    "这局输了" to "fail", 
                    "打出春天" to "spring", 
                    "跳一跳·过了一米" to "meter", 
                    "跳一跳·开始蓄力" to "charge", 
                    "跳一跳·起跳" to "jump", 
                    "跳一跳·落地" to "land", 
                    "跳一跳·正中" to "perfect", 
                    "跳一跳·掉下去" to "fall")
                // Each entry: the spoken name, followed by the sound itself when one is available
                val items = sounds.flatMap { pair ->
                    val (name, sound) = pair
                    // The name gets a trailing full stop; if soundUri returns null for a key, only
                    // the name is queued for that entry.
                    val list = ArrayList<DingTalkMarkdown>()
                    list.add(TextMessage(StringUtils.concat2(name, "。")))
                    spk.soundUri(sound)?.let { uri ->
                        list.add(RecordingSpeech(uri))
                    }
                    return@flatMap list
                }
                // All 36 entries go out in one broadcast call, in the order listed above.
                spk.enqueueBroadcast(items, true)
            }
            Unit
        }
        10 -> {
            Feedback.feedback?.let { spk ->
                spk.playSound("ok")
                // The ok cue plays first, then a fixed sample of table commentary is queued as
                // text-only items.
                val items = listOf(
                    TextMessage("试听牌局播报。"),
                    TextMessage("手牌：一个3、一对2、一对尖、三个勾、三个圈。"),
                    TextMessage("上家出，一对凯。"),
                    TextMessage("下家出，三到十，顺子。"),
                    TextMessage("对家出，三到五，飞机，带对七、对八。"),
                    TextMessage("上家出，四个五，炸弹。"),
                    TextMessage("对家还剩两张牌，注意哟。")
                )
                spk.enqueueBroadcast(items, true)
            }
            Unit
        }
        11 -> AppSettings.isOptionOn()
        12 -> AppSettings.isBoardSfxOn()
        13 -> AppSettings.isFocusSfxOn()
        14 -> AppSettings.isTouchExplore()
        15 -> AppSettings.isQueueOn()
        16 -> AppSettings.isSyncSr()
        17 -> AppSettings.sp.getBoolean("titleEnter", true)
        18 -> AppSettings.sp.getBoolean("keepLog", true)
        19 -> AppSettings.sp.getBoolean("itemHint.v2", false)
        20 -> AppSettings.isPagingOn()
        21 -> {
            Feedback.feedback?.let { it.playSound("position") }
            val p = Feedback.pattern
            // Without Feedback.pattern a fixed fallback message is spoken and nothing is logged;
            // with it, selfCheck is called once for the log line and again for the spoken text.
            val msg = p?.selfCheck() ?: "现在还没进实时语音。"
            p?.let { mu3bd_2.flowLog2("实时语音 | 自检｜", it.selfCheck(), GameLog) }
            Feedback.feedback?.enqueueBroadcast(mu3bd_2.lineToSpeak(msg), true)
            Unit
        }
        22 -> AppSettings.isStoredFlag()
        23 -> AppSettings.getVoiceVolume()
        // Kind 24 does nothing and returns Unit.
        24 -> {}
        25 -> AppSettings.getVolume()
        // The status call's result is dropped, so this kind returns Unit whether or not feedback
        // exists.
        26 -> Feedback.feedback?.logRateStatus().let {}
        27 -> AppSettings.getDefaultFloat()
        // Kind 28 returns Unit; any kind above 28 or below 0 falls through to getFloatDefault11.
        28 -> {}
        else -> AppSettings.getFloatDefault11()
    }

    /**
     * Shared ready-made instances for kinds 9, 10 and 21.
     */
    companion object {
        /** 试听全部提示音. */
        @JvmField val previewAllCues = SettingsLambda(9)
        /** 试听牌局播报. */
        @JvmField val previewCommentary = SettingsLambda(10)
        /** 音频通道自检. */
        @JvmField val audioSelfTest = SettingsLambda(21)
    }
}
