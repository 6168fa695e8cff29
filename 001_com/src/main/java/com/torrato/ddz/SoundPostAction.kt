/*
 * Invoking this builds a SoundLoadTask from the eight captured values, in constructor order, and
 * posts it to the player's main handler. The load therefore runs later on that handler's thread
 * rather than in the caller.
 */
package com.torrato.ddz

import android.media.SoundPool
import kotlin.jvm.internal.Lambda

/** Posts a [SoundLoadTask] with the captured values to the player's main handler. */
class SoundPostAction(
    val laneIndex: Int,
    val player: AudioTrackManager,
    val path: String,
    val pool: SoundPool,
    val soundId: Int?,
    val volume: Float,
    val delayMs: Long,
    val tag: String,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        player.mainHandler.post(
            SoundLoadTask(
                laneIndex,
                player,
                path,
                pool,
                soundId,
                volume,
                delayMs,
                tag,
            ),
        )
    }
}
