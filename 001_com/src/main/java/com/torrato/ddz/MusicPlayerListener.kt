/*
 * Receives Media3 player events for background music. Player errors are the only events it acts
 * on; every other callback does nothing for either variant.
 */
package com.torrato.ddz

import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup

/**
 * variant chooses the error message: 0 logs a local-file playback error, and any other value logs
 * an HLS playback error.
 */
class MusicPlayerListener(private val owner: Recorder, private val variant: Int) : Player.Listener {

    override fun onPlaybackStateChanged(value: Int) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onVolumeChanged(volume: Float) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onTracksChanged(track: Tracks) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        when (variant) { 0 -> {} else -> {} }
    }

    /**
     * Both variants log the error's code name and message and then call the owner's readyCallback
     * if one is set. The callback still runs after a failure, so code waiting for music to be
     * ready is not left waiting.
     */
    override fun onPlayerError(error: PlaybackException) {
        when (variant) {
            0 -> {
                // owner must be a BackgroundMusicPlayer at this point, because the cast on the
                // next line throws ClassCastException for any other Recorder.
                GameLog.error("背景音乐 | 本地文件播放出错 ${error.errorCodeName}：${error.message}")
                ((owner as BackgroundMusicPlayer).readyCallback)?.invoke()
            }
            else -> {
                GameLog.error("背景音乐 | HLS 播放出错 ${error.errorCodeName}：${error.message}")
                ((owner as BackgroundMusicPlayer).readyCallback)?.invoke()
            }
        }
    }

    override fun onPlaybackSuppressionReasonChanged(state: Int) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onCues(cueGroup: CueGroup) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onMetadata(metadata: Metadata) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onDeviceVolumeChanged(value: Int, enabled: Boolean) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onMediaMetadataChanged(trackData: MediaMetadata) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onDeviceInfoChanged(device: DeviceInfo) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onTimelineChanged(page: Timeline, index: Int) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onCues(list: List<Cue>) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onShuffleModeEnabledChanged(enabled: Boolean) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onPlayerErrorChanged(error: PlaybackException?) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onIsLoadingChanged(loading: Boolean) {
        when (variant) { 0 -> {} else -> {} }
    }
}
