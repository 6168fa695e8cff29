/*
 * Plain holder for rows, cols, depth, width, height and a log list.
 */
package com.torrato.ddz

class ActionLog(
    val rows: Int,
    val cols: Int,
    val depth: Int,
    log: ArrayList<Any?>,
    val width: Int,
    val height: Int
) {
    /**
     * Exposed as List, but this is the same ArrayList instance that was passed in.
     */
    val log: List<Any?> = log
}
