package com.torrato.ddz

import android.os.SystemClock
import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * Gesture callbacks of [MenuStackView]: finishing a reader browse, scrolling by a drag step
 * and starting a fling when the finger lifts; [caseId] picks the branch.
 */
class ScrollGestureLambda(val view: MenuStackView, val caseId: Int) : (Number, Number) -> Unit {
    override fun invoke(first: Number, velY: Number) {
        val velX = first.toFloat()
        when (caseId) {
            0 -> {
                val x = velY.toFloat()
                val page = view.delegate
                // Nothing happens while reader mode is off.
                if (!AppSettings.isReaderOff()) page.readerBrowseFinish(velX, x)
            }
            1 -> {
                // A zero drag step is ignored.
                if (velX != 0f) {
                    // Clears any fling so the drag sets the position. Content moves opposite to
                    // the finger.
                    view.scrollOffset = 0f
                    val target = view.currentScroll - velX
                    view.scrollToOffset(target)
                }
            }
            else -> {
                Logger.info(
                    "滚动 | 抬手：滚到 %.0f / %.0f，松手速度 %.0fdp/s"
                        .format(view.currentScroll, MenuStackView.getMenuHeight(view), velX / view.resources.displayMetrics.density)
                )
                view.released = true
                // Fling only above 500 dp/s, capped at 4200 dp/s.
                if (abs(velX) >= view.density * 500f) {
                    val maxFling = view.density * 4200f
                    view.scrollOffset = (-velX).coerceIn(-maxFling, maxFling)
                    // Marks when the fling started so later frames can animate from this moment.
                    view.downTime = SystemClock.uptimeMillis()
                    view.postInvalidateOnAnimation()
                }
            }
        }
    }
}
