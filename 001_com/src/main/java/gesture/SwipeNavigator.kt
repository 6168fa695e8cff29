package gesture

/** Moves the focus of a reader page by one step per one-finger swipe: +1 next, -1 previous. */
fun interface SwipeNavigator {
    fun step(delta: Int): Boolean
}
