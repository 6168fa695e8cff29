package com.torrato.ddz

import java.util.concurrent.BlockingQueue

/** The P2P song-piece link as CallbackLambda's frame handler (its else kind) sees it. */
object Navigation {
    /**
     * One data channel to a room peer. Frames: 3 = handshake with the song's 16-hex hash, 1 = a
     * request for piece idx, 2 = piece idx and its bytes (idx as a big-endian int after the type).
     * P2pChannel (P2pSession.kt) is the one implementation, on the pulling and the serving side.
     */
    interface P2pChannel {
        /** The room peer at the other end. */
        val peerId: String
        /** Hash of the song this channel serves; set by the peer's handshake ("" before it). */
        var key: String
        /** Reads piece idx of song key from the local cache (null when it is not there). */
        fun source(key: String, idx: Int): ByteArray?
        /** Upload gate: asked before sending n bytes; false holds the piece back. */
        val handler: ((Int) -> Boolean)?
        /** Sends one frame to the peer. */
        fun send(frame: ByteArray)
        /** Pieces received from the peer: (idx, bytes). */
        val queue: BlockingQueue<Pair<Int, ByteArray>>
    }
}
