package com.torrato.ddz

/**
 * The session a menu page keeps open while it is shown; MenuActionHandler 7 ends it before going
 * back. [onEnd] is the page's clean-up, run once.
 */
object MenuSession {
    @Volatile var onEnd: (() -> Unit)? = null

    fun end() {
        val done = onEnd ?: return
        onEnd = null
        done()
    }
}
