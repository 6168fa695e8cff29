package com.torrato.ddz

import android.graphics.Rect

/**
 * One node of the on-screen accessibility tree as AccessibilityNodeCollector takes it: the view's
 * class, the virtual id (-1 for a plain view), the node class, its text and description, whether it
 * can be clicked, focused and is visible, and its bounds on screen.
 */
data class ScreenNode(
    val view: String,
    val id: Int,
    val cls: String,
    val text: String,
    val desc: String,
    val clickable: Boolean,
    val focusable: Boolean,
    val visible: Boolean,
    val box: Rect,
)
