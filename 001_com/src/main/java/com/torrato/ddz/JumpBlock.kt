/*
 * Immutable block: centre, half side length, direction, colour and box flag.
 */
package com.torrato.ddz

class JumpBlock(
    val cx: Float,
    val cy: Float,
    val half: Float,
    val dir: JumpDir,
    val color: Int,
    val box: Boolean
)
