/*
 * Defers one sound-effect play to AudioTrackManager.playSoundEffect, keeping the pool, sound id,
 * stereo volumes, name and asset until the runnable runs.
 */
package com.torrato.ddz

import android.media.SoundPool

class SoundLoadTask2(private val pool: SoundPool, private val soundId: Int?, private val leftVolume: Float, private val rightVolume: Float, private val name: String, private val asset: String) : Runnable {
    override fun run() { AudioTrackManager.playSoundEffect(pool, soundId, leftVolume, rightVolume, name, asset) }
}
