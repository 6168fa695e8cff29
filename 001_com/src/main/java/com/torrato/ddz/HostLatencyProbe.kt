package com.torrato.ddz

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Checks that the server in use answers GET /api/health before the realtime link connects, and
 * moves on to the next configured server (AppSettings.findMatchingHost) while it does not.
 */
object HostLatencyProbe {
    @Volatile private var inFlight: CountDownLatch? = null
    /** Round trip of the last answered probe in ms; null when none answered. */
    @Volatile var lastRttMs: Long? = null
    @Volatile var lastProbeAt = 0L

    /** Starts a probe in the background unless one is running or one ran in the last minute. */
    @JvmStatic
    fun maybeStartProbe() {
        synchronized(this) {
            if (inFlight != null) return
            if (System.currentTimeMillis() - lastProbeAt < 60_000L) return
            val latch = CountDownLatch(1)
            inFlight = latch
            Thread({
                try {
                    probe()
                } finally {
                    lastProbeAt = System.currentTimeMillis()
                    synchronized(this) { inFlight = null }
                    latch.countDown()
                }
            }, "ddz-probe").apply { isDaemon = true; start() }
        }
    }

    /** Waits (at most 8 s) for a running probe, so the link connects to the host it picked. */
    @JvmStatic
    fun awaitProbe() {
        val latch = inFlight ?: return
        try { latch.await(8, TimeUnit.SECONDS) } catch (_: InterruptedException) {}
    }

    private fun probe() {
        val first = AppSettings.parseHostPort() ?: return
        var hp: HostPort = first
        // At most a handful of hosts; stop at the first that answers.
        for (i in 0 until 4) {
            val ms = rtt(hp.baseUrl())
            if (ms != null) {
                lastRttMs = ms
                GameLog.network("服务器 | ${hp.address()} 应答 ${ms}ms")
                return
            }
            GameLog.network("服务器 | ${hp.address()} 没有应答")
            val next = AppSettings.findMatchingHost(hp.host) ?: return
            hp = AppSettings.parseHostPort() ?: return
            if (hp.host == first.host && hp.port == first.port) return
            GameLog.network("服务器 | 换到 $next 试试")
        }
    }

    private fun rtt(base: String): Long? {
        var c: HttpURLConnection? = null
        return try {
            val t0 = System.nanoTime()
            c = (URL(base.trimEnd('/') + "/api/health").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3000; readTimeout = 3000; useCaches = false
                setRequestProperty("Connection", "close")
            }
            val code = c.responseCode
            val dt = (System.nanoTime() - t0) / 1_000_000
            if (code in 200..299) dt else null
        } catch (t: Throwable) {
            null
        } finally {
            runCatching { c?.disconnect() }
        }
    }
}
