// Stand-in for WebRTC for Android (org.webrtc, io.github.webrtc-sdk:android), which is not served here: only the
// members the app calls. No media is sent or received here.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A connection that never gathers candidates or connects: offers and answers are refused through the
 * observer's failure callback, and its state only moves to CLOSED.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) { this.urls = urls; }

        public static Builder builder(String url) { return new Builder(Collections.singletonList(url)); }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;

            Builder(List<String> urls) { this.urls = new ArrayList<>(urls); }

            public IceServer createIceServer() { return new IceServer(urls); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        default void onStandardizedIceConnectionChange(IceConnectionState newState) {}
        default void onConnectionChange(PeerConnectionState newState) {}
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        default void onIceCandidateError(IceCandidateErrorEvent event) {}
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
        default void onRemoveTrack(RtpReceiver receiver) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    private static final String NO_ENGINE = "no WebRTC engine in this build";

    private final Observer observer;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) { this.observer = observer; }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) { return new RtpSender(); }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateFailure(NO_ENGINE);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateFailure(NO_ENGINE);
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        sdpObserver.onSetFailure(NO_ENGINE);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        sdpObserver.onSetFailure(NO_ENGINE);
    }

    public boolean addIceCandidate(IceCandidate candidate) { return false; }

    public DataChannel createDataChannel(String label, DataChannel.Init init) { return new DataChannel(label); }

    public SessionDescription getLocalDescription() { return null; }

    public SessionDescription getRemoteDescription() { return null; }

    public IceConnectionState iceConnectionState() { return iceState; }

    public void close() {
        if (iceState == IceConnectionState.CLOSED) return;
        iceState = IceConnectionState.CLOSED;
        observer.onConnectionChange(PeerConnectionState.CLOSED);
    }

    public void dispose() { iceState = IceConnectionState.CLOSED; }
}
