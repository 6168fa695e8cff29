/*
 * Holds one playlist track's metadata, with value equality over all six fields and helpers that
 * derive a storage key (the hash, or "t" plus the id when the hash is empty, e.g. "t7") and a
 * readable duration.
 */
package com.torrato.ddz

/** 一首曲。*/
class BgmTrack (
    val id: Int,
    val durationSec: Int,
    val title: String,
    val artist: String,
    val hash: String,
    val format: String
) {
    override fun toString(): String {
        return "BgmTrack(id=$id, name=$title, by=$artist, sec=$durationSec, hash=$hash, fmt=$format)"
    }

    /**
     * Every field takes part, matching hashCode, so two tracks with the same id but different
     * hashes are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BgmTrack) return false

        if (id != other.id) return false
        if (title != other.title) return false
        if (artist != other.artist) return false
        if (durationSec != other.durationSec) return false
        if (hash != other.hash) return false
        if (format != other.format) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + title.hashCode()
        result = 31 * result + artist.hashCode()
        result = 31 * result + durationSec
        result = 31 * result + hash.hashCode()
        result = 31 * result + format.hashCode()
        return result
    }

    /** 存取用的 key：有哈希就用哈希，否则退到 id。*/
    fun storageKey(): String = hash.ifEmpty { "t$id" }

    /** "3 分 25 秒" / "3 分"；没有时长说"时长未知"。*/
    fun durationText(): String {
        val s = durationSec
        // Zero or negative durations are treated as unknown.
        if (s <= 0) return "时长未知"
        // For example, 205 s gives "3 分 25 秒" and 180 s gives "3 分".
        return if (s % 60 == 0) "${s / 60} 分" else "${s / 60} 分 ${s % 60} 秒"
    }
}
