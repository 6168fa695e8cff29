package com.torrato.ddz

import android.graphics.Rect
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/**
 * Stand-in for the phone's soft keyboard window (the host's part under Robolectric, which shows none): while the
 * app has the keyboard shown (InputMethodManager.showSoftInput), it covers the bottom 40 % of the screen, so the
 * window's visible frame, as a FrameLayout (the app's root, the window's decor) reports it, ends above it. Like a
 * phone's keyboard it takes BACK first while it is shown, and hides itself.
 */
@Implements(FrameLayout::class)
class HostKeyboard : ShadowViewGroup() {
    override fun getWindowVisibleDisplayFrame(outRect: Rect) {
        super.getWindowVisibleDisplayFrame(outRect)
        val ime = RuntimeEnvironment.getApplication().getSystemService(InputMethodManager::class.java)
        if (shadowOf(ime).isSoftInputVisible) outRect.bottom -= outRect.height() * 2 / 5
    }

    companion object {
        /** A key [code] for [activity]'s window reaches the keyboard first: BACK while it is shown puts it away (the app sees it go); true when taken. */
        fun takesKey(activity: android.app.Activity, code: Int): Boolean {
            val ime = activity.getSystemService(InputMethodManager::class.java)!!
            if (code != KeyEvent.KEYCODE_BACK || !shadowOf(ime).isSoftInputVisible) return false
            ime.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
            return true
        }
    }
}
