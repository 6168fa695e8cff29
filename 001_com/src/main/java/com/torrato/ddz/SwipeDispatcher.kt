package com.torrato.ddz

import gesture.SwipeNavigator

/** Hands a one-finger swipe to a page's navigator: right or down moves to the next item, left or up to the previous one. */
object SwipeDispatcher {
    @JvmStatic
    fun dispatch(navigator: SwipeNavigator, e: DirectionalShift): Boolean {
        val delta = when (e.direction) {
            SwipeDirection.RIGHT, SwipeDirection.DOWN -> 1
            SwipeDirection.LEFT, SwipeDirection.UP -> -1
        }
        return navigator.step(delta)
    }
}
