/*
 * Immutable bundle of layout sizes, title, labels with sel, total and first, say text, and pending
 * state, with no behaviour.
 */
package com.torrato.ddz

class UiAsk(
    val w: Float, val h: Float, val dp: Float, val topInset: Float,
    val title: String, val labels: List<String>, val sel: Int, val total: Int, val first: Int,
    val readerOff: Boolean,
    val say: String, val sayAlpha: Float, val t: Long,
    val pending: Boolean = false, val pendingWhat: String = ""
)
