package com.torrato.ddz;

import io.livekit.android.room.Room;
import io.livekit.android.room.track.Track;
import io.livekit.android.room.track.TrackPublication;

import livekit.org.webrtc.MediaStreamTrack;

/**
 * Sets the enabled flag on the local microphone track. Any failure is logged
 * and never rethrown.
 */
public final class MicrophoneEnableCoroutine2 implements Runnable {
    public final Room $room;
    public final boolean $enabled;
    public final RtcClient $logger;

    public MicrophoneEnableCoroutine2(
            Room room,
            boolean enabled,
            RtcClient logger
    ) {
        $room = room;
        $enabled = enabled;
        $logger = logger;
    }

    @Override
    public final void run() {
        Throwable throwable = null;
        try {
            Track track;
            TrackPublication trackPublication = $room.getLocalParticipant().getTrackPublication(Track.Source.MICROPHONE);
            // With no microphone publication or no track yet, there is nothing to toggle, and that
            // still counts as success.
            if (trackPublication != null && (track = trackPublication.getTrack()) != null) {
                MediaStreamTrack rtcTrack = track.getRtcTrack();
                boolean enabled = $enabled;
                // This toggles the WebRTC track directly, so the publication itself stays in
                // place.
                rtcTrack.setEnabled(enabled);
            }
        } catch (Throwable e) {
            // The throwable is kept so the code below can log it instead of letting it propagate.
            throwable = e;
        }
        if (throwable == null) return;

        RtcClient logger = $logger;
        String msg = "实时语音 | 采集闸（输入法）没设上（不影响说话）：" +
                throwable;

        // Logging is the only reaction, and the task still completes normally.
        logger.logAILifecycle(msg);
    }
}
