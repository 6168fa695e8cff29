/*
 * Heartbeat for a jump battle, reposted every 5 s on the activity's handler while
 * activity.jumpBattle is non-null. As host it closes out silent players as abandoned, pushes the
 * table and asks for the final result when a player changed or all are done. As a guest it resends
 * its own unfinished score and ends the battle itself after 45 s without hearing from the host.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

// 跳一跳的心跳：房主看有没有人睡着，客人看房主还活着不。
internal class JumpBattleTicker(private val activity: MainActivity) : Runnable {

    override fun run() {
        val b = activity.jumpBattle ?: return

        val now = System.currentTimeMillis()

        if (activity.jbHost) {

            var changed = false

            for (r in b.table()) {

                if (r.done || r.pid == AppSettings.getOrCreatePlayerId()) continue

                // Players who have neither scored nor jumped get three times JB_SILENT_MS before
                // being dropped.
                val silenceLimit = if (r.score == 0 && r.jumped == 0) activity.JB_SILENT_MS * 3 else activity.JB_SILENT_MS

                val silent = b.silence(r.pid, now)

                // Once 240 s have passed since b.startedAt, every unfinished player is closed,
                // however recently they were heard from.
                if (silent > silenceLimit || now - b.startedAt > 240_000) {

                    if (b.finish(r.pid, abandoned = true)) changed = true

                    mu3bd_2.flowLogAppend(mu3bd_2.buildFour("跳一跳对战 | ", r.name, " 超过 ", silent / 1000), " 秒没动静，按未完成结账", GameLog)

                }

            }

            activity.pushJumpTable()

            if (changed || b.allDone()) activity.askFinalJumpBattle()

        } else if (b.started && !b.finalized) {

            // 续报一份自己的成绩给房主。
            b.me()?.takeIf { !it.done }?.let { r ->

                activity.sendJumpScore(r.score, r.jumped, r.combo, first = false)

            }

            // 45 秒没收到房主的表，房主离房或掉线了。
            if (now - activity.jbLastRecv > 45_000) {

                GameLog.error("跳一跳对战 | 45 秒没收到房主的表，自己结账")

                activity.hostAnnounce(listOf(TextPayload("房主不在了，按现在的成绩结算。")), interrupt = true)

                activity.finishJumpBattle(aborted = true)

            }

        }

        if (activity.jumpBattle != null) activity.handler.postDelayed(this, 5_000)
    }
}
