package com.torrato.ddz

import android.os.SystemClock

class ViewHideTask(
    val view: Keypad,
    val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                // Clears the highlight only once pressFlashMs minus 20 ms has passed, e.g. 520 ms
                // for 540.
                if (SystemClock.uptimeMillis() - view.pressStartTime
                    >= view.pressFlashMs - 20
                ) {
                    view.pressRect = null
                    view.invalidate()
                }
            }
            else -> view.announceContent()
        }
    }
}
