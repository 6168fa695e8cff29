/*
 * Builds a new WebRTC RTCConfiguration with no ICE servers, unified-plan SDP, max bundling and
 * one-time candidate gathering, and returns it typed as Any.
 */
package com.torrato.ddz

import org.webrtc.PeerConnection

object RtcConfigProvider : Function0<Any> {
    override fun invoke(): Any { val cfg = PeerConnection.RTCConfiguration(emptyList<PeerConnection.IceServer>())
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        // 所有 m-line 共用一条 ICE/DTLS 传输
        cfg.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        cfg.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        return cfg }
}
