/*
 * Runs a UDP time-sync channel to one host, trying a list of ports in turn. Incoming datagrams go
 * through onPacket, which parses them with StreamUtils and acts by type: a handshake reply sets
 * the session id, a timestamp reply adds a sample to the shared ClockFilter, and a rejection is
 * logged and may clear running. ClockFilter's fields are shared with describe and reset, so every
 * update here takes filter.lock, and sends go through sendLock. disconnect drops the session and
 * sets stage back to 0 for a new handshake, switchPort moves to the next port, and stop closes the
 * socket and waits briefly for the worker thread.
 */
package timesync

import com.torrato.ddz.TimestampPair
import protocol.StreamUtils
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class TimeSyncClient(
    private val host: String,
    private val localUs: () -> Long,
    private val log: (String) -> Unit,
    altPorts: List<Int>
) {
    /**
     * 8443 is tried first, then altPorts; out-of-range ports are dropped and distinct keeps the
     * first copy, so a repeated 8443 in altPorts adds nothing.
     */
    private val ports: List<Int> = (listOf(8443) + altPorts).filter { it in 1..65535 }.distinct()

    @Volatile private var portIndex = 0
    private val filter = ClockFilter(localUs)
    @Volatile private var running = false
    private var worker: Thread? = null
    private var socket: DatagramSocket? = null
    private val sendLock = Any()

    @Volatile private var serverAddr: InetAddress? = null
    private var remote: InetSocketAddress? = null
    @Volatile var sessionId: Long = 0L; private set
    @Volatile private var synced = false
    /**
     * Set to 4 by a handshake reply and back to 0 by disconnect.
     */
    private var stage = 0
    private var pendingSessionId = 0L

    private var lastLocalTime = 0L
    private var lastPingTime = 0L
    private var lastAckTime = 0L
    private var idleCount = 0L
    private var sequence = 0
    private var missedReplies = 0
    private var everSynced = false
    private var loggedSampleTotal = 0L

    fun onPacket(length: Int, data: ByteArray) {
        val packet = StreamUtils.parsePacket(length, data) ?: return
        when (packet.type) {
            // handshake reply: echoed token and assigned session id
            2 -> {
                var reply: TimestampPair? = null
                // Reads four little-endian longs at body offsets 16, 24, 32 and 40; the first must
                // match pendingSessionId and the fourth becomes the session id.
                if (packet.type == 2 && packet.length >= 48) {
                    val buffer = ByteBuffer.wrap(packet.body, 0, packet.length).order(ByteOrder.LITTLE_ENDIAN).apply { position(16) }
                    val start = buffer.long
                    buffer.long
                    buffer.long
                    val end = buffer.long
                    reply = TimestampPair(0).apply {
                        startNanos = start
                        endNanos = end
                    }
                }
                reply ?: return
                if (reply.startNanos != pendingSessionId) return
                sessionId = reply.endNanos
                lastLocalTime = localUs()
                // A repeated reply while already synced only refreshes sessionId and
                // lastLocalTime; the counters are left alone.
                if (!synced) {
                    synced = true
                    idleCount = 0L
                    missedReplies = 0
                    stage = 4
                    lastPingTime = 0L
                    log("实时通道 | 已握手 sid=${java.lang.Long.toHexString(sessionId)}")
                    if (!everSynced) everSynced = true
                }
            }
            // time sample: client send, server receive, server send
            4 -> {
                var samples: LongArray? = null
                if (packet.type == 4 && packet.length >= 40) {
                    val buffer = ByteBuffer.wrap(packet.body, 0, packet.length).order(ByteOrder.LITTLE_ENDIAN).apply { position(16) }
                    samples = longArrayOf(buffer.long, buffer.long, buffer.long)
                }
                samples ?: return
                val now = localUs()
                lastLocalTime = now
                val sent = samples[0]
                val received = samples[1]
                val replied = samples[2]
                // round trip minus the server's processing time
                val rtt = now - sent - (replied - received)
                if (rtt in 0L..5_000_000L) {
                    // Example: sent=1000, received=5000, replied=5200, now=1600 gives rtt=400,
                    // offset=(3600+4000)/2=3800 and mid=1300.
                    val offset = (replied - now + (received - sent)) / 2
                    val mid = (sent + now) / 2
                    synchronized(filter.lock) {
                        filter.samples.addLast(SyncSample(rtt, offset, mid))
                        // The window keeps the newest 24 samples.
                        while (filter.samples.size > 24) {
                            filter.samples.removeFirst()
                        }
                        filter.sampleCount = filter.samples.size
                        filter.rtt = rtt
                        // lowest-RTT third of the window, at least 4 samples
                        val sorted = filter.samples.sortedBy { it.rtt }
                        // With 24 samples this keeps 8, with 9 it keeps 4, and with 2 it keeps
                        // both.
                        val best = sorted.subList(0, min(max(4, sorted.size / 3), sorted.size))
                        val offsets = LongArray(best.size) { best[it].offset }
                        offsets.sort()
                        // For an even count this takes the upper of the two middle offsets.
                        val median = offsets[offsets.size / 2]
                        // fitDrift also returns without change until the chosen samples span 30 s.
                        if (best.size >= 6) {
                            filter.fitDrift(best.sortedBy { it.mid })
                        }
                        // Carries the last offset forward by the fitted drift over the time since
                        // the last accepted midpoint.
                        val predicted = filter.offset + (filter.driftRate * (mid - filter.lastMid)).toLong()
                        val error = median - predicted
                        // A small error is blended in at 25%: with predicted=1000 and median=1400,
                        // the offset becomes 1100. A jump over 5000 µs, or the first sample,
                        // resets the offset to the median.
                        if (filter.synced && abs(error) <= 5000L) {
                            filter.offset = predicted + (error * 0.25).toLong()
                            filter.lastMid = mid
                        } else {
                            filter.offset = median
                            filter.lastMid = mid
                            filter.synced = true
                        }
                        filter.jitter = offsets.last() - offsets.first()
                        filter.errorBound = rtt / 2
                    }
                    // sampleCount is 1 only after a reset, so the log count restarts with each new
                    // session. The first sample and every 12th after it are logged.
                    loggedSampleTotal = if (filter.sampleCount == 1) 1L else loggedSampleTotal + 1
                    if (loggedSampleTotal == 1L || loggedSampleTotal % 12 == 0L) {
                        val report = filter.describe()
                        log("实时通道 | ${if (filter.sampleCount == 1) "第一次校时：$report" else report}")
                    }
                }
            }
            // rejection: code byte followed by a UTF-8 message
            5 -> {
                var code = -1
                var message = ""
                if (packet.type == 5 && packet.length >= 17) {
                    // The code is read as an unsigned byte, so it is never negative here; -1 stays
                    // only when the body is too short.
                    code = packet.body[16].toInt() and 255
                    val textLength = packet.length - 17
                    if (textLength > 0) message = String(packet.body, 17, textLength, Charsets.UTF_8)
                }
                if (code < 0) return
                val reason = "服务端拒绝：$message（code=$code）"
                log("实时通道 | $reason")
                // Only code 3 clears running; other codes are logged and the channel keeps going.
                if (code == 3) {
                    running = false
                }
            }
        }
    }

    fun sendHeartbeat(sock: DatagramSocket, now: Long) {
        lastPingTime = now
        val session = sessionId
        val seq = sequence
        // Wraps to zero after Int.MAX_VALUE so the sequence number stays non-negative.
        sequence = (sequence + 1) and 0x7FFFFFFF
        val bytes = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).apply {
            put('T'.code.toByte()); put('J'.code.toByte()); put(1.toByte()); put(3.toByte())
            // 24 bytes: four header bytes, the sequence int, the session id and the local send
            // time.
            putInt(seq); putLong(session); putLong(now)
        }.array()
        try {
            synchronized(sendLock) { sock.send(DatagramPacket(bytes, bytes.size, remote)) }
        } catch (e: Exception) {
            e.message
            // disconnect does nothing unless the channel is synced, so a failed send before the
            // handshake is ignored.
            disconnect("心跳发不出去")
        }
    }

    fun currentPort(): Int = ports[portIndex]

    fun switchPort(sock: DatagramSocket, silent: Boolean) {
        val address = serverAddr ?: return
        // With a single port, next equals portIndex and nothing changes.
        val next = (portIndex + 1) % ports.size
        if (next == portIndex) return
        val port = ports[next]
        try {
            sock.disconnect()
        } catch (e: Exception) {}
        try {
            sock.connect(address, port)
            remote = InetSocketAddress(address, port)
            // portIndex and the idle counters change only after connect succeeds; on failure the
            // old port index stays.
            portIndex = next
            idleCount = 0L
            lastAckTime = 0L
            if (!silent) log("实时通道 | 端口 $port 没回应，换下一个")
        } catch (e: Exception) {
            e.message
        }
    }

    fun disconnect(reason: String) {
        if (!synced) return
        synced = false
        sessionId = 0L
        // Clears the samples, offset and drift so the next session fits from scratch.
        filter.reset()
        stage = 0
        lastAckTime = 0L
        idleCount = 0L
        log("实时通道 | 断了（$reason），重新握手")
    }

    fun stop() {
        running = false
        val sock = socket
        // Closing the socket is meant to unblock a worker waiting in receive before the join.
        socket = null
        sock?.let { try { it.close() } catch (e: Exception) {} }
        val currentThread = worker
        // Skips joining when stop runs on the worker itself, and waits at most 600 ms otherwise.
        if (currentThread != null && currentThread.isAlive && currentThread !== Thread.currentThread()) {
            try { currentThread.join(600L) } catch (e: InterruptedException) {}
        }
        worker = null
        synced = false
        sessionId = 0L
    }
}
