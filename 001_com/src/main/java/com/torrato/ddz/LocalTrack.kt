/*
 * Immutable record of one local audio track; toString lists every field in declaration order.
 */
package com.torrato.ddz

data class LocalTrack(val id: Long, val uri: String, val title: String, val artist: String, val album: String, val sec: Int, val size: Long, val addedAt: Long) {
    override fun toString(): String = "LocalTrack(id=$id, uri=$uri, title=$title, artist=$artist, album=$album, sec=$sec, size=$size, addedAt=$addedAt)"
}
