package com.torrato.ddz

/**
 * Delayed tap handler: clears the pending runnable, runs the optional
 * callback and then reports the tap position.
 */
class ScheduledCallbackRunnable(
    private val target: TouchGestureDetector,
    private val callback: (() -> Unit)?,
    private val x: Float,
    private val y: Float
) : Runnable {
    private val kind = 2
    override fun run() {
        // Cleared before the callbacks run, so a throwing callback leaves no stale pending
        // runnable.
        target.tripleTapRunnable = null
        callback?.invoke()
        target.callback(ProgressEvent(x, y, kind))
    }
}
