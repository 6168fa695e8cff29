/*
 * Finishes a page-swap animation between two views. On end it resets both views' transforms, hides
 * the outgoing page, drops the page layer, and clears pageSwiping and activity.pageAnim. It then
 * announces focus on the incoming page and runs onFinished. On cancel it does a smaller reset and
 * sets cancelled, so the end callback that Android still delivers afterwards returns early.
 */
package com.torrato.ddz

import android.animation.Animator
import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

/** True while a screen swap animation runs; both end and cancel clear it. */
var pageSwiping = false

class PageSwipeListener(
    val outgoingView: View,
    val activity: MainActivity,
    val incomingView: View,
    val onFinished: (() -> Unit)?
) : Animator.AnimatorListener {
    var cancelled = false

    override fun onAnimationStart(a: Animator) {
        /* no-op */
    }

    override fun onAnimationRepeat(a: Animator) {
        /* no-op */
    }

    override fun onAnimationEnd(a: Animator) {
        if (cancelled) return
        activity.swapSeamX = -1f
        // 两页的变换都归位，收场页隐藏
        incomingView.translationX = 0f
        incomingView.translationZ = 0f
        incomingView.alpha = 1f
        incomingView.scaleX = 1f
        incomingView.scaleY = 1f
        // The pivot goes back to the horizontal centre: a 400 px wide view gets pivotX 200.
        incomingView.pivotX = incomingView.width / 2f
        outgoingView.translationX = 0f
        outgoingView.translationZ = 0f
        outgoingView.alpha = 1f
        outgoingView.scaleX = 1f
        outgoingView.scaleY = 1f
        outgoingView.visibility = View.GONE
        activity.dropPageLayer()
        pageSwiping = false
        activity.pageAnim = null
        incomingView.invalidate()
        if (!AppHelpersKt.accessibilityMuted) {
            // 无障碍服务开着时，给进场页发一个获得焦点事件
            incomingView.let { v ->
                val a11y = (v.context?.getSystemService(
                    Context.ACCESSIBILITY_SERVICE
                ) as? AccessibilityManager)?.isEnabled == true
                // The focus event is sent only when the accessibility manager reports that it is
                // enabled. A thrown error is recorded rather than rethrown, so onFinished still
                // runs.
                if (a11y) runCatching {
                    v.sendAccessibilityEvent(
                        AccessibilityEvent.TYPE_VIEW_FOCUSED
                    )
                }.onFailure { ErrorReporter.record(it) }
            }
        }
        onFinished?.invoke()
    }

    override fun onAnimationCancel(a: Animator) {
        // 被取消时只把收场页隐藏并复位，之后的 onAnimationEnd 不再收尾
        cancelled = true
        // A cancel leaves the incoming view's transforms, activity.pageAnim and onFinished
        // untouched.
        outgoingView.visibility = View.GONE
        outgoingView.translationX = 0f
        outgoingView.alpha = 1f
        activity.swapSeamX = -1f
        activity.dropPageLayer()
        pageSwiping = false
    }
}
