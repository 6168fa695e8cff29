/*
 * Plays the stored pattern's sound effect on the activity, and kind does not change what is
 * played.
 */
package com.torrato.ddz

class PlaySfxAction(
    private val activity: MainActivity,
    private val pattern: Pattern,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> activity.playSfx(pattern)
            else -> activity.playSfx(pattern)
        }
    }
}
