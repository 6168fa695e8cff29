package com.torrato.ddz

/**
 * The digit pad's and the keyboard's adapter over the gesture detector's one callback. A touch-read
 * (its first report is a fresh touch) or a single tap goes to [touch]; a one-finger swipe to [swipe]
 * as (dx, dy); a one-finger double tap presses the focused key, or with [direct] (reader off) the key
 * under the finger that [hit] selects; a three-finger double tap cancels ("三指双击取消").
 */
internal fun padGesture(
    e: GestureEvent, direct: Boolean, touch: (Float, Float, Boolean) -> Unit, hit: (Float, Float) -> Boolean,
    swipe: (Int, Int) -> Unit, cancel: () -> Unit, press: () -> Unit,
) {
    when (e) {
        is BrowseEvent -> touch(e.gainDb, e.threshold, !e.enabled)
        is SingleTapEvent -> touch(e.offsetX, e.offsetY, true)
        is SwipeEvent -> if (e.steps == 1) when (e.direction) {
            SwipeDirection.LEFT -> swipe(-1, 0)
            SwipeDirection.RIGHT -> swipe(1, 0)
            SwipeDirection.UP -> swipe(0, -1)
            SwipeDirection.DOWN -> swipe(0, 1)
        }
        is TapEvent -> when {
            e.steps >= 3 -> cancel()
            e.steps > 1 -> Unit
            !direct || hit(e.fromVolume, e.toVolume) -> press()
            else -> touch(e.fromVolume, e.toVolume, true)
        }
    }
}
