/*
 * Holds one view node's identity, text, description, interaction flags and screen bounds as an
 * immutable value.
 */
package com.torrato.ddz

import android.graphics.Rect

data class Node(
    val view: String, val id: Int, val cls: String,
    val text: String, val desc: String,
    val clickable: Boolean, val focusable: Boolean, val visible: Boolean,
    val box: Rect
)
