/*
 * Reacts to WebRTC events for one remote peer, pid, on behalf of an RtcClient. State changes
 * update the client's active set and report its size to micCallback. On failure or close it clears
 * every per-peer entry, re-sums two totals and posts an RtcTask with the removed connection. It
 * then checks the listener table and posts a type 18 MultiTaskRunnable only for a pinned row whose
 * mic or active flag allows it; other cases log why there is no redial. Local ICE candidates go
 * out as a "cand" event.
 */
package com.torrato.ddz

import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

class PeerObserver(
    val owner: RtcClient,
    val pid: String
) : PeerConnection.Observer {
    val peerId: String get() = pid

    override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
        when (state) {
            PeerConnection.PeerConnectionState.CONNECTED -> {
                // add returns false for a pid already active, so a repeated CONNECTED does not
                // notify twice.
                if (owner.activeIds.add(pid)) {
                    owner.log(android.gov.nist.core.mu3bd_2.pϳχ("实时语音 | 和 ", pid, " 通了（现在 ", owner.activeIds.size + 1, " 人）"))
                    owner.micCallback?.invoke(owner.activeIds.size)
                }
            }
            PeerConnection.PeerConnectionState.DISCONNECTED -> {
                StringUtils.sendMessage("实时语音 | 和 ", pid, " 的连接不稳（等它自己恢复）", owner)
            }
            PeerConnection.PeerConnectionState.FAILED, PeerConnection.PeerConnectionState.CLOSED -> {
                StringUtils.sendMessage("实时语音 | 和 ", pid, " 断了", owner)
                // Notifies here only when the pid was active but no connection is tracked for it;
                // otherwise the block below notifies after removal.
                if (owner.activeIds.remove(pid) && !owner.connections.containsKey(pid)) {
                    owner.micCallback?.invoke(owner.activeIds.size)
                }
                // Whichever call removes the connection does the cleanup, so a second FAILED or
                // CLOSED finds null and skips it.
                val pcClosed = owner.connections.remove(pid)
                if (pcClosed != null) {
                    owner.activeIds.remove(pid)
                    owner.offerTimes.remove(pid)
                    owner.lastSeenMs.remove(pid)
                    owner.peerLevels.remove(pid)
                    owner.byName.remove(pid)
                    // Both totals are re-summed from the surviving entries; for example, remaining
                    // levels 0.2 and 0.3 give frameTime 0.5.
                    owner.connectionTotal = owner.lastSeenMs.values.sum()
                    owner.frameTime = owner.peerLevels.values.sum()
                    val handler = owner.mainHandler
                    handler.post(RtcTask(owner, pid, pcClosed, 6))
                    owner.micCallback?.invoke(owner.activeIds.size)
                }
                // The listener check runs only while a room is set, the client is not closed and
                // the state is expectedMode.
                if (owner.currentRid.length != 0 && !owner.closed) {
                    if (owner.connectionState == owner.expectedMode) {
                        val rows = owner.listeners
                        for (row in rows) {
                            if (row.pid == pid) {
                                if (owner.listeners.isEmpty()) {
                                    StringUtils.sendMessage("实时语音 | 和 ", pid, " 断了，他在表里但已离线（座位保留中）→ 不重拨", owner)
                                    return
                                }
                                val remaining = owner.listeners
                                // Only a pinned row for this pid goes on; an unpinned one is
                                // treated as offline with the seat held.
                                if (remaining.none { it.pid == pid && it.pinned }) {
                                    StringUtils.sendMessage("实时语音 | 和 ", pid, " 断了，他在表里但已离线（座位保留中）→ 不重拨", owner)
                                    return
                                }
                                // With the mic off, the peer also needs an active row to go on.
                                if (!owner.micEnabled && owner.listeners.none { it.pid == pid && it.active }) {
                                    return
                                }
                                owner.mainHandler.post(MultiTaskRunnable(18, owner, this))
                                owner.offerTimes.remove(pid)
                                return
                            }
                        }
                        StringUtils.sendMessage("实时语音 | 和 ", pid, " 断了，但他已不在成员表里 → 不重拨", owner)
                    }
                }
                return
            }
            else -> {}
        }
        // Reached only for states other than FAILED and CLOSED, which return above, including
        // CONNECTED.
        owner.offerTimes.remove(pid)
    }

    override fun onIceCandidate(candidate: IceCandidate?) {
        val items = candidate ?: return
        // The keys c, mi and ml carry sdp, sdpMid and the line index as text, kept in that order.
        val payload = linkedMapOf(
            "c" to items.sdp,
            "mi" to items.sdpMid,
            "ml" to items.sdpMLineIndex.toString()
        )
        owner.sendEvent("cand", pid, payload)
    }

    override fun onIceCandidateError(event: IceCandidateErrorEvent?) {
        org.webrtc.u3f3_2.іx(this, event)
    }

    override fun onRemoveTrack(receiver: RtpReceiver?) {
        org.webrtc.u3f3_2.γ(this, receiver)
    }

    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) {
        org.webrtc.u3f3_2.αμ(this, event)
    }

    override fun onStandardizedIceConnectionChange(p0: PeerConnection.IceConnectionState?) {
        org.webrtc.u3f3_2.βιп(this, p0)
    }

    override fun onAddStream(p0: MediaStream?) {}
    override fun onAddTrack(r: RtpReceiver?, p1: Array<out MediaStream?>?) {}
    override fun onDataChannel(channel: DataChannel?) {}
    override fun onIceCandidatesRemoved(p0: Array<out IceCandidate?>?) {}
    override fun onIceConnectionChange(p0: PeerConnection.IceConnectionState?) {}
    override fun onIceConnectionReceivingChange(p0: Boolean) {}
    override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState?) {}
    override fun onRemoveStream(item: MediaStream?) {}
    override fun onRenegotiationNeeded() {}
    override fun onSignalingChange(p0: PeerConnection.SignalingState?) {}
    override fun onTrack(transceiver: RtpTransceiver?) {}
}
