package com.torrato.ddz;

import io.livekit.android.room.Room;
import io.livekit.android.room.track.Track;
import io.livekit.android.room.track.TrackPublication;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import livekit.org.webrtc.MediaStreamTrack;

/**
 * Coroutine body that sets the enabled flag on the local microphone track. Any failure is logged
 * and never rethrown.
 */
public final class MicrophoneEnableCoroutine2 extends cu3c5.u3c2 implements Function2 {
    public Object scope;
    public final Room $room;
    public final boolean $enabled;
    public final VoiceChatManager $logger;

    public MicrophoneEnableCoroutine2(
            Room room,
            boolean enabled,
            VoiceChatManager logger,
            u430t.u440j_2 completion
    ) {
        super(2, completion);
        $room = room;
        $enabled = enabled;
        $logger = logger;
    }

    @Override
    public final u430t.u440j_2 create(
            Object obj,
            u430t.u440j_2 continuation
    ) {
        // Each call gets a fresh instance that keeps the captured room, flag and logger and
        // records the scope it was given.
        MicrophoneEnableCoroutine2 coroutine2 = new MicrophoneEnableCoroutine2($room, $enabled, $logger, continuation);
        coroutine2.scope = obj;
        return coroutine2;
    }

    @Override
    public final Object invoke(
            Object p1,
            Object continuation
    ) {
        return (
                (MicrophoneEnableCoroutine2)
                        create((nu475.v_2) p1, (u430t.u440j_2) continuation)
        )
                .invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(
            Object obj
    ) {
        km.u43au3b3_2 suspended = km.u43au3b3_2.COROUTINE_SUSPENDED;
        u43au3b3.u43au3b3_2.u(obj);
        nu475.v_2 coroutineScope = (nu475.v_2) this.scope;
        Object result;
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
            result = Unit.INSTANCE;
        } catch (Throwable e) {
            // The throwable is kept as a failure result so the code below can log it instead of
            // letting it propagate.
            result = u43au3b3.u43au3b3_2.υγ(e);
        }
        Throwable throwable = xu3c7.po_2.iу(result);
        if (throwable == null) return Unit.INSTANCE;

        VoiceChatManager logger = $logger;
        String msg = "实时语音 | 采集闸（输入法）没设上（不影响说话）：" +
                throwable;
        List stunServers = VoiceChatManager.stunServers;

        // Logging is the only reaction, and the coroutine still completes normally.
        logger.logAILifecycle(msg);
        return Unit.INSTANCE;
    }
}
