package com.torrato.ddz

import app.p2p.GateState
import org.webrtc.PeerConnection

/** The tracker address, token and user agent RoomApiClient reads for each request. */
class RelaySetting private constructor(private val kind: Int) : () -> String {
    override fun invoke(): String = when (kind) {
        0 -> runCatching { AppSettings.serverEndpoint()?.baseUrl() }.getOrNull() ?: ""
        1 -> AppSettings.authToken()
        else -> "ddz-android/2.405"
    }

    companion object {
        @JvmField val ADDRESS = RelaySetting(0)
        @JvmField val TOKEN = RelaySetting(1)
        @JvmField val USER_AGENT = RelaySetting(2)
    }
}

/**
 * The P2P worker threads P2pSeeder.initialize starts; each runs while P2pSeeder.initCount still equals [generation].
 * 4 announce: reports the complete songs ("我有"). 5 host: answers peers' offers and serves pieces. 6 gate: sets the
 * bandwidth allowance from the voice load. 7 seed: fills the current song from the server when the pull got nothing.
 * The periods are guessed; the code only names the threads.
 */
class P2pLoopLambda(private val generation: Int, private val kind: Int) : () -> Unit {

    private fun alive() = P2pSeeder.initCount == generation

    private fun nap(ms: Long) {
        try { Thread.sleep(ms) } catch (e: InterruptedException) { ErrorReporter2.Catching.report(e) }
    }

    override fun invoke() {
        when (kind) {
            4 -> while (alive()) {
                runCatching { P2pSeeder.reportHave() }
                nap(30_000L)
            }

            5 -> {
                val links = ArrayList<PeerConnection>()
                while (alive()) {
                    val app = P2pSeeder.appContext
                    val client = P2pSeeder.swarm
                    val factory = P2pSeeder.peerFactory
                    // Offers are polled only while this phone has a complete song to give.
                    if (app != null && client != null && factory != null && AppSettings.isP2pEnabled() &&
                        SegmentStore.listHaveKeys(app).isNotEmpty()) {
                        val offer = client.pollOffer()
                        if (offer != null) {
                            val (from, sdp) = offer
                            val pc = PeerLink.accept(factory, client, from, sdp, P2pSeeder.getStunServers(), P2pSeeder.p2pLogger) { link ->
                                // The peer's handshake sets the key; its requests pass the upload budget.
                                P2pChannel(from, link, { _, d -> d }, "", null, 36, P2pSeeder.bandwidthBudget::admit)
                                    .listen(P2pSeeder.p2pLogger)
                            }
                            if (pc != null) {
                                links.add(pc)
                                // Fan-out 4: the oldest downstream link goes when a fifth comes.
                                while (links.size > 4) runCatching { links.removeAt(0).close() }
                                Logger.network("P2P | 接了 $from 的连接（下游 ${links.size} 路）")
                            }
                            continue
                        }
                    }
                    nap(2_000L)
                }
                for (pc in links) runCatching { pc.close() }
            }

            6 -> while (alive()) {
                val gain = P2pSeeder.voiceGain
                // Allowances in bytes per second (guessed): voice first, then a tight and a free rate.
                val gate = when {
                    gain <= 0.0 -> GateState(8 * 1024.0, "语音要全部带宽")
                    gain < 1.0 -> GateState(48 * 1024.0, "语音偏紧")
                    else -> GateState(300_000.0, "空闲")
                }
                P2pSeeder.playState = gate
                P2pSeeder.bandwidthBudget.tick(gate.allowBps)
                P2pSeeder.activeSession?.timeoutMs = gate.allowBps
                nap(1_000L)
            }

            else -> while (alive()) {
                val app = P2pSeeder.appContext
                val key = P2pSeeder.currentRoomKey
                // The server fill runs when no pull is active, the song is not complete here, and the same song
                // was not tried in the last minute (lastSyncKey/lastSyncMs).
                if (app != null && key.isNotEmpty() && P2pSeeder.stunHost.isEmpty() && P2pSeeder.activeSession == null &&
                    !SegmentStore.isCacheReady(app, key) &&
                    (key != P2pSeeder.lastSyncKey || System.currentTimeMillis() - P2pSeeder.lastSyncMs > 60_000L)) {
                    P2pSeeder.lastSyncKey = key
                    P2pSeeder.lastSyncMs = System.currentTimeMillis()
                    P2pSeeder.stunHost = key
                    ErrorReporter.launchNamed("p2p-fill", SwitchLambda(16, app, key), 21)
                }
                nap(5_000L)
            }
        }
    }
}
