/*
 * Stops an idle audio track that is still playing, but only if nothing has replaced or restarted
 * it since the stop was scheduled.
 */
package com.torrato.ddz

import android.media.AudioTrack

class IdleTrackStopper(
    private val manager: AudioTrackManager, private val name: String,
    private val t: AudioTrack, private val enqAt: Long
) : Runnable {
    override fun run() {
        if (manager.streamMap[name] != t) return
        // A changed stop time means a later stop was scheduled, so this run is stale.
        if ((manager.lastStopTimes[name] ?: 0L) != enqAt) return
        // If reading the play state throws, the track counts as stopped and is left alone.
        val st = try { t.playState } catch (e: Throwable) { android.media.AudioTrack.PLAYSTATE_STOPPED }
        if (st == android.media.AudioTrack.PLAYSTATE_PLAYING) {
            try { t.stop() } catch (e: Throwable) { }
            u43au3b3_2.η(manager.activeTasks, name)
            manager.lastStopTimes[name] = 0L
            GameLog.flow("加速 | $name" + "通道空闲 " + manager.playDelayMs + "ms，在静音上停轨（不打断、不哄咔）")
        }
    }
}
