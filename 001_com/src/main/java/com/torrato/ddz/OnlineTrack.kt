/*
 * Describes a track found online by id, name, artist, album and source, with a display label and
 * value equality across all five fields.
 */
package com.torrato.ddz

class OnlineTrack(
    @JvmField val id: String,
    @JvmField val name: String,
    @JvmField val artist: String,
    @JvmField val album: String,
    @JvmField val source: String
) {

    fun displayName(): String
    {
        val sb = StringBuilder(name)
        // An empty name gets a placeholder and the artist is left out; otherwise the artist is
        // appended only when present, so "X" with artist "Y" gives "X - Y".
        if (name.isEmpty()) {
            sb.append("（这首没有名字）")
        } else if (artist.isNotEmpty()) {
            sb.append(" - ").append(artist)
        }
        return sb.toString()
    }

    override fun toString(): String {
        return "OnlineTrack(id=" + id + ", name=" + name + ", artist=" + artist + ", album=" + album + ", source=" + source + ")"
    }

    override fun hashCode(): Int {
        return ((((id.hashCode() * 31) + name.hashCode()) * 31 + artist.hashCode()) * 31 + album.hashCode()) * 31 + source.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is OnlineTrack)
            return false
        return id == other.id && name == other.name && artist == other.artist && album == other.album && source == other.source

    }
}
