/*
 * Runs one of two endless loops on its thread, both working on shared ConnState fields. The
 * connect loop waits for the latency probe, then calls connect and startIo, and closes the socket
 * whenever they return or throw. It reports each phase through onState and waits with a doubling
 * backoff before retrying, ending only once owner.running is false. The send loop writes queued
 * packets to owner.output under writeLock until interrupted.
 */
package com.torrato.ddz

import java.io.IOException
import java.util.concurrent.TimeUnit

/** 联机的后台线程：mode 0 负责连接与断线重连，其他值负责发送队列。 */
internal class NetworkWorker(
    private val owner: ConnState,
    private val mode: Int,
) : Runnable {
    override fun run() {
      when (mode) {
        0 -> {
            HostLatencyProbe.awaitProbe()
            // Backoff goes 1, 2, 4, 8, then stays at 15 seconds; it returns to 1 after any working
            // connection or server switch.
            var backoffMs = 1_000L
            var firstAttempt = true
            // 连续连不上的次数；换服务器后从零数起。
            var connectFails = 0
            while (true) {
                if (!owner.running) {
                    owner.onState(NetState.OFF, "")
                    return
                }
                owner.onState(
                    NetState.CONNECTING,
                    if (firstAttempt) "正在连接服务器" else "正在重新连接服务器",
                )
                var connected = false
                var failure: Throwable? = null
                try {
                    owner.connect()
                    // Reset as soon as connect succeeds, so a throw from startIo is not counted as
                    // a connect failure.
                    connectFails = 0
                    connected = true
                    owner.startIo()
                } catch (t: Throwable) {
                    failure = t
                }
                // 连 Error 也一起抓住，这条线程不抓就是整个进程闪退。
                var msg = "和服务器断开了"
                var reroute = false
                if (failure == null) {
                    // 跟服务器连通了又断开：退避重计。
                    owner.connecting = false
                    owner.closeSocket()
                    backoffMs = 1_000L
                    connectFails = 0
                } else {
                    try {
                        msg = AccessibilityHelper.describe(failure)
                        // On the second straight connect failure another host is tried if
                        // findMatchingHost returns one; otherwise normal backoff follows and each
                        // later failure tries the lookup again.
                        if (!connected) connectFails++
                        if (!connected && connectFails >= 2) {
                            val cur = AppSettings.parseHostPort()?.host ?: ""
                            val another = AppSettings.findMatchingHost(cur)
                            if (another != null) {
                                GameLog.network("服务器 | 连着两次连不上 $cur，换到 $another（$msg）")
                                owner.onState(NetState.CONNECTING, "这台服务器连不上，换另一台试试")
                                reroute = true
                            }
                        }
                    } finally {
                        // In finally so the flag and socket are cleared even if describing the
                        // failure or looking up a host throws.
                        owner.connecting = false
                        owner.closeSocket()
                    }
                    if (reroute) {
                        // 换了服务器：次数从零数起，马上重试。
                        backoffMs = 1_000L
                        firstAttempt = false
                        connectFails = 0
                        // Skips the LOST report and the backoff wait.
                        continue
                    }
                }
                if (!owner.running) {
                    owner.onState(NetState.OFF, "")
                    return
                }
                GameLog.network("联机 | 断线：$msg（自动重连，不打扰用户）")
                owner.onState(NetState.LOST, "")
                var waitedMs = 0L
                val totalMs = backoffMs
                // Waiting in 120 ms steps lets a stop or network recovery cut in quickly; a 1000
                // ms backoff runs 9 steps, about 1080 ms.
                while (owner.running && waitedMs < totalMs) {
                    // 网络回来了就不等完这一格了，马上重连。
                    if (owner.networkRecovered) {
                        owner.networkRecovered = false
                        GameLog.network("联机 | 网络回来打断了退避（已经等了 ${waitedMs / 1000} 秒）")
                        break
                    }
                    try {
                        Thread.sleep(120)
                    } catch (t: Throwable) {
                        ErrorReporter.report(t)
                    }
                    waitedMs += 120
                }
                backoffMs = (backoffMs * 2).coerceAtMost(15_000L)
                firstAttempt = false
            }
        }
              else -> {
                while (true) {
                    val pkt: ByteArray?
                    try {
                        // Timed poll so the loop wakes regularly; an interrupt during it ends the
                        // loop.
                        pkt = owner.sendQueue.poll(400, TimeUnit.MILLISECONDS) ?: continue
                    } catch (ie: InterruptedException) {
                        break
                    }
                    // With no output stream the polled packet is dropped.
                    val out = owner.output ?: continue
                    try {
                        synchronized(owner.writeLock) {
                            out.write(pkt)
                            out.flush()
                        }
                    } catch (e: IOException) {
                        GameLog.network("联机 | 发送失败：${e.message}")
                        // After a failed write the packet is lost and the loop keeps polling.
                        owner.closeSocket()
                    }
                }
            }
    }
    }
}
