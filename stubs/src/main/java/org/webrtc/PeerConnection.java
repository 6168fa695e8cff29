// Stand-in for WebRTC for Android (org.webrtc, io.github.webrtc-sdk:android), which is not served here: only the
// members the app calls. No media is sent or received here.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A connection that carries no media: it does the signalling side. Offers and answers are made (an audio-only SDP
 * with Opus), descriptions are set, one host candidate is gathered after the local description, and once both the
 * local and the remote description are set the connection reports CONNECTED. Callbacks come on one signalling
 * thread, as WebRTC's do.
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

    /** WebRTC's signalling thread: every observer callback runs here, in order. */
    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });

    private final Observer observer;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private volatile SessionDescription local;
    private volatile SessionDescription remote;
    private volatile boolean gathered;

    PeerConnection(Observer observer) { this.observer = observer; }

    private static String sdp(String role) {
        return "v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=setup:" + role + "\r\n"
            + "a=sendrecv\r\na=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n";
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) { return new RtpSender(); }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            if (iceState == IceConnectionState.CLOSED) sdpObserver.onCreateFailure("connection closed");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("actpass")));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            SessionDescription r = remote;
            if (r == null || r.type != SessionDescription.Type.OFFER) sdpObserver.onCreateFailure("no remote offer to answer");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active")));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING.execute(() -> {
            if (iceState == IceConnectionState.CLOSED) { sdpObserver.onSetFailure("connection closed"); return; }
            local = sdp;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            if (!gathered) {
                gathered = true;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            maybeConnect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING.execute(() -> {
            if (iceState == IceConnectionState.CLOSED) { sdpObserver.onSetFailure("connection closed"); return; }
            remote = sdp;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            maybeConnect();
        });
    }

    /** Both sides described: the (media-less) link is up. */
    private void maybeConnect() {
        if (local == null || remote == null || iceState != IceConnectionState.NEW) return;
        iceState = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    public boolean addIceCandidate(IceCandidate candidate) { return remote != null && iceState != IceConnectionState.CLOSED; }

    public DataChannel createDataChannel(String label, DataChannel.Init init) { return new DataChannel(label); }

    public SessionDescription getLocalDescription() { return local; }

    public SessionDescription getRemoteDescription() { return remote; }

    public IceConnectionState iceConnectionState() { return iceState; }

    public void close() {
        if (iceState == IceConnectionState.CLOSED) return;
        iceState = IceConnectionState.CLOSED;
        SIGNALING.execute(() -> observer.onConnectionChange(PeerConnectionState.CLOSED));
    }

    public void dispose() { iceState = IceConnectionState.CLOSED; }
}
