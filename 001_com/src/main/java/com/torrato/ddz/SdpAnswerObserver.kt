/*
 * Finishes a created SDP answer for one peer: rewrites it with preferOpusBitrate, sets it as the
 * local description, then sends it as an "answer" event; creation failures are only logged.
 */
package com.torrato.ddz

import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class SdpAnswerObserver(private val client: RtcClient, private val peerId: String, private val connection: PeerConnection) : SdpObserver {
     override fun onCreateSuccess(desc: SessionDescription?) {
        // A null description ends the callback without sending anything.
        desc ?: return
        val mungedSdp = RtcClient.preferOpusBitrate(client, desc.description)
        val fixed = SessionDescription(desc.type, mungedSdp)
        connection.setLocalDescription(client.audioHelper, fixed)
        client.sendEvent("answer", peerId, linkedMapOf("sdp" to fixed.description))
    }

     override fun onCreateFailure(error: String?) {
        client.log("实时语音 | 回 $peerId 的 answer 失败：$error")
    }

     override fun onSetSuccess() {}

     override fun onSetFailure(error: String?) {}
}
