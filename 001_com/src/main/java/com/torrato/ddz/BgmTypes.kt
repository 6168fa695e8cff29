package com.torrato.ddz

import java.io.File

// Room background music: other names the callers use for classes of this area.

/** The player interface (AudioRecorder.java, misnamed) as AndroidMediaPlayer and MusicPlayerListener name it. */
typealias Recorder = AudioRecorder

/** BgmList holds the duration and state parsing that ApiCall, BgmState and TextMapper reach as PlaybackUtils. */
typealias PlaybackUtils = BgmList

/** The saved key/value state BgmList.parseSavedState reads (same getters as ConfigMap). */
typealias KeyValueStore = ConfigMap

/** A song to fetch for the room's music: the playlist track (id, title, storageKey()). */
typealias AudioRequest = BgmTrack

/** The peer cache that hears about finished downloads. */
internal typealias AudioCache = BgmPeerShare

/** The kotlin Result under the name the lambdas in TextMapper use. */
typealias Outcome<T> = Result<T>

/**
 * Fetches the whole song [request] into the music cache (cacheDir/tjbgm/<hash>.<ext>) and returns the file; an
 * existing non-empty file is returned as is. Room members who already hold it are asked first, then the server.
 * [pace] (PointsLogLoader kind 1) is asked before and every 256 KB: it may wait to leave bandwidth to room voice,
 * and a false answer (the song is no longer current) drops the download. Throws when the song can't be had.
 */
fun ApiClient.resolveCachedFile(request: AudioRequest, pace: (() -> Any)?): File {
    val ctx = BgmPlayer.appContext ?: throw IllegalStateException("背景音乐还没初始化")
    val dest = BgmPlayer.cacheFileOf(ctx, request)
    if (dest.isFile && dest.length() > 0) return dest
    dest.parentFile?.mkdirs()
    if (pace != null && pace() == false) throw ApiException(0, "《${request.title}》已经不放了", "EMPTY")
    if (request.hash.length == 16) BgmPeerShare.fetchFromPeers(dest, request.hash)?.let { return it }
    val part = File(dest.parentFile, dest.name + ".dl")
    var paced = 0L
    download(BgmPlayer.fileUrlPath(request), part, "背景音乐《${request.title}》") { done ->
        if (pace != null && done - paced >= 256 * 1024) {
            paced = done
            if (pace() == false) throw java.util.concurrent.CancellationException("换歌了")
        }
    } ?: throw ApiException(0, "《${request.title}》没下下来", "NET")
    if (!part.renameTo(dest)) throw ApiException(0, "《${request.title}》存不进缓存", "NET")
    return dest
}

/** The player's position (ms) under the names the BGM tasks use. */
fun AudioRecorder.currentPosition(): Int = state
fun AudioRecorder.seekToPosition(ms: Int) = seekTo(ms)

/** What runs after a fade-out (DeferredThenTask, BgmPlayer.fadeOut). */
typealias ThenAction = () -> Unit

/** Which way a prev/next command skips (MenuAction3): the reply names the song it lands on. */
enum class BgmCue { PREV, NEXT }
