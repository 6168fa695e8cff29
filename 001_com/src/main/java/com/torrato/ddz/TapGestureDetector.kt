package com.torrato.ddz

/**
 * Counts two-finger taps for ActionPanel. A segment runs from two fingers down until they lift
 * (or a new pair lands). It is a tap when exactly two fingers took part, no third finger came,
 * it was short, the centre drifted at most [maxDriftPx] and the finger span changed at most
 * [maxSpanPx]. A series survives new presses (pending is cleared at each press) but not a cancel. finishSegment returns the taps in the current series (1, 2, 3 ...) or 0.
 */
class TapGestureDetector(val maxDriftPx: Float, val maxSpanPx: Float) {
    var pending = false
    var tracking = false
    var restarted = false
    var startTime = 0L
    var startX = 0f
    var startY = 0f
    var startSpan = 0f
    var maxDrift = 0f
    var maxSpanChange = 0f
    var maxPointers = 0
    var threeFingerTime = 0L
    /** Log line of the last finished segment; the detector clears it after logging. */
    var summary = ""
    /** Centre of the last tap. */
    var centroidX = 0f
    var centroidY = 0f
    /** Taps in the current series and when the last one ended; a cancel clears both. */
    var tapCount = 0
    var lastTapTime = 0L
    /** A two-finger tap was counted during this gesture (so it is not a long press). */
    val twoFingerSeen: Boolean get() = pending

    fun finishSegment(eventTime: Long): Int {
        val duration = eventTime - startTime
        val isTap = maxPointers == 2 && threeFingerTime == 0L && duration in 0L..TAP_MAX_MS &&
            maxDrift <= maxDriftPx && maxSpanChange <= maxSpanPx
        summary = String.format(
            "%d 指，%d ms，漂移 %.0f，张合 %.0f%s → %s",
            maxPointers, duration, maxDrift, maxSpanChange, if (restarted) "（接着上一段）" else "",
            if (isTap) "算一下" else "不算",
        )
        if (!isTap) {
            tapCount = 0
            pending = false
            return 0
        }
        // A tap that lands soon after the previous one continues the series.
        tapCount = if (tapCount > 0 && startTime - lastTapTime in 0L..GAP_MAX_MS) tapCount + 1 else 1
        lastTapTime = eventTime
        pending = true
        centroidX = startX
        centroidY = startY
        return tapCount
    }

    companion object {
        const val TAP_MAX_MS = 300L
        const val GAP_MAX_MS = 350L
    }
}
