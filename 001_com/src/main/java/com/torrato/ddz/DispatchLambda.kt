/*
 * Each instance runs one RoomView action when invoked, chosen by index. The actions are: build the
 * accessibility provider, make a density-scaled dash effect, invalidate the view, or return
 * holdSink.
 */
package com.torrato.ddz

import android.graphics.DashPathEffect

/** RoomView's accessibility provider (kind 2), built lazily by case 0. */
typealias RoomViewCallback = ViewAccessibilityProvider

/**
 * RoomView 的几段回调合在一个类里，按 index 分派。
 */
class DispatchLambda(
    val view: RoomView,
    val index: Int,
) : Function0<Any?> {
    override fun invoke(): Any? = when (index) {
        0 -> RoomViewCallback(view, 2)
        1 -> {
            val density = view.density
            // At density 2 the dashes are 10 px on and 9 px off, starting at phase 0.
            DashPathEffect(floatArrayOf(5f * density, 4.5f * density), 0f)
        }
        2 -> {
            view.postInvalidate()
            Unit
        }
        3 -> {
            view.invalidate()
            Unit
        }
        4 -> {
            view.invalidate()
            Unit
        }
        else -> view.holdSink
    }
}
