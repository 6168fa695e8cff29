/*
 * Runs one of three delayed actions for a CardTableView, chosen by mode. Modes 0 and 1 form a
 * two-step hold: mode 0 sets flagTouched and schedules the view's earlyTrigger, and mode 1 opens
 * the engine list only if flagTouched is still set and touched is false. Any other mode speaks the
 * view's description.
 */
package com.torrato.ddz

import android.os.SystemClock

/**
 * 牌桌视图投递的延时动作：
 * 0 右上角按住后开始计时，1 按满 2 秒弹出语音引擎列表，其他值播报下半屏。
 */
class GestureRunnable(private val view: CardTableView, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val v = view
                if (v.ready && !v.touched && AccessibilityHelper.onToggleReader != null) {
                    v.flagTouched = true
                    // This is the time already held; if this runs 600 ms after the press, the
                    // trigger is posted 1400 ms later, and removing it first leaves at most one of
                    // this view's earlyTrigger runnables pending.
                    val now = SystemClock.uptimeMillis() - v.timestamp
                    val t = v.earlyTrigger
                    v.removeCallbacks(t)
                    // 从按下算起满 2 秒再触发
                    v.postDelayed(t, (2000 - now).coerceAtLeast(0L))
                    GameLog.flow("手势 | 牌桌（关读屏）右上角已按住 " + now + "ms")
                }
            }

            1 -> {
                val v = view
                if (v.flagTouched && !v.touched) {
                    val open = AccessibilityHelper.showEngineList
                    if (open != null) {
                        v.needsRedraw = true
                        // Clearing the flag before opening keeps one hold from opening the list
                        // twice.
                        v.flagTouched = false
                        GameLog.flow("手势 | 牌桌（关读屏）右上角按住满 2 秒 -> 弹出语音引擎列表")
                        open()
                    }
                }
            }

            else -> {
                val m = view.getDescription()
                GameLog.flow("播报 | 点下半屏：" + m)
                view.announce(listOf(TextMessage(m)), true)
            }
        }
    }
}
