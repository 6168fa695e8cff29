/*
 * Delayed runnables for TouchGestureDetector, chosen by mode, that read and write the detector's
 * shared gesture fields such as gestureState, holdTriggered, pendingDirection and tapCount. Mode 0
 * finishes a top-right corner hold. Mode 1 fires a swipe once and mode 2 keeps repeating it
 * through multiTapRunnable. Mode 3 decides what a long press means, mode 4 triggers the read
 * prompt, and the rest dispatch a touch-explore point. Every mode except 4 rechecks the detector
 * state first, because the gesture may have moved on between posting and running.
 */
package com.torrato.ddz

/** 手势识别器的各个延时 Runnable，按 mode 分派。 */
class GestureTimeoutTask(
    val detector: TouchGestureDetector,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // 右上角按满 2 秒：弹出语音引擎列表
                if (detector.gestureState === GesturePhase.CORNER) {
                    val eng = AccessibilityHelper.showEngineList
                    // If showEngineList is null the state stays CORNER and nothing fires.
                    if (eng != null) {
                        detector.topRightPressed = true
                        detector.gestureState = GesturePhase.DEAD
                        GameLog.flow("手势 | 右上角按住满 2000ms -> 弹出语音引擎列表")
                        eng.invoke()
                    }
                }
            }
            1 -> {
                // 上滑成立：派发一次，有重复回调时按间隔继续派发
                if (detector.gestureState === GesturePhase.SWIPE && !detector.swipeMoved && !detector.pinchCancelled) {
                    val d = detector.swipeDirection
                    if (d != null) {
                        detector.swipeMoved = true
                        detector.edgeHandler?.invoke(d, detector.maxPointers, detector.curX, detector.curY)
                        // Repeating is only armed when edgeEndHandler exists. tapCount restarts at
                        // 0, and any queued multiTapRunnable is removed first so only one stays
                        // pending.
                        if (detector.edgeEndHandler != null) {
                            detector.pendingDirection = d
                            detector.tapCount = 0
                            detector.view.removeCallbacks(detector.multiTapRunnable)
                            detector.view.postDelayed(detector.multiTapRunnable, detector.tapTimeoutMs)
                        }
                    }
                }
            }
            2 -> {
                // 仍在上滑就再派发一次并重新计时，否则清掉待发方向
                if (detector.pendingDirection != null) {
                    // While the swipe lasts without a pinch, each run dispatches again, counts the
                    // repeat and reposts multiTapRunnable after tapTimeoutMs.
                    if (detector.gestureState === GesturePhase.SWIPE && !detector.pinchCancelled) {
                        detector.edgeEndHandler?.invoke(detector.pendingDirection!!, detector.maxPointers, detector.curX, detector.curY)
                        detector.tapCount++
                        detector.view.postDelayed(detector.multiTapRunnable, detector.tapTimeoutMs)
                    } else {
                        // Clearing pendingDirection makes any later run of this mode do nothing.
                        detector.pendingDirection = null
                        detector.tapCount = 0
                    }
                }
            }
            3 -> {
                GameLog.flow("长按 | 到达 phase=%s fired=%s handled=%s 指=%d 点=(%.0f,%.0f)".format(
                    detector.gestureState, detector.gestureConsumed, detector.holdTriggered,
                    detector.maxPointers, detector.downX, detector.downY))
                // A long press is judged only with at most three fingers, no pinch, a LIVE or
                // BROWSE phase, and nothing yet consumed or held on this touch.
                if (!detector.pinchCancelled && detector.maxPointers <= 3
                    && (detector.gestureState === GesturePhase.LIVE || detector.gestureState === GesturePhase.BROWSE)
                    && !detector.gestureConsumed && !detector.holdTriggered) {
                    // 这一势点过双指就不判长按
                    if (detector.multiTouchTracker.twoFingerSeen) {
                        GameLog.flow("长按 | 这一势已经点过双指 → 不判长按")
                    }
                    // 双指长按：等上滑切麦克风
                    else if (detector.maxPointers == 2 && AccessibilityHelper.micSwitch != null) {
                        detector.gestureState = GesturePhase.MIC
                        detector.holdTriggered = true
                        GameLog.flow("手势 | 双指长按成立，等上滑切麦克风")
                    }
                    // 单指长按右上角 / 左上角
                    else if (detector.maxPointers == 1 && detector.run {
                        val dm = view.resources.displayMetrics
                        // Corner zones are 60 dp squares. On a 1080 px wide screen at density 3.0,
                        // the top-right zone is x from 900 to 1080 and y up to 180 px.
                        val isTopRight = AccessibilityHelper.readerToggle != null && detector.downY >= 0 && view.width > 0
                            && detector.downX >= view.width - 60f * dm.density && detector.downX <= view.width.toFloat()
                            && detector.downY <= 60f * dm.density
                        if (isTopRight) {
                            detector.holdTriggered = true
                            detector.gestureState = GesturePhase.CORNER
                            // 凑满 2 秒再弹语音引擎列表
                            val wait = 2000L - (android.os.SystemClock.uptimeMillis() - detector.downUptime)
                            view.removeCallbacks(detector.topRightRunnable)
                            view.postDelayed(detector.topRightRunnable, wait.coerceAtLeast(0L))
                            GameLog.flow("手势 | 单指长按右上角 (%.0f,%.0f) 已按住 %dms，撒手开关读屏、再按住 %dms 换语音引擎".format(
                                detector.downX, detector.downY, 2000L - wait, wait.coerceAtLeast(0L)))
                            true
                        } else {
                            val iReader = AccessibilityHelper.globalGesture
                            // The top-left zone needs globalGesture and fires immediately, unlike
                            // the top-right zone, which waits for the 2 s mark.
                            if (iReader != null && detector.downX >= 0 && detector.downY >= 0 &&
                                detector.downX <= 60f * dm.density && detector.downY <= 60f * dm.density) {
                                detector.holdTriggered = true
                                detector.gestureState = GesturePhase.DEAD
                                GameLog.flow("手势 | 单指长按左上角 (%.0f,%.0f) -> 全局手势".format(detector.downX, detector.downY))
                                iReader()
                                true
                            } else { false }
                        }
                    }) {
                    } else if (detector.gestureState === GesturePhase.BROWSE) {
                        // A latched reader tap turns this hold into a one-finger long press at the
                        // down point. The tap sequence is reset first so the tap is not counted
                        // again.
                        if (detector.readerTapLatched) {
                            // 双击并按住：当作单指长按派发
                            detector.cancelPendingTap()
                            detector.lastTapTime = 0L; detector.tapState = 0
                            detector.holdTriggered = true
                            detector.gestureState = GesturePhase.DEAD
                            val msg = String.format("长按 | 双击并按住 → 长按 (%.0f,%.0f)", detector.downX, detector.downY)
                            GameLog.flow(msg); detector.callback.invoke(FloatTriple(detector.downX, detector.downY, 1))
                        } else {
                            // 单指按住不动是触摸浏览，不派发长按
                            GameLog.flow("长按 | 读屏单指按住不动 = 触摸浏览，不派发长按")
                        }
                    } else {
                        // 先交给按住处理者，不接就派发长按
                        val boardCfg = detector.holdProvider()
                        // An accepting hold handler moves the state to HOLD and sends no long
                        // press. Otherwise the state becomes DEAD and callback gets the down point
                        // with the finger count.
                        if (boardCfg != null && boardCfg.begin(detector.downX, detector.downY, detector.maxPointers)) {
                            detector.holdTriggered = true
                            detector.gestureState = GesturePhase.HOLD
                        } else {
                            detector.holdTriggered = true
                            detector.gestureState = GesturePhase.DEAD
                            detector.callback.invoke(FloatTriple(detector.downX, detector.downY, detector.maxPointers))
                        }
                    }
                }
            }
            4 -> {
                // This mode has no state check and always triggers the read prompt.
                detector.triggerReadPrompt()
            }
            else -> {
                // 触摸浏览：单指按住不动时派发当前点
                if (detector.gestureState === GesturePhase.LIVE) {
                    // Touch explore runs only with the reader on and a single finger on a LIVE
                    // touch that is unconsumed, unheld and unpinched.
                    if (!AppSettings.isReaderOff() && detector.maxPointers < 2 && !detector.gestureConsumed && !detector.holdTriggered
                        && !detector.pinchCancelled) {
                        val msg = String.format("触摸浏览 | 按住不动 (%.0f,%.0f) 指=%d", detector.curX, detector.curY, detector.maxPointers)
                        GameLog.flow(msg)
                        // The current point is sent, not the down point used by the long-press
                        // branch.
                        detector.callback.invoke(SpeechParams(detector.curX, detector.curY, detector.maxPointers, false))
                    }
                }
            }
        }
    }
}
