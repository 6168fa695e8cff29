package com.torrato.ddz

import kotlin.jvm.internal.Lambda

/** The room screen's panel, whose draft line is wrapped with this measure (kind 1). */
typealias TextPanelView = RoomPanel

class TextMeasureLambda(private val kind: Int, private val target: Any?) : Lambda<Any?>(3), (Any?, Any?, Any?) -> Any? {
    override fun invoke(a: Any?, b: Any?, c: Any?): Any? = when (kind) {
        // Measures a from index b up to, not including, index c.
        0 -> (target as MenuStackView).textPaint.measureText(a as String, (b as Number).toInt(), (c as Number).toInt())
        // (kinds 2 and 3: a UI library's bound-action factories merged in by R8, no caller in the app; dropped)
        else -> (target as TextPanelView).textPaint.measureText(a as String, (b as Number).toInt(), (c as Number).toInt())
    }
}
