/*
 * Tells whether a stored integer differs from the session's sampleRate, read at call time so later
 * changes to state count.
 */
package com.torrato.ddz

class FieldMismatchCheck(private val value: Int, private val kind: Int, private val state: SessionState) : () -> Boolean {
    override fun invoke(): Boolean {
        // Every kind, including unlisted ones, makes the same comparison.
        return when (kind) {
            0 -> { value != state.sampleRate }
            1 -> { value != state.sampleRate }
            2 -> { value != state.sampleRate }
            3 -> { value != state.sampleRate }
            else -> { value != state.sampleRate }
        }
    }
}
