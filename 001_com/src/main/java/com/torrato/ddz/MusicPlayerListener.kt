package com.torrato.ddz

/**
 * Listener for the background music player. Variant 0 is local-file playback and any other variant
 * is HLS; the two differ only in the error log text.
 */
class MusicPlayerListener(private val owner: Recorder, private val variant: Int) : TrackTypes.Listener {

    /**
     * Only playback errors get handled. This and the other callbacks do nothing for either
     * variant.
     */
    override fun onPlaybackProgress(value: Int) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onVolumeChanged(volume: Float) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onTrackChanged(track: TrackTypes.VoiceTrack) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onPlayingChanged(playing: Boolean) {
        when (variant) { 0 -> {} else -> {} }
    }

    /**
     * owner must be a BackgroundMusicPlayer here, because the cast throws otherwise.
     */
    override fun onPlaybackError(error: TrackTypes.PlaybackError) {
        when (variant) {
            0 -> {
                // After logging, both variants still invoke readyCallback. Whoever set it is
                // notified even though playback failed, and nothing happens if it is null.
                GameLog.error("背景音乐 | 本地文件播放出错 ${error.codeName()}：${error.message}")
                ((owner as BackgroundMusicPlayer).readyCallback)?.invoke()
            }
            else -> {
                GameLog.error("背景音乐 | HLS 播放出错 ${error.codeName()}：${error.message}")
                ((owner as BackgroundMusicPlayer).readyCallback)?.invoke()
            }
        }
    }

    override fun onBufferingChanged(state: Int) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onCueChanged(cueGroup: CueTypes.CueGroup) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onMetadataChanged(metadata: TrackTypes.Metadata) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onOutputChanged(value: Int, enabled: Boolean) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onTimelineChanged(timeline: TrackTypes.Timeline) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onTrackDataChanged(trackData: TrackTypes.TrackData) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onDeviceChanged(device: TrackTypes.DeviceInfo) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onRepeatModeChanged(repeatMode: TrackTypes.RepeatMode) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onDimensions(width: Int, height: Int) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onFlagChanged(value: Int, enabled: Boolean) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onPageSelected(page: TrackTypes.Page, index: Int) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onQueueChanged(list: List<*>) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onShuffleChanged(enabled: Boolean) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onErrorDetail(error: TrackTypes.PlaybackError) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onModeSwitched(mode: TrackTypes.Mode) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onPositionDiscontinuity(reason: Int, oldPosition: TrackTypes.Position, newPosition: TrackTypes.Position) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onSeekCompleted(value: Int) {
        when (variant) { 0 -> {} else -> {} }
    }

    override fun onLoadingChanged(loading: Boolean) {
        when (variant) { 0 -> {} else -> {} }
    }
}
