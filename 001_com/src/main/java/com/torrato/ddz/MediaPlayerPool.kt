/*
 * Keeps MediaPlayer instances in a shared list and releases them, wrapping each player call so one
 * failure does not stop the rest.
 */
package com.torrato.ddz

import android.media.MediaPlayer

object MediaPlayerPool {

    @JvmField
    val players = ArrayList<MediaPlayer>()
    @JvmField
    val cache = HashMap<String, Any>()

    @JvmStatic
    fun releasePlayer(player: MediaPlayer) {
        players.remove(player)
        runCatching { player.reset() }
        runCatching { player.release() }
    }

    @JvmStatic
    fun releaseAll() {
        // Iterates a copy because releasePlayer removes from players.
        players.toList().forEach { p ->
            runCatching { p.stop() }
            releasePlayer(p)
        }
        players.clear()
    }
}
