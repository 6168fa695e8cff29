package com.torrato.ddz

// Kind 0 keeps a connection alive while its generation is current.
class HeartbeatTask(
        private val kind: Int,
        private val generation: Long,
        private val owner: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val conn = owner as ConnState
                // The generation is captured once; as soon as conn.generation moves on, the loop
                // ends and this task stops pinging.
                val gen = generation
                var err = false
                var nextPingAt = System.nanoTime()
                // Sends a PING every 20 s and drops the link when the server stays silent.
                while (conn.running && conn.generation == gen) {
                    val now2 = System.currentTimeMillis()
                    if (System.nanoTime() >= nextPingAt) {
                        // Stepping from the previous due time keeps pings on a fixed 20 s grid
                        // instead of drifting by the 500 ms sleep.
                        nextPingAt += 20000000000L
                        // After a stall, start a fresh interval instead of catching up.
                        if (nextPingAt < System.nanoTime()) nextPingAt = System.nanoTime() + 20000000000L
                        val body = CacheStore.toRecord("PING", "t" to now2.toString())
                        // offerFirst puts the ping ahead of any queued frames, so a backlog does
                        // not hold it back.
                        conn.sendQueue.offerFirst(WebSocketFrames.encodeFrame(CacheStore.compressLine(body)))
                    }
                    // Deadline armed after a network change: no reply since then means the link is gone.
                    if (conn.deadline > 0 && now2 >= conn.deadline) {
                        conn.deadline = 0L
                        // The deadline is cleared first so it fires once. Any receive after
                        // connectedAt counts as a reply.
                        if (conn.lastRecvAt <= conn.connectedAt) {
                            Logger.network("联机 | 网络变化后 4 秒没有回音，这条连接不用了，立刻重连")
                            err = true
                            break
                        }
                    }
                    // 60 s without a message spans three ping intervals.
                    if (now2 - conn.lastRecvAt > 60000) {
                        Logger.network("联机 | 太久没有服务器的消息，判定链路已断")
                        err = true
                        break
                    }
                try { Thread.sleep(500); } catch (t: Throwable) { ErrorReporter.report(t) };
                }
                // Reconnects only if no newer generation took over. A loop that ended because
                // running went false never reconnects.
                if (err && conn.generation == gen) conn.reconnect()
            }
            // (other kinds: a media3 analytics event 1010 merged in by R8; no app code posts them)
        }
    }
}
