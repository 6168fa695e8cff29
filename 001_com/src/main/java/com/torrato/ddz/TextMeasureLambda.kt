package com.torrato.ddz

import controls.ControlState
import kotlin.jvm.internal.Lambda
import widgets.WidgetState

class TextMeasureLambda(private val kind: Int, private val target: Any?) : Lambda<Any?>(3), (Any?, Any?, Any?) -> Any? {
    override fun invoke(a: Any?, b: Any?, c: Any?): Any? = when (kind) {
        // Measures a from index b up to, not including, index c.
        0 -> (target as MenuStackView).textPaint.measureText(a as String, (b as Number).toInt(), (c as Number).toInt())
        1 -> (target as TextPanelView).textPaint.measureText(a as String, (b as Number).toInt(), (c as Number).toInt())
        // Kinds 2 and up build a BoundAction instead of a width.
        2 -> BoundAction(10, c, target as WidgetState)
        else -> BoundAction(12, target as ControlState, b)
    }
}
