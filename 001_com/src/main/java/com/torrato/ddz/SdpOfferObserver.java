/*
 * Observer used when applying a remote peer's offer. Once the offer is set, it asks the same
 * PeerConnection for an audio-only answer and hands the result to a SdpAnswerObserver for the same
 * client and user. A failure to set is logged through the RtcClient with the remote user and the
 * error text.
 */
package com.torrato.ddz;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class SdpOfferObserver implements SdpObserver {
        public final PeerConnection peer;
        public final RtcClient voiceChat;
        public final String remoteUser;

        public SdpOfferObserver(RtcClient voiceChat, String remoteUser, PeerConnection peer) {
                this.peer = peer;
                this.voiceChat = voiceChat;
                this.remoteUser = remoteUser;
        }

        @Override // org.webrtc.SdpObserver
        public final void onCreateSuccess(SessionDescription sessionDescription) {
        }

        @Override // org.webrtc.SdpObserver
        public final void onCreateFailure(String str) {
        }

        @Override // org.webrtc.SdpObserver
        public final void onSetSuccess() {
                // The constraints request incoming audio but not incoming video.
                MediaConstraints mediaConstraints = new MediaConstraints();
                mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
                // An answer can only be created once a remote offer is in place, which is why this
                // call sits in onSetSuccess.
                this.peer.createAnswer(new SdpAnswerObserver(this.voiceChat, this.remoteUser, this.peer), mediaConstraints);
        }

        @Override // org.webrtc.SdpObserver
        public final void onSetFailure(String str) {
                // Log text means: realtime voice, receiving this user's offer failed, followed by
                // the error.
                this.voiceChat.log("实时语音 | 收 " + this.remoteUser + " 的 offer 失败：" + str);
        }
}
