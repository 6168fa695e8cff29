/*
 * Waits for the background music player to report state 3, Player.STATE_READY, then detaches
 * itself and runs an optional callback. musicPlayer supplies the player to detach from and onDone
 * holds the callback, both fixed at construction. Every other Player.Listener callback here is
 * empty, so that one state change is the only event with any effect.
 */
package com.torrato.ddz;

import java.util.List;

import androidx.media3.common.*;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CompletionListener implements Player.Listener {
    public final BackgroundMusicPlayer musicPlayer;
    /**
     * May be null, and then reaching the ready state only detaches the listener.
     */
    public final Function0 onDone;

    /**
     * Takes the callback first and the player second, the reverse of the field order.
     */
    public CompletionListener(ActionDispatchFunction function0, BackgroundMusicPlayer musicPlayer) {
        this.onDone = function0;
        this.musicPlayer = musicPlayer;
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int i) {
    }

    @Override
    public final void onVolumeChanged(float f) {
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
    }

    @Override
    public final void onIsPlayingChanged(boolean z) {
    }

    @Override
    public final void onPlayerError(PlaybackException playbackError) {
    }

    @Override
    public final void onPlaybackStateChanged(int i) {
        // Acts only on state 3, Player.STATE_READY; idle, buffering and ended states fall through
        // with no effect.
        if (i == 3) {
            BackgroundMusicPlayer bgmPlayer = musicPlayer;
            // Detach this listener from the player (MediaPlayer here, which holds no Player.Listener).
            Object player = bgmPlayer.getPlayer();
            // Removing the listener before running onDone keeps a later return to the ready state,
            // for example after a seek, from running the callback a second time.
            if (player instanceof Player) {
                ((Player) player).removeListener(this);
            }
            Function0 onDone = this.onDone;
            if (onDone != null) {
                onDone.invoke();
            }
        }
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
    }

    @Override
    public final void onMetadata(Metadata metadata) {
    }

    @Override
    public final void onDeviceVolumeChanged(int i, boolean z) {
    }

    @Override
    public final void onAvailableCommandsChanged(Player.Commands commands) {
    }

    @Override
    public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override
    public final void onPlaylistMetadataChanged(MediaMetadata playlistMetadata) {
    }

    @Override
    public final void onCues(CueGroup events) {
    }

    @Override
    public final void onSurfaceSizeChanged(int i, int i2) {
    }

    public final void κсһ(int i, boolean z) {
    }

    @Override
    public final void onTimelineChanged(Timeline timeline, int i) {
    }

    @Override
    public final void onCues(List<Cue> list) {
    }

    @Override
    public final void onIsLoadingChanged(boolean z) {
    }

    @Override
    public final void onPlayerErrorChanged(PlaybackException playbackError) {
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo previous, Player.PositionInfo next, int i) {
    }

    @Override
    public final void onRepeatModeChanged(int i) {
    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean z) {
    }
}
