/*
 * A PeerConnection observer that passes six events to static methods of org.webrtc.u3f3_2:
 * connection state, ICE candidate errors, track removal, selected candidate pair changes,
 * standardized ICE connection state and new transceivers. Each of these calls passes the observer
 * itself together with the event. Every other callback has an empty body, so candidates, data
 * channels, streams, gathering, signaling and renegotiation events are dropped here.
 */
package com.torrato.ddz;

import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

public final class PeerConnectionObserverAdapter implements PeerConnection.Observer {
    @Override
    public final void onConnectionChange(PeerConnection.PeerConnectionState state) {
        org.webrtc.u3f3_2.рη(this, state);
    }

    @Override
    public final void onIceCandidateError(IceCandidateErrorEvent event) {
        org.webrtc.u3f3_2.іx(this, event);
    }

    @Override
    public final void onRemoveTrack(RtpReceiver receiver) {
        org.webrtc.u3f3_2.γ(this, receiver);
    }

    @Override
    public final void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        org.webrtc.u3f3_2.αμ(this, event);
    }

    @Override
    public final void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState state) {
        org.webrtc.u3f3_2.βιп(this, state);
    }

    @Override
    public final void onTrack(RtpTransceiver transceiver) {
        org.webrtc.u3f3_2.ε(this, transceiver);
    }

    /**
     * This and the overrides below ignore their events; only the six methods above take any
     * action.
     */
    @Override
    public final void onAddStream(MediaStream mediaStream) {
    }

    @Override
    public final void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreamArray) {
    }

    @Override
    public final void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public final void onIceCandidate(IceCandidate iceCandidate) {
    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] iceCandidateArray) {
    }

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean bl) {
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public final void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public final void onRenegotiationNeeded() {
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }
}
