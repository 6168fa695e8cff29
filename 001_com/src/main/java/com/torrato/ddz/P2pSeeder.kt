package com.torrato.ddz

import android.content.Context
import cache.FileCache
import p2p.Budget
import app.p2p.GateState
import app.p2p.TrackManifest as Manifest
import app.p2p.PeerSelector
import app.p2p.RoomApiClient
import com.torrato.ddz.ErrorReporter
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import org.webrtc.PeerConnectionFactory

/**
 * Process-wide P2P state, shared by the worker threads that initialize() starts.
 */
object P2pSeeder {
    // Bumped once by initialize(); 0 means the P2P workers were never started.
    @Volatile @JvmField var initCount: Int = 0
    @JvmField val taskQueue = LinkedBlockingQueue<Any>(24)
    @JvmField var appContext: Context? = null
    @JvmField var swarm: RoomApiClient? = null
    @JvmField var cacheRatio: FileCache? = null

    @Volatile @JvmField var currentRoomKey: String = ""
    @JvmField val activeRooms = ConcurrentHashMap<Any, Any>()

    @Volatile @JvmField var lastSyncKey: String = ""
    @JvmField var lastSyncMs: Long = 0L
    // Room key -> manifest fetched from the server.
    @JvmField val manifestCache = ConcurrentHashMap<String, Manifest>()
    // Key of the room whose missing segments are being filled ("" = none); the fill task clears it when it ends.
    @Volatile @JvmField var stunHost: String = ""
    @Volatile @JvmField var activePlayKey: String = ""
    @Volatile @JvmField var activeSession: PeerSelector? = null
    // The song to pull next, queued while another pull runs; P2pActionLambda takes it once its song is complete.
    @Volatile @JvmField var hostId: String = ""
    // The sessions' log: "P2P | ..." lines in the network log.
    @JvmField val p2pLogger: (String) -> Unit = { Logger.network("P2P | $it") }
    private var factory: PeerConnectionFactory? = null
    private var factoryTried = false

    // The WebRTC factory of the music links, made on first use; null when the engine can't start.
    val peerFactory: PeerConnectionFactory?
        @Synchronized get() {
            if (!factoryTried) {
                factoryTried = true
                val app = appContext ?: return null
                factory = runCatching {
                    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions())
                    PeerConnectionFactory.builder().createPeerConnectionFactory()
                }.onFailure { p2pLogger("WebRTC 起不来：${it.message}") }.getOrNull()
            }
            return factory
        }
    @JvmField val bandwidthBudget = Budget(80 * 1024, 0.0)

    @Volatile @JvmField var playState: GateState = GateState(0.0, "未开始")
    // <= 0: voice needs everything, < 1: voice is tight, otherwise segment downloads may run freely.
    @Volatile @JvmField var voiceGain: Double = 1.0
    @JvmField var sentRate: Double = 0.0
    @JvmField var receivedRate: Double = 0.0

    @Synchronized
    fun initialize(c: Context) {
        val app = c.applicationContext
        appContext = app
        // Later calls only refresh appContext. The client and the four workers are created once.
        if (initCount > 0) return
        // Keeps an existing cache, so a repeat start never replaces it.
        val cache = cacheRatio ?: FileCache(app)
        cacheRatio = cache
        swarm = RoomApiClient(RelaySetting.ADDRESS, RelaySetting.TOKEN, RelaySetting.USER_AGENT)
        initCount++
        val generation = initCount
        ErrorReporter.launchNamed("p2p-announce", P2pLoopLambda(generation, 4), 21)
        ErrorReporter.launchNamed("p2p-host", P2pLoopLambda(generation, 5), 21)
        ErrorReporter.launchNamed("p2p-gate", P2pLoopLambda(generation, 6), 21)
        ErrorReporter.launchNamed("p2p-seed", P2pLoopLambda(generation, 7), 21)
        EventLog.info("P2P | 房间内分发已启动（扇出 4，服务器只做信令）")
    }

    // Downloads the segments of a room that are missing locally from the server, unless peers in
    // the room already hold complete copies.
    @JvmStatic
    fun fillMissing(context: Context, key: String) {
        val client = swarm ?: return
        val baseUrl = runCatching { AppSettings.serverEndpoint()?.baseUrl() }.getOrNull()
        if (baseUrl.isNullOrEmpty()) return
        // A cached manifest skips the network. A failed fetch aborts the whole fill.
        var manifest = manifestCache[key]
        if (manifest == null) {
            manifest = runCatching { client.fetchManifest(key) }.getOrNull() ?: return
        }
        manifestCache[key] = manifest
        val status = runCatching { client.fetchPresence(key) }.getOrNull()
        if (status != null) {
            val complete = status.completeN
            // A null status (failed request) falls through to downloading. Only two or more
            // complete peers skip it.
            if (complete >= 2) {
                EventLog.detail("P2P | 《$key》房里已有 $complete 个完整源，不用自己补")
                return
            }
        }
        val missing = ArrayList<Int>()
        // Index -1 is the init segment. Listing it first makes it the first download.
        if (!SegmentStore.hasSegment(context, key, -1)) {
            missing.add(-1)
        }
        val count = manifest.segments.size
        for (i in 0 until count) {
            if (!SegmentStore.hasSegment(context, key, i)) {
                missing.add(i)
            }
        }
        if (missing.isEmpty()) return
        EventLog.info("P2P | 《$key》缺 ${missing.size} 片，房里还没人有完整版，从服务器补（给语音让路）")
        var fetched = 0
        for (index in missing) {
            // Wait while voice traffic needs the bandwidth; give up after two minutes.
            var waited = 0
            while (true) {
                // && binds tighter than ||. An empty currentRoomKey never stops the loop, but a
                // different non-empty key does.
                if (initCount == 0 || currentRoomKey.isNotEmpty() && currentRoomKey != key) return
                // Only sleeps count toward the limit. At 2000 ms it gives up after 61 sleeps (122
                // s), and at 250 ms after 481.
                val pause = when {
                    voiceGain <= 0.0 -> 2000L
                    voiceGain < 1.0 -> 250L
                    else -> 0L
                }
                if (pause <= 0L) break
                runCatching { Thread.sleep(pause) }
                waited += pause.toInt()
                if (waited > 120000) {
                    EventLog.detail("P2P | 《$key》语音一直紧，补片先停（已补 $fetched 片）")
                    return
                }
            }
            // Index 7 gives "00007.m4s" and -1 gives "init.mp4".
            val name = if (index < 0) "init.mp4" else String.format("%05d.m4s", index)
            // A failed or non-2xx fetch skips the segment. It stays missing for a later call.
            val bytes = runCatching { fetchBytes("$baseUrl/m/$key/320/$name") }.getOrNull() ?: continue
            val expected = if (index < 0) {
                manifest.initSize to manifest.initChecksum
            } else {
                val segment = manifest.segments.getOrNull(index) ?: continue
                segment.size to segment.checksum
            }
            // Bytes are stored only when both size and checksum match the manifest. Mismatches are
            // dropped without a log.
            if (bytes.size == expected.first && ErrorReporter.checksumOf(bytes) == expected.second) {
                if (SegmentStore.saveSegment(context, key, index, bytes)) {
                    fetched++
                }
                runCatching { Thread.sleep(20L) }
            }
        }
        // The marker is written only with the init segment present and at least as many stored
        // segments as the manifest lists. It holds the stored count, e.g. "42". A failed write is
        // swallowed, and reportHave still runs.
        if (SegmentStore.segmentCount(context, key) >= manifest.segments.size && SegmentStore.hasSegment(context, key, -1)) {
            runCatching {
                if (SegmentStore.isValidKey(key)) {
                    val stored = SegmentStore.segmentCount(context, key)
                    if (stored > 0) {
                        File(SegmentStore.roomDir(context, key), ".done").writeText(stored.toString())
                    }
                }
            }
            EventLog.info("P2P | 《$key》补齐了（这一趟补 $fetched 片，共 ${manifest.segments.size} 片），开始给别人分发")
            reportHave()
            return
        }
        EventLog.detail("P2P | 《$key》补片没齐（这一趟 $fetched 片），下次进房再补")
    }

    // Switches the room to fetch for; only 16-digit lowercase hex keys are accepted.
    @JvmStatic
    fun setFetchKey(key: String) {
        val app = appContext ?: return
        // Uppercase hex or any other length is ignored without a log.
        if (key.length != 16) return
        for (ch in key) {
            if (ch !in "0123456789abcdef") return
        }
        // Re-entering the same room with a live session does nothing. Otherwise the old session is
        // flagged done before the new fetch worker starts.
        if (key == currentRoomKey && activeSession != null) return
        currentRoomKey = key
        activeSession?.done = true
        activeSession = null
        // Always 0.
        val startIndex = 0.coerceAtLeast(0)
        ErrorReporter.launchNamed("p2p-fetch", P2pActionLambda(app, key, startIndex, 5), 21)
    }

    // The STUN server runs on the same host as the configured server, on port 3478.
    @JvmStatic
    fun getStunServers(): List<String> {
        val host = runCatching { AppSettings.serverEndpoint()?.host ?: "" }.getOrDefault("")
        // Empty list when no host is configured or the lookup throws.
        return if (host.isBlank()) emptyList() else listOf("stun:$host:3478")
    }

    // Tells the server which rooms are fully available on this device.
    @JvmStatic
    fun reportHave() {
        val app = appContext ?: return
        val client = swarm ?: return
        if (!AppSettings.isP2pEnabled()) return
        // A listing failure counts as having no rooms, so nothing is sent.
        val keys = runCatching { SegmentStore.listHaveKeys(app) }.getOrDefault(emptyList())
        if (keys.isEmpty()) return
        runCatching {
            // The same key list is passed as both arguments. A false result or an exception is not
            // retried here.
            if (!client.reportHave(keys, keys)) {
                EventLog.detail("P2P | 报「我有」没成（下一轮再试）")
            }
        }
    }

    // Returns the body of a 2xx GET response, or null on any other status or on failure.
    @JvmStatic
    @Throws(IOException::class)
    fun fetchBytes(url: String): ByteArray? {
        // Only URL parsing and openConnection can throw out of this method. Everything inside the
        // try returns null on failure.
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            // 8 s to connect, 20 s per read.
            conn.connectTimeout = 8_000
            conn.readTimeout = 20_000
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", "ddz-android/2.405")
            if (AppSettings.authToken().isNotEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + AppSettings.authToken())
            }
            val code = conn.responseCode
            // The whole body is read into memory.
            if (code in 200..299) return conn.inputStream.use { it.readBytes() }
            return null
        } catch (e: Exception) {
            return null
        } finally { runCatching { conn.disconnect() } }
    }

}

/** P2pActionLambda's name for this object. */
typealias P2pManager = P2pSeeder
