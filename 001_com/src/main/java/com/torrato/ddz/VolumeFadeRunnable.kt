/*
 * Drives a 580 ms gain dip on a Speaker by reposting itself every 16 ms on the speaker's main
 * handler. Each run first compares its ticket with player.attempts, so bumping attempts stops an
 * older curve. The shared gapFired flag limits the silence log to once per curve.
 */
package com.torrato.ddz

import android.os.SystemClock

import kotlin.jvm.internal.Ref

class VolumeFadeRunnable(
    val myTicket: Int,
    val player: Speaker,
    val t0 : Long,
    val gapFired: Ref.BooleanRef,
) : Runnable {
    override fun run() {
        if (myTicket != player.attempts) return
        val elapsed = (SystemClock.uptimeMillis() - t0).toInt()
        // Past the curve, gain is set to exactly 1 and no further run is posted.
        if (elapsed >= 580) {
            player.setVolume(1f)
            GameLog.flow("让位 | 曲线走完，增益回到 1.00（用户设的音量一个字节都没动）")
            return
        }
        // 前 160ms 压到 0，保持到 420ms，再用 160ms 回到 1
        val gain = if (elapsed < 160) 1f - 1f * (elapsed.coerceAtLeast(0) / 160f)
        else if (elapsed < 420) 0f
        else 0f + 1f * ((elapsed - 420).coerceAtLeast(0) / 160f)
        if (!gapFired.element && gain <= 0.001f) {
            gapFired.element = true
            GameLog.flow("让位 | 已压到 %.2f（第 %dms），盖住系统重配那几百毫秒".format(gain, elapsed))
        }
        // At 80 ms gain is 1 - 80/160 = 0.5; at 500 ms it is 80/160 = 0.5 and rising.
        player.setVolume(gain)
        player.mainHandler.postDelayed(this, 16L)
    }
}
