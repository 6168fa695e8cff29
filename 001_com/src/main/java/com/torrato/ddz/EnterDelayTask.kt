package com.torrato.ddz

/** Clears the speaker's pending handle and plays the "enter" sound. */
class EnterDelayTask(private val speaker: Speaker,
                     private val volume: Float,
                     private val paddle: Float) : Runnable {
    override fun run() {
        // The handle is cleared before the sound starts, so it is already null while "enter"
        // plays.
        speaker.audioSession = null
        speaker.playSound("enter", volume, paddle)
    }
}
