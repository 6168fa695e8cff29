/*
 * Runs one of three deferred jobs, chosen by the constructor that built it: starting an Opus
 * stream for a fetched song, starting playback of a fetched song file, or playing PCM on a lane.
 * The six fields are shared slots whose meaning depends on kind, so run() casts them back to the
 * types that constructor stored. Song jobs compare their captured generation with Audio.replaceGen
 * and drop results that a newer request has replaced.
 */
package com.torrato.ddz

import android.content.Context
import java.io.File

/**
 * Callbacks for background music fetches and for delayed PCM playback on a lane.
 * [kind] selects which:
 * - `0`: an Opus source came back for a song.
 * - `1`: a song file came back (or `null` when the fetch failed).
 * - `2`: play PCM on a lane if the lane is still on the same generation.
 */
class CacheRunnable : Runnable {
    /**
     * Picks the branch in run(): 0 for Opus, 1 for a song file, 2 for lane PCM; only the
     * constructors set it.
     */
    val kind: Int
    /**
     * For kind 2 this holds the lane generation captured at construction, not a song id.
     */
    val songId: Int
    /**
     * For kind 2 this holds the delay in milliseconds, not a replace generation.
     */
    val generation: Int
    val capture0: Any
    val capture1: Any?
    val capture2: Any

    constructor(
        songId: Int,
        generation: Int,
        track: BgmTrack,
        opus: OpusInfo,
        context: Context,
    ) {
        kind = 0
        this.songId = songId
        this.generation = generation
        capture0 = track
        capture1 = opus
        capture2 = context
    }

    constructor(
        laneGeneration: Int,
        lane: Lane,
        player: AudioTrackManager,
        pcm: ShortArray,
        delayMs: Int,
    ) {
        kind = 2
        this.songId = laneGeneration
        capture0 = lane
        capture1 = player
        capture2 = pcm
        this.generation = delayMs
    }

    constructor(
        songId: Int,
        file: File?,
        track: BgmTrack,
        generation: Int,
        context: Context,
    ) {
        kind = 1
        this.songId = songId
        capture1 = file
        capture0 = track
        this.generation = generation
        capture2 = context
    }

    override fun run() {
        when (kind) {
            0 -> {
                val context = capture2 as Context
                // Clears the pending marker even if the result is dropped as stale below, but only
                // when no other song has become pending since.
                if (Audio.pendingSongId == songId) {
                    Audio.pendingSongId = 0
                }
                if (generation != Audio.replaceGen) {
                    android.gov.nist.core.mu3bd_2.ta(
                        "背景音乐 | 曲目 ",
                        songId,
                        " 的 Opus 拿回来时已经换了，丢掉",
                        GameLog,
                    )
                } else {
                    Audio.retrySongId = 0
                    Audio.retryCount = 0
                    Audio.retryAtElapsed = 0L
                    val track = capture0 as BgmTrack
                    val opus = capture1 as OpusInfo
                    GameLog.bgm(
                        "背景音乐 | 《" + track.title + "》走 Opus 分片（" +
                            opus.summary + "），不等整首下完",
                    )
                    Audio.startOpusStream(context, songId, null, track.title, opus.url, opus.segments)
                    BgmHistory.record(track.key)
                }
            }
            1 -> {
                val context = capture2 as Context
                if (Audio.pendingSongId == songId) {
                    Audio.pendingSongId = 0
                }
                val file = capture1 as File?
                val track = capture0 as BgmTrack
                // A null file means the fetch failed, and this branch hands the failure to
                // Audio.onFetchFailed without resetting the retry fields.
                if (file == null) {
                    Audio.onFetchFailed(songId, track.title, false)
                } else {
                    Audio.retrySongId = 0
                    Audio.retryCount = 0
                    Audio.retryAtElapsed = 0L
                    // The cache entry is touched before the generation check, so a file that
                    // arrives stale still counts as recently used.
                    BgmCache.touch(track.cacheKey())
                    if (generation != Audio.replaceGen) {
                        android.gov.nist.core.mu3bd_2.ta(
                            "背景音乐 | 曲目 ",
                            songId,
                            " 取回来时已经换了，丢掉",
                            GameLog,
                        )
                    } else {
                        Audio.startPlayback(context, songId, file, track.title)
                    }
                }
            }
            else -> {
                val lane = capture0 as Lane
                val player = capture1 as AudioTrackManager
                val pcm = capture2 as ShortArray
                // The job does nothing if the lane has moved to a newer generation since it was
                // built.
                if (songId == lane.generation) {
                    player.playPcm(lane, pcm, 48000, 1, songId)
                    // The follow-up LaneTask runs 400 ms after the captured delay, so a delay of
                    // 600 gives 1000 ms, and it carries the same generation.
                    player.mainHandler.postDelayed(LaneTask(songId, lane, 5), generation + 400L)
                }
            }
        }
    }
}
