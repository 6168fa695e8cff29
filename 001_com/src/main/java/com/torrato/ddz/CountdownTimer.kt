package com.torrato.ddz

import android.os.Handler

/**
 * 决策倒计时：开始后每秒跳一次，过半左右念一句还剩几秒，最后五秒每秒一声短响，超时自动替你走。
 */
internal class CountdownTimer(
    val handler: Handler,
    val onSay: (List<Message>) -> Unit,
    val onTick: (Int) -> Unit,
    val onExpire: (Int) -> Unit,
) {
    var timeoutSeconds = 30
    var remainingSeconds = 0
    var running = false
    var paused = false
    private var generation = 0   // 每次开始 / 暂停 / 停止都加一，迟到的回调凭它认出自己已经过期。

    /** 倒计时秒数的来源，开始时夹到 10..120。 */
    var timeoutSecondsSource: () -> Int = TimerDefaults.timeoutSeconds
    var auxSource: () -> Any? = TimerDefaults.aux

    /** Whether the game this count serves is still on; MultiTaskRunnable2 kind 1 stops the count when it is not. */
    var idleAction: () -> Boolean = { true }

    /** 新决策开始：把秒数填到满。 */
    fun start() {
        // stop() first bumps generation and cancels the pending tick, so a restart never leaves
        // two tick chains running.
        stop()
        if (timeoutSecondsSource() <= 0) {
            GameLog.flow("超时 | 已关闭，不替你走")
            return
        }
        // The source value is clamped: 5 becomes 10, 300 becomes 120.
        timeoutSeconds = timeoutSecondsSource().coerceIn(10, 120)
        remainingSeconds = timeoutSeconds
        running = true
        paused = false
        generation += 1
        val gen = generation
        GameLog.flow("超时 | 开始倒计时 ${timeoutSeconds}秒")
        // This first tick is a lambda bound to gen, not tickRunnable, so removeCallbacks in stop()
        // cannot remove it; the generation check in tick() drops it instead.
        handler.postDelayed({ tick(gen) }, 1000L)
    }

    /** 停止倒计时。 */
    fun stop() {
        generation += 1
        running = false
        paused = false
        remainingSeconds = 0
        handler.removeCallbacks(tickRunnable)
    }

    /** 暂停。 */
    fun pause() {
        if (running) GameLog.flow("超时 | 暂停（还剩 ${remainingSeconds} 秒）")
        paused = true
        generation += 1
        handler.removeCallbacks(tickRunnable)
    }

    /** 接着跳。 */
    fun resume() {
        if (!running || !paused) return
        paused = false
        GameLog.flow("超时 | 继续（还剩 ${remainingSeconds} 秒）")
        handler.postDelayed(tickRunnable, 1000L)
    }

    /** Back from the game menu: the paused count goes on. */
    fun restart() = resume()

    /** Back at the table from elsewhere: a pending decision gets its full time again. */
    fun reset() {
        if (running) start()
    }

    private val tickRunnable = Runnable { tick(generation) }

    private fun tick(expected: Int) {
        if (!running || expected != generation) return   // 这一跳的回合已经过去了
        if (paused) return   // 暂停不扣秒，resume() 会重新排下一跳。
        if (timeoutSecondsSource() <= 0) {
            // 决策进行中主开关被关：马上停止。
            stop()
            return
        }
        // With 30 seconds, onExpire fires on the 30th tick.
        remainingSeconds -= 1

        // About halfway a line says the seconds left (15 s gives 5, 30 s gives 10, 60 s gives 15);
        // the last five seconds get the short tick.
        val warnAt = if (timeoutSeconds <= 15) 5 else if (timeoutSeconds <= 45) 10 else 15
        if (remainingSeconds == warnAt) onSay(listOf(TextMessage("还有 " + remainingSeconds + " 秒。")))
        else if (remainingSeconds in 1..5) onTick(remainingSeconds)

        if (remainingSeconds <= 0) {
            // No further tick is posted after expiry; running stays true until the next stop() or
            // start().
            onExpire(timeoutSeconds)   // 替他走
        } else {
            handler.postDelayed(tickRunnable, 1000L)
        }
    }
}

/** Where the timer reads its seconds: the 超时设置 value. */
internal object TimerDefaults {
    val timeoutSeconds: () -> Int = { AppSettings.getTurnTimeout() }
    val aux: () -> Any? = { null }
}
