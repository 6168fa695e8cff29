/*
 * Holds an immutable snapshot of a room's background music: the playlist, the index into it, mode,
 * volume, and where playback stood when the snapshot was taken. Changes go through copy(), and
 * equality covers all ten fields, including pending and receivedAt. currentPosition projects the
 * stored position forward by elapsed time, and both the status text and describeState read from
 * it. EMPTY and the no-argument constructor produce the same values.
 */
package com.torrato.ddz

/** 背景音乐的播放快照。*/
class BgmState (
    val mode: String = "seq",  // seq / shuffle / one
    val volume: Int = 50,
    val playing: Boolean = false,
    val revision: Int = 0,
    val index: Int = 0,        // 当前播到歌单第几首
    val position: Int = 0,     // 快照那刻的位置（毫秒）
    val startedAt: Long = 0L,  // 毫秒；0 = 没在播
    val playlist: List<BgmTrack> = emptyList(),
    val pending: Boolean = false,
    val receivedAt: Long = 0L
) {
    override fun toString(): String {
        return "BgmState(mode=$mode, vol=$volume, playing=$playing, rev=$revision, idx=$index, pos=$position, at=$startedAt, list=$playlist, pending=$pending, recvAt=$receivedAt)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BgmState) return false

        if (mode != other.mode) return false
        if (volume != other.volume) return false
        if (playing != other.playing) return false
        if (revision != other.revision) return false
        if (index != other.index) return false
        if (position != other.position) return false
        if (startedAt != other.startedAt) return false
        if (playlist != other.playlist) return false
        if (pending != other.pending) return false
        if (receivedAt != other.receivedAt) return false

        return true
    }

    override fun hashCode(): Int {
        var result = mode.hashCode()
        result = 31 * result + volume
        result = 31 * result + playing.hashCode()
        result = 31 * result + revision
        result = 31 * result + index
        result = 31 * result + position
        result = 31 * result + startedAt.hashCode()
        result = 31 * result + playlist.hashCode()
        result = 31 * result + pending.hashCode()
        result = 31 * result + receivedAt.hashCode()
        return result
    }

    val isPlaying: Boolean get() = playing
    /** The room says play (the player's name for [playing]). */
    val active: Boolean get() = playing

    fun current(): BgmTrack? = currentTrack()

    /** Where the song should be now, in ms (see [currentPosition]). */
    fun resumePosition(now: Long): Int = currentPosition(now)

    /** The whole state as one spoken line. */
    fun speechText(): String = describeState(this)

    /**
     * Builds a new snapshot with any subset of fields replaced; the original is never changed.
     */
    fun copy(
        mode: String = this.mode, volume: Int = this.volume, playing: Boolean = this.playing,
        revision: Int = this.revision, index: Int = this.index, position: Int = this.position,
        startedAt: Long = this.startedAt, playlist: List<BgmTrack> = this.playlist,
        pending: Boolean = this.pending, receivedAt: Long = this.receivedAt,
    ): BgmState = BgmState(mode, volume, playing, revision, index, position, startedAt, playlist, pending, receivedAt)

    fun currentTrack(): BgmTrack? {
        // Returns null when the playlist is empty or index falls outside it.
        return playlist.getOrNull(index)
    }

    /** 从快照到 [now]，现在该播到哪（毫秒）；没在播的话就只是停下的位置。
     *  [now] 为负时取服务器时间，取不到再用本机时间。
     */
    fun currentPosition(now: Long): Int {
        // When paused or never started, time does not advance; a negative stored position reads as
        // 0.
        if (!playing || startedAt <= 0) {
            return position.coerceAtLeast(0)
        }
        var clock = now
        var anchor = startedAt
        // With a caller clock, receivedAt replaces startedAt as the anchor when set. For example,
        // position 10000, receivedAt 12000 and now 15000 give 10000 + 3000 = 13000.
        if (clock >= 0) {
            if (receivedAt > 0) anchor = receivedAt
        } else if (ApiClient.serverTimeSeconds() > 0) {
            clock = ApiClient.serverTimeSeconds() * 1000L
        } else {
            clock = System.currentTimeMillis()
            if (receivedAt > 0) anchor = receivedAt
        }
        // A clock behind the anchor counts as zero elapsed, so the position never moves backwards.
        val delta = (clock - anchor).coerceAtLeast(0)
        return position.coerceAtLeast(0) + delta.toInt()
    }

    /** seq -> shuffle -> one -> seq。*/
    fun nextMode(): String {
        // Any unrecognised mode also cycles back to "seq".
        return when (mode) {
            "seq" -> "shuffle"
            "shuffle" -> "one"
            else -> "seq"
        }
    }

    /** 顶栏角标的文案。*/
    fun statusText(): String {
        // The empty-room message is used when no track sits at index, which includes an
        // out-of-range index.
        val t = currentTrack() 
            ?: return "这间房还没有音乐。先在「添加音乐」里加一首，以后按播放会接着上次那首放。"
        return if (!playing) "停在《${t.title}》。"
        else "正在放《${t.title}》，一共 ${t.durationText()}。"
    }

    companion object {
        @JvmStatic
        fun describeState(s: BgmState): String {
            val now = System.currentTimeMillis()
            val t = s.currentTrack() ?:return "这个房间的歌单还是空的。"
            val count = s.playlist.size
            val prefix = if (s.playing) "正在播放" else "暂停中"
            val suffix = "第 ${s.index + 1} 首"
            var cur = if (s.currentTrack() == null) ""
            else {
                val suffix = if (s.playing) "放到 " else "停在 "
                // The position is formatted by PlaybackUtils and is taken against the local wall
                // clock captured above.
                var cur = suffix + PlaybackUtils.formatDuration(s.currentPosition(now).coerceAtLeast(0))
                val dur = s.currentTrack()?.durationSec ?: 0
                // The full length is added only when the duration is known; durationSec is
                // converted to ms before formatting.
                if (dur > 0) {
                    cur += "，全长 ${PlaybackUtils.formatDuration(dur * 1000)}"
                }
                cur
            }
            return "${prefix}，${suffix}，共 ${count} 首，《${t.title}》，${cur}。"
        }

        /**
         * Shared empty snapshot, the same as the constructor defaults: not playing, with no
         * playlist.
         */
        @JvmField
        val EMPTY: BgmState = BgmState(
            mode = "seq",
            volume = 50,
            playing = false,
            revision = 0,
            index = 0,
            position = 0,
            startedAt = 0,
            playlist = listOf(),
            pending = false,
            receivedAt = 0
        )
    }

}
