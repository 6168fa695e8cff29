package com.torrato.ddz

import app.p2p.RoomApiClient
import app.p2p.TrackManifest
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * One pull of a song's segments from room peers (P2pActionLambda kind >= 5): the manifest, which pieces are held
 * ([occupancy]), where to start ([startIndex], the playback position) and the cache [sink] the pieces go to.
 * Index -1 is the init piece ("seed"), 0.. the media segments.
 */
class P2pSession(
    val key: String,
    val manifest: TrackManifest,
    val client: RoomApiClient,
    val factory: PeerConnectionFactory,
    val iceServers: List<String>,
    val sink: CodecCacheFactory,
    val startIndex: Int,
    val log: (String) -> Unit,
) {
    // The bytes per second the pull may take (the gate's allowance, P2pSeeder.playState.allowBps); the gate loop
    // updates it while the pull runs.
    @Volatile var timeoutMs: Double = 300_000.0
    // Progress (done, total) after each stored piece.
    @Volatile var callback: ((Any?, Any?) -> Any?)? = null
    // Set when P2pSeeder.setFetchKey switches to another song; the pull loop then stops.
    @Volatile var stopped: Boolean = false
    var done: Boolean
        get() = stopped
        set(value) { stopped = value }
    val occupancy = Occupancy(manifest.segs.size)

    /** The next piece nobody holds or fetches: the init piece first, then from [startIndex] on, then the rest. */
    fun pickFree(inFlight: Map<Int, *>): Int? = synchronized(occupancy) {
        if (!occupancy.ready && !inFlight.containsKey(-1)) return -1
        val n = manifest.segs.size
        if (n == 0) return null
        val from = startIndex.coerceIn(0, n - 1)
        for (k in 0 until n) {
            val i = (from + k) % n
            if (!occupancy.has(i) && !inFlight.containsKey(i)) return i
        }
        null
    }

    /** A piece counts only with the manifest's size and hash (the same check as P2pSeeder.fillMissing). */
    fun verify(index: Int, bytes: ByteArray): Boolean {
        val (size, hash) = if (index < 0) manifest.initSize to manifest.initChecksum
        else manifest.segs.getOrNull(index)?.let { it.size to it.checksum } ?: return false
        return bytes.size == size && ErrorReporter.checksumOf(bytes) == hash
    }

    /** Which pieces are held: [ready] is the init piece, the rest one flag per media segment. */
    class Occupancy(val total: Int) {
        @JvmField var ready: Boolean = false
        private val held = BooleanArray(total)
        private var count = 0

        @Synchronized fun has(i: Int): Boolean = if (i < 0) ready else held.getOrElse(i) { false }

        @Synchronized fun markSeed() { ready = true }

        @Synchronized fun markPiece(i: Int) {
            if (i < 0 || i >= total || held[i]) return
            held[i] = true
            count++
        }

        @Synchronized fun doneCount(): Int = count

        @Synchronized fun isFull(): Boolean = ready && count >= total
    }
}

/** P2pActionLambda reads the claim's JSON numbers through this. */
object SwarmClient {
    @JvmStatic
    fun readInt(dflt: Int, key: String, m: Map<String, Any?>): Int = (m[key] as? Number)?.toInt() ?: dflt
}

/**
 * The piece exchange over a data channel, in CallbackLambda's P2P frames (its else kind reads them on both sides):
 * the first byte is the type, 3 + the song's 16-hex hash = handshake (sets the channel's key), 1 + the index as a
 * big-endian int = a request, 2 + the index + the bytes = the whole piece. These build the requesting side's two.
 */
object PieceWire {
    fun handshake(key: String): ByteArray = byteArrayOf(3) + key.toByteArray(Charsets.US_ASCII)

    fun request(index: Int): ByteArray = ByteBuffer.allocate(5).put(1.toByte()).putInt(index).array()
}

/**
 * One data channel to a room peer, on either side. The pulling side ([start]) sends the handshake for [key], asks
 * for pieces ([sendTarget]) and gets them on [queue] (and hands them to [onPiece] when set); the serving side
 * ([listen], P2pLoopLambda kind 5) answers the peer's requests from the segment store through the upload gate
 * [handler]. Each frame goes to CallbackLambda's P2P branch. A request left unanswered longer than the timeout
 * ([settings] "p2p_piece_timeout", default [timeoutSec] seconds) counts the channel as closed.
 */
class P2pChannel(
    val peer: Int,
    val link: PeerLink,
    val settings: (Any?, Any?) -> Any?,
    override var key: String,
    val onPiece: ((Int, ByteArray) -> Unit)?,
    val timeoutSec: Int,
    override val handler: ((Int) -> Boolean)? = null,
) : Navigation.P2pChannel {
    override val peerId: String get() = peer.toString()
    override val queue = object : LinkedBlockingQueue<Pair<Int, ByteArray>>() {
        override fun offer(e: Pair<Int, ByteArray>): Boolean =
            super.offer(e).also { if (it) onPiece?.invoke(e.first, e.second) }
    }
    @Volatile var started: Boolean = false
    @Volatile private var shut: Boolean = false
    @Volatile private var lastAsk = 0L
    @Volatile private var lastData = 0L
    private var timeoutMs = timeoutSec * 1000L
    private var log: (String) -> Unit = {}

    val closed: Boolean
        get() {
            if (!shut && link.dc.state() != DataChannel.State.OPEN && started) shut = true
            if (!shut && lastAsk > lastData && System.currentTimeMillis() - lastAsk > timeoutMs) {
                log("$key 上游 $peer 超过 ${timeoutMs / 1000} 秒没回片，断开")
                shut = true
            }
            return shut
        }

    /** The pulling side: listens, then sends the handshake for [key]. */
    fun start(log: (String) -> Unit) {
        // Guessed preference key; Callback3 9 reads it from the app's settings.
        timeoutMs = ((settings("p2p_piece_timeout", timeoutSec) as? Number)?.toInt() ?: timeoutSec) * 1000L
        listen(log)
        started = link.dc.state() == DataChannel.State.OPEN && sendFrame(PieceWire.handshake(key))
        if (!started) log("$key 上游 $peer 的数据通道没开")
    }

    /** Hands each frame the peer sends to CallbackLambda's P2P branch. */
    fun listen(log: (String) -> Unit) {
        this.log = log
        link.dc.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {
                val s = link.dc.state()
                if (s == DataChannel.State.CLOSING || s == DataChannel.State.CLOSED) shut = true
            }
            override fun onMessage(buffer: DataChannel.Buffer) { receive(buffer) }
        })
    }

    /** Asks for one piece; false when the channel refuses the message. */
    fun sendTarget(index: Int): Boolean {
        if (shut) return false
        val ok = sendFrame(PieceWire.request(index))
        if (ok && lastAsk <= lastData) lastAsk = System.currentTimeMillis()
        return ok
    }

    override fun send(frame: ByteArray) {
        sendFrame(frame)
    }

    private fun sendFrame(frame: ByteArray): Boolean =
        runCatching { link.dc.send(DataChannel.Buffer(ByteBuffer.wrap(frame), true)) }.getOrDefault(false)

    /** Piece [idx] of song [key] from the segment store (-1 the init piece), null when it is not here. */
    override fun source(key: String, idx: Int): ByteArray? {
        val app = P2pSeeder.appContext ?: return null
        return if (SegmentStore.hasSegment(app, key, idx)) SegmentStore.segmentFile(app, key, idx).readBytes() else null
    }

    private fun receive(buffer: DataChannel.Buffer) {
        if (!buffer.binary) return
        val frame = ByteArray(buffer.data.remaining())
        buffer.data.get(frame)
        lastData = System.currentTimeMillis()
        // The branch does not read its first argument.
        CallbackLambda(3, this, log)(peerId, frame)
    }

    fun close() {
        shut = true
        runCatching { link.dc.unregisterObserver() }
        link.close()
    }
}

/** A WebRTC link to a room peer for song pieces: the connection and its data channel. */
class PeerLink(val peer: Int, val pc: PeerConnection, val dc: DataChannel) {

    fun close() {
        runCatching { dc.close() }
        runCatching { pc.close() }
        runCatching { pc.dispose() }
    }

    /** Waits on one SDP step. */
    private class SdpWait : SdpObserver {
        val latch = CountDownLatch(1)
        @Volatile var sdp: SessionDescription? = null
        @Volatile var error: String? = null
        override fun onCreateSuccess(sdp: SessionDescription) { this.sdp = sdp; latch.countDown() }
        override fun onSetSuccess() { latch.countDown() }
        override fun onCreateFailure(error: String) { this.error = error; latch.countDown() }
        override fun onSetFailure(error: String) { this.error = error; latch.countDown() }
        fun await(seconds: Long): Boolean = latch.await(seconds, TimeUnit.SECONDS) && error == null
    }

    /** Tracks candidate gathering (the signalling has no candidate messages, so SDPs go out complete) and the
     *  channel the far side opens. */
    private class LinkObserver(val onChannel: ((DataChannel) -> Unit)?) : PeerConnection.Observer {
        val gathered = CountDownLatch(1)
        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
            if (newState == PeerConnection.IceGatheringState.COMPLETE) gathered.countDown()
        }
        override fun onIceCandidate(candidate: IceCandidate) {}
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(dataChannel: DataChannel) { onChannel?.invoke(dataChannel) }
        override fun onRenegotiationNeeded() {}
    }

    private class OpenWait(val dc: DataChannel) : DataChannel.Observer {
        val opened = CountDownLatch(1)
        override fun onBufferedAmountChange(previousAmount: Long) {}
        override fun onStateChange() { if (dc.state() == DataChannel.State.OPEN) opened.countDown() }
        override fun onMessage(buffer: DataChannel.Buffer) {}
    }

    companion object {
        private fun config(iceServers: List<String>) =
            PeerConnection.RTCConfiguration(iceServers.map { PeerConnection.IceServer.builder(it).createIceServer() })

        private fun localSdp(pc: PeerConnection, obs: LinkObserver, fallback: SessionDescription): String {
            // Up to 3 s for candidates (guessed budget); an unfinished gathering sends what there is.
            obs.gathered.await(3, TimeUnit.SECONDS)
            return (pc.localDescription ?: fallback).description
        }

        /**
         * The serving side: answers [from]'s [offerSdp] through the tracker and hands each data channel the peer
         * opens, as a link, to [serve]. Returns the connection, or null when the engine refuses.
         */
        fun accept(factory: PeerConnectionFactory, client: RoomApiClient, from: Int, offerSdp: String,
                   iceServers: List<String>, log: (String) -> Unit, serve: (PeerLink) -> Unit): PeerConnection? {
            var conn: PeerConnection? = null
            val obs = LinkObserver { dc -> conn?.let { serve(PeerLink(from, it, dc)) } }
            val pc = factory.createPeerConnection(config(iceServers), obs) ?: return null
            conn = pc
            val setRemote = SdpWait()
            pc.setRemoteDescription(setRemote, SessionDescription(SessionDescription.Type.OFFER, offerSdp))
            val answer = SdpWait()
            if (setRemote.await(5)) pc.createAnswer(answer, MediaConstraints())
            val sdp = if (answer.await(5)) answer.sdp else null
            if (sdp == null) {
                log("应答 $from 失败：${setRemote.error ?: answer.error ?: "超时"}")
                runCatching { pc.close() }
                runCatching { pc.dispose() }
                return null
            }
            val setLocal = SdpWait()
            pc.setLocalDescription(setLocal, sdp)
            if (!setLocal.await(5) || !client.sendSignal(from, "answer", localSdp(pc, obs, sdp))) {
                log("应答 $from 没送出去")
                runCatching { pc.close() }
                runCatching { pc.dispose() }
                return null
            }
            return pc
        }
    }

    /** The pulling side: offers a link to [peer] through the tracker's /api/rooms/p2p/sig and waits for it. */
    object Connector {
        fun connect(factory: PeerConnectionFactory, client: RoomApiClient, peer: Int, iceServers: List<String>,
                    log: (String) -> Unit): PeerLink? {
            val obs = LinkObserver(null)
            val pc = runCatching { factory.createPeerConnection(config(iceServers), obs) }.getOrNull()
            if (pc == null) {
                log("连 $peer：建不了连接")
                return null
            }
            val dc = pc.createDataChannel("seg", DataChannel.Init().apply { ordered = true })
            val open = OpenWait(dc)
            dc.registerObserver(open)
            try {
                val offer = SdpWait()
                pc.createOffer(offer, MediaConstraints())
                val sdp = if (offer.await(5)) offer.sdp else null
                if (sdp == null) {
                    log("连 $peer：生成邀请失败（${offer.error ?: "超时"}）")
                    return fail(pc, dc)
                }
                val setLocal = SdpWait()
                pc.setLocalDescription(setLocal, sdp)
                if (!setLocal.await(5)) {
                    log("连 $peer：本地描述失败（${setLocal.error ?: "超时"}）")
                    return fail(pc, dc)
                }
                if (!client.sendSignal(peer, "offer", localSdp(pc, obs, sdp))) {
                    log("连 $peer：信令没送出去")
                    return fail(pc, dc)
                }
                // The answer is polled for up to 10 s, every 500 ms (guessed timing).
                var answer = ""
                val until = System.currentTimeMillis() + 10_000L
                while (answer.isEmpty() && System.currentTimeMillis() < until) {
                    answer = client.fetchAnswerSdp(peer)
                    if (answer.isEmpty()) Thread.sleep(500)
                }
                if (answer.isEmpty()) {
                    log("连 $peer：对方没应答")
                    return fail(pc, dc)
                }
                val setRemote = SdpWait()
                pc.setRemoteDescription(setRemote, SessionDescription(SessionDescription.Type.ANSWER, answer))
                if (!setRemote.await(5)) {
                    log("连 $peer：对方描述不对（${setRemote.error ?: "超时"}）")
                    return fail(pc, dc)
                }
                if (dc.state() != DataChannel.State.OPEN && !open.opened.await(10, TimeUnit.SECONDS)) {
                    log("连 $peer：数据通道没打开")
                    return fail(pc, dc)
                }
                dc.unregisterObserver()
                return PeerLink(peer, pc, dc)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return fail(pc, dc)
            }
        }

        private fun fail(pc: PeerConnection, dc: DataChannel): PeerLink? {
            PeerLink(0, pc, dc).close()
            return null
        }
    }
}
