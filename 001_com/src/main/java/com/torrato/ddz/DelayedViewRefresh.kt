package com.torrato.ddz

import android.os.SystemClock

class DelayedViewRefresh(private val view: InputKeyboardView, private val kind: Int) : Runnable {
    override fun run() {
        val view = view
        when (kind) {
            // Allows 20 ms of slack. With pressDuration 540, the highlight clears once 520 ms have
            // passed.
            0 -> { if (SystemClock.uptimeMillis() - view.pressTime >= view.pressDuration - 20) { view.pressedRect = null; view.invalidate() } }
            else -> { val defaultPage = InputKeyboardView.DEFAULT_PAGE; view.speakInputStatus() }
        }
    }
}
