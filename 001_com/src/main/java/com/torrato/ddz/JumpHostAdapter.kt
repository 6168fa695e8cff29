/*
 * Adapts MainActivity to the JumpView.JumpHost callbacks, so the jump view can read game state and
 * start activity actions. Most methods make a single forwarded call. jumpBattleGo adds a sound,
 * haptics, an announcement and a log line. jumpBack chooses between going home and confirming a
 * quit.
 */
package com.torrato.ddz

import kotlin.collections.listOf

/**
 * JumpHost bridge: lets the standalone JumpView talk to MainActivity.
 * The JumpHost methods are thin forwards into the host Activity.
 */
class JumpHostAdapter(private val activity: com.torrato.ddz.MainActivity) : JumpView.JumpHost {
    /**
     * When the activity has no game, each call returns a new JumpGame(0L). The view never gets
     * null, but that object is not stored on the activity.
     */
    override fun jumpGame(): JumpGame = activity.jump ?: JumpGame(0L)

    override fun jumpBattleGo() {
        activity.speaker.playSound("BeginGame"); Haptics.playTurn()
        activity.hostAnnounce(
            listOf(
                TextMessage("开始！"),
                TextMessage("按住蓄力，松手起跳。前方 ${activity.jump?.metersToNext() ?: 0} 米。")
            ), true
        )
        GameLog.flow("跳一跳对战 | 倒计时结束，开门放行")
    }

    override fun jumpOver(st: Int, bp: Int, pp: Int) { activity.jumpFinished(st, bp, pp) }

    override fun jumpBack() {
        // Home is shown only when no game is running and the table surface is not up. Otherwise
        // the press is logged and the user must confirm quitting.
        if (!activity.running && !activity.onTableSurface()) activity.showHome()
        else { GameLog.flow("跳一跳 | 按下左上角「返回」"); activity.askQuitGame() }
    }

    override fun jumpLeaveToRoom() = activity.jumpLeaveToRoom()

    override fun jumpOpenMenu() = activity.openJumpMenu()

    override fun jumpRestart() = activity.jumpRestart()

    override fun jumpBattle(): JumpBattle? = activity.jumpBattle

    override fun jumpBattleHost(): Boolean = activity.jbHost

    override fun jumpSlow(): Boolean = AppSettings.isJumpSlow()

    override fun jumpSay(items: List<ChatItem>, now: Boolean) = activity.hostAnnounce(items, now)

    override fun jumpBattleReport(battleId: Int, endTile: Int, endPx: Int, finished: Boolean) =
        activity.jumpBattleReport(battleId, endTile, endPx, finished)

    override fun jumpStatus(): String = activity.jumpStatusLine()

    override fun jumpSfx(name: String, rate: Float) { activity.jumpSfx(name, rate) }
}
