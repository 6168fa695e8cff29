/*
 * Runs one of a fixed set of menu actions on a MenuStackView when invoked as a no-argument
 * function, choosing the action by the index given at construction. Most indices open or refresh a
 * settings section, go back or redraw the view, then return Unit; indices 0, 7 and 8 return a
 * value instead. Index 13 builds a text page from BattleRecords and AppSettings. Index 14 clears
 * that same stored progress, and index 15 steps the computer difficulty.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

class ActionCallback(
    val view: MenuStackView,
    val index: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (index) {
            // Returns a new TaskWrapper for the same view with 1 as its index, rather than doing
            // work now.
            0 -> return TaskWrapper(view, 1)
            1 -> view.goBack()
            2 -> view.goBack()
            3 -> view.postInvalidate()
            4 -> view.postInvalidate()
            5 -> view.invalidate()
            6 -> view.invalidate()
            7 -> return view.animator
            // Yields the launcher drawable, or null if loading it throws for any reason.
            8 -> return try {
                view.resources.getDrawable(R.drawable.ic_launcher, null)
            } catch (e: Throwable) {
                null
            }
            9 -> GameSettingsMenu.showFeedbackSection(view)
            10 -> GameSettingsMenu.showFeedbackSection(view)
            11 -> GameSettingsMenu.showFeedbackSection(view)
            12 -> GameSettingsMenu.showGameFlowSection(view)
            13 -> {
                val records = BattleRecords.mergeEntries()
                val lines = ArrayList<String>()
                lines.add("【我的战绩】")
                // With no records, the page shows only two hint lines and skips the totals and the
                // login note.
                if (records.isEmpty()) {
                    lines.add("还没有打过完整的一局。在手机上左右滑动，找到“开始三人斗地主”，双击就能开局。")
                    lines.add("打完一局，这里就会按玩法一个一个列出来。")
                } else {
                    for (record in records) {
                        lines.add("${record.name}：${record.summarize()}。")
                    }
                    // Sums rounds over all modes; for example, records with 3 and 5 rounds give
                    // 一共打了 8 局.
                    val totalRounds = records.sumOf { it.rounds }
                    lines.add("一共打了 $totalRounds 局。")
                    lines.add("累计分数：${AppSettings.totalScore} 分。")
                    lines.add(
                        if (AppSettings.hasApiToken()) {
                            "这份战绩记在账号上，换手机登录看到的还是同一份，卸载软件也不会丢。"
                        } else {
                            "现在没登录，战绩只记在这台手机上。登录之后就会记到账号上，换手机也在。"
                        }
                    )
                    lines.add("想清零的话，到“个性化设置”里的“对局与流程”能找到“重置战绩”。")
                }
                view.pushTextPage("我的战绩", lines)
            }
            14 -> {
                // 把战绩、累计分、上次获取时间一起清零——本地缓存，登录时连同服务器
                AppSettings.storedCount = 0
                AppSettings.counterValue = 0
                AppSettings.otherCount = 0
                AppSettings.count = 0
                AppSettings.totalScore = 0
                AppSettings.bestSpring = 0
                AppSettings.bestJump = 0
                AppSettings.jumpRuns = 0
                AppSettings.sp.edit().putString("scoreLog", "").apply()
                AppSettings.sp.edit().putString("pendingPoints", "").apply()
                // The in-memory BattleRecords cache, its load state and its refresh time are reset
                // as well, not only the stored values.
                BattleRecords.cachedEntries = emptyList()
                BattleRecords.loadState = 0
                BattleRecords.lastRefreshMillis = 0L
                if (AppSettings.hasApiToken()) {
                    // The server reset runs only when a token exists, and the empty callback
                    // ignores its result.
                    ApiClient.runAsync({ ApiClient.resetPoints() }) { _ -> }
                }
                // 重置完给反馈
                GameSettingsMenu.showGameFlowSection(view)
                // The spoken confirmation is queued only when Haptics.feedback is non-null.
                Haptics.feedback?.enqueueBroadcast(mu3bd_2.lineToSpeak("战绩已清零。"), true)
            }
            15 -> {
                // 电脑难度：三档循环切换一格
                val next = when (AppSettings.aiLevel) {
                    AiLevel.EASY -> AiLevel.NORMAL
                    AiLevel.NORMAL -> AiLevel.HARD
                    AiLevel.HARD -> AiLevel.EASY
                }
                // Stores the new level as 1, 2 or 3 under "ai"; for example, NORMAL steps to HARD
                // and writes 3.
                AppSettings.sp.edit().putInt(
                    "ai",
                    when (next) {
                        AiLevel.EASY -> 1
                        AiLevel.NORMAL -> 2
                        AiLevel.HARD -> 3
                    }
                ).apply()
                GameSettingsMenu.showGameFlowSection(view)
                // The tip and the spoken level name come from AppSettings.aiLevel as read after
                // the write, not from next.
                val tip = when (AppSettings.aiLevel) {
                    AiLevel.EASY -> "电脑会让着你。"
                    AiLevel.NORMAL -> "电脑正常打。"
                    AiLevel.HARD -> "电脑会记牌、会压你的牌。"
                }
                Haptics.feedback?.enqueueBroadcast(
                    listOf(SpeechSegment("电脑难度${AppSettings.aiLevel.cn}。$tip")), true
                )
            }
            16 -> GameSettingsMenu.showGameFlowSection(view)
            17 -> GameSettingsMenu.showGameFlowSection(view)
            // Indices 18–24 each open one settings section over the main list (back returns to it).
            // Index 25 redraws the main settings list in place.
            18 -> view.openPage("音量", GameSettingsMenu.createVolumeMenuItems(view))
            19 -> view.openPage("朗读与读屏", GameSettingsMenu.createReadAloudItems(view))
            20 -> view.openPage("牌局播报", GameSettingsMenu.createBroadcastItems(view))
            21 -> view.openPage("对局与流程", GameSettingsMenu.createGameFlowItems(view))
            22 -> view.openPage("实时语音", GameSettingsMenu.createAudioInputItems(view))
            23 -> view.openPage("操作手感", GameSettingsMenu.createGestureItems(view))
            24 -> view.openPage("显示与反馈", GameSettingsMenu.createFeedbackItems(view))
            25 -> view.openMenuPage("个性化设置", GameSettingsMenu.createMainItems(view), false)
            26 -> GameSettingsMenu.showRoundBroadcastSection(view)
            27 -> GameSettingsMenu.showRoundBroadcastSection(view)
            28 -> GameSettingsMenu.showRoundBroadcastSection(view)
            else -> GameSettingsMenu.showRoundBroadcastSection(view)
        }
        // Every branch that does not return early ends here with Unit.
        return Unit
    }
}
