/*
 * Dispatches on taskType to one of two polling loops. Each loop goes on only by re-posting this
 * same instance, so it ends once its running flag is cleared. Type 0 checks every 700 ms that a
 * call with no headset and no earpiece choice plays through the speaker, and presses the speaker
 * when it does not. Type 1 counts down one second per run. It stops if idleAction reports no game
 * and fires onExpire at zero.
 */
package com.torrato.ddz

import android.media.AudioManager

/**
 * Runs one of two jobs picked by taskType, and the payload must match it: 0 AudioRouteController,
 * 1 CountdownTimer. A mismatch throws ClassCastException.
 */
class MultiTaskRunnable2(
    val taskType: Int,
    val payload: Any?
) : Runnable {

    override fun run() {
        when (taskType) {
            0 -> {
                val controller = payload as AudioRouteController
                if (controller.running) {
                    val m = controller.audioManager
                    if (m != null && !controller.earpieceChosen && !controller.hasHeadset()) {
                        val mode = m.getMode()
                        // A Huawei device counts as in a call in any mode; other devices count
                        // only in the communication or call modes.
                        val inCall = controller.isHuawei || mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL
                        if (inCall && !controller.isSpeakerOn()) {
                            // forcePending limits the log to the first drift, while the press
                            // repeats on every poll. The flag resets once output is right or the
                            // check no longer applies.
                            if (!controller.forcePending) {
                                controller.forcePending = true
                                controller.log("实时语音 | 扬声器：常驻复查发现输出不是扬声器（" + controller.describeRoute() + "），立刻抢回")
                            }
                            controller.pressSpeaker(-1, "poll_quick", false, true)
                        } else {
                            controller.forcePending = false
                        }
                    } else {
                        controller.forcePending = false
                    }
                    controller.mainHandler.postDelayed(this, 700)
                }
            }
            1 -> {
                val timer = payload as CountdownTimer
                // While paused nothing re-posts the loop, so it stays stopped until something
                // posts it again.
                if (timer.running && !timer.paused) {
                    val idle = timer.idleAction()
                    if (!idle) {
                        Logger.flow("超时 | 牌局已经不在了（剩 " + timer.remainingSeconds + " 秒），倒计时自己停掉")
                        timer.stop()
                    } else {
                        timer.remainingSeconds--
                        val left = timer.remainingSeconds
                        if (left <= 0) {
                            val sec = timer.timeoutSeconds
                            timer.running = false
                            android.gov.nist.core.mu3bd_2.ta("超时 | ", sec, "秒到了，替你走一手", Logger)
                            timer.onExpire(sec)
                        } else {
                            // The warning point depends on the timeout: 15 s or less warns at 5,
                            // up to 45 s at 10, longer at 15. For example, a 30 s timeout speaks
                            // at 10 left.
                            val warnAt = if (timer.timeoutSeconds <= 15) 5 else if (timer.timeoutSeconds <= 45) 10 else 15
                            if (left == warnAt) {
                                timer.onSay(listOf(TextMessage("还有 " + left + " 秒。")))
                            } else if (left <= 5) {
                                timer.onTick(left)
                            }
                            timer.handler.postDelayed(this, 1000)
                        }
                    }
                }
            }
            // 2 and the rest were merged-in library runnables (a posted action, the task runner loop); no app code builds them
        }
    }
}

/** The speaker-hold controller of realtime voice under its other name. */
typealias AudioRouteController = AudioController
