/*
 * Bundles UiOp values with row rectangles packed in a FloatArray and a count.
 */
package com.torrato.ddz

class UiFrame(val ops: List<UiOp>, val rowRects: FloatArray, val rowCount: Int)
