/*
 * Handles the result of creating a WebRTC offer. It rewrites the SDP through RtcClient's Opus
 * bitrate preference and sets the rewritten description locally. When a peer id is present, it
 * also sends the description as an "offer" event to that peer. On a creation failure it logs the
 * error and drops the peer from offerTimes.
 */
package com.torrato.ddz

import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class OfferObserver(
    val owner: RtcClient,
    val peerId: String,
    val peerConnection: PeerConnection
) : SdpObserver {
    /** The anchor connection's offer (kind 0): it is only set locally, never sent. */
    constructor(kind: Int, peerConnection: PeerConnection, owner: RtcClient) : this(owner, "", peerConnection)

    override fun onCreateSuccess(desc: SessionDescription?) {
        desc ?: return
        val type = desc.type
        val description = desc.description
        val bitrateDescription = RtcClient.Companion.preferOpusBitrate(owner, description)
        val localDescription = SessionDescription(type, bitrateDescription)
        peerConnection.setLocalDescription(owner.audioHelper, localDescription)
        // An empty peerId, which the secondary constructor always sets, keeps the offer local
        // only.
        if (peerId.isEmpty()) return
        owner.sendEvent("offer", peerId, linkedMapOf("sdp" to localDescription.description))
    }

    override fun onCreateFailure(err: String?) {
        owner.log("实时语音 | 给 $peerId 发 offer 失败：$err")
        owner.offerTimes.remove(peerId)
    }

    override fun onSetSuccess() { /* no-op */
    }

    override fun onSetFailure(err: String?) { /* no-op */
    }
}
