package org.webrtc

/**
 * The bodies of PeerConnection.Observer's default methods, as R8 desugared them (the observer is
 * passed first). They are empty in WebRTC.
 */
object u3f3_2 {
    /** onConnectionChange */
    @JvmStatic fun рη(observer: Any?, state: Any?) {}
    /** onIceCandidateError */
    @JvmStatic fun іx(observer: Any?, event: Any?) {}
    /** onRemoveTrack */
    @JvmStatic fun γ(observer: Any?, receiver: Any?) {}
    /** onSelectedCandidatePairChanged */
    @JvmStatic fun αμ(observer: Any?, event: Any?) {}
    /** onStandardizedIceConnectionChange */
    @JvmStatic fun βιп(observer: Any?, state: Any?) {}
    /** onTrack */
    @JvmStatic fun ε(observer: Any?, transceiver: Any?) {}
}
