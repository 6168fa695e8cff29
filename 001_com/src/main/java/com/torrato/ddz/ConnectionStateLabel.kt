package com.torrato.ddz

import kotlin.jvm.internal.Lambda
import org.webrtc.PeerConnection

/** Formats a peer entry as the first four characters of its id and its ICE state, or "?" if the state can't be read. */
class ConnectionStateLabel(arity: Int) : Lambda<String>(arity), (Map.Entry<String, PeerConnection>) -> String {
    override fun invoke(entry: Map.Entry<String, PeerConnection>): String {
        val (peerId, connection) = entry
        // Catching Throwable means a connection whose state can't be read yields "?" rather than
        // failing the whole label.
        val state = try { connection.iceConnectionState().name } catch (err: Throwable) { "?" }
        // take(4) also copes with ids shorter than four characters.
        return "${peerId.take(4)}:$state"
    }
}
