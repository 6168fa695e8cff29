package com.torrato.ddz

/**
 * 文本指令。
 */
class UiText(
    val x: Float, val y: Float, val text: String, val size: Float, val color: Int,
    val bold: Boolean = false, val align: Int = 0, val anchor: Int = 0,
    val maxW: Float = 0f, val maxLines: Int = 1, val alpha: Int = 255
) : UiOp()
