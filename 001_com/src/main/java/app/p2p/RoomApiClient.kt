package app.p2p

import app.json.JsonWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP client for the room tracker's P2P API: have reports, presence, lease
 * renewal/release, SDP signaling and track manifests.
 */
class RoomApiClient(
    val baseUrl: () -> String,
    val token: () -> String,
    val ua: () -> String,
) {
    /**
     * Reports the held and complete tracks (at most 200 each) to the room
     * tracker. Returns false when the request fails or is rejected.
     */
    fun reportHave(has: List<String>, complete: List<String>): Boolean {
        // Each list is capped at its first 200 entries, and the port is always 40000.
        val m = request("POST", "/api/rooms/p2p/have", linkedMapOf(
            "port" to 40000, "has" to has.take(200), "complete" to complete.take(200),
        )) ?: return false
        // optInt accepts only JSON numbers, so an "ok" of true or "1" counts as rejected. A
        // numeric 1.9 truncates to 1 and is accepted.
        return m.optInt("ok") == 1
    }

    /** Fetches the SDP answer sent by peer [forPort]; "" if none is available. */
    fun fetchAnswerSdp(forPort: Int): String {
        // A non-positive port returns "" without any request.
        if (forPort <= 0) return ""
        val m = request("GET", "/api/rooms/p2p/sig?from=$forPort&kind=" +
                java.net.URLEncoder.encode("answer", "UTF-8"), null) ?: return ""
        return m["sdp"] as? String ?: ""
    }

    /** Releases a room lease. Best-effort: an empty id or a failed request is a no-op. */
    fun releaseLease(leaseId: String) {
        if (leaseId.isEmpty()) return
        val body = mapOf("leaseId" to leaseId)
        val m = request("POST", "/api/rooms/p2p/release", body) ?: return
        m.optInt("ok")
    }

    /**
     * Renews a room lease. Best-effort: an empty id or a failed request is a
     * no-op; the lease returned by the tracker is parsed but not kept.
     */
    fun renewLease(leaseId: String) {
        if (leaseId.isEmpty()) return
        val body = mapOf("leaseId" to leaseId)
        val m = request("POST", "/api/rooms/p2p/renew", body) ?: return
        if (m.optInt("ok") != 1) return
        @Suppress("UNCHECKED_CAST")
        val lease = m["lease"] as? Map<String, Any?> ?: return
        val ip = lease["ip"] as? String ?: return
        val port = lease.optInt("port")
        if (ip.isEmpty() || port <= 0) return
        val adoptedLeaseId = lease["leaseId"] as? String ?: leaseId
        lease.optInt("from_uid"); lease.optInt("ttl", 30); lease.optInt("renew_every", 15)
        lease.optInt("complete")
    }

    /**
     * Lists the room's current holders of track [h]. Returns null when the
     * request fails.
     */
    fun fetchPresence(h: String): app.p2p.PresenceResult? {
        val m = request("GET", "/api/rooms/p2p/presence?h=" +
                java.net.URLEncoder.encode(h, "UTF-8"), null) ?: return null
        val rawHolders = m["holders"] as? List<*> ?: emptyList<Any?>()
        val holders = rawHolders.mapNotNull { item ->
            @Suppress("UNCHECKED_CAST")
            val row = item as? Map<String, Any?> ?: return@mapNotNull null
            // Rows that are not objects or lack a positive uid are dropped. A missing ip becomes
            // "".
            val uid = row.optInt("uid"); if (uid <= 0) return@mapNotNull null
            app.p2p.Holder(row["ip"] as? String ?: "", uid, row.optInt("port"),
                row.optInt("free"), row.optInt("complete") == 1)
        }
        // Defaults apply when the tracker omits a field.
        val completeN = m.optInt("complete_n")
        val roomN = m.optInt("room_n")
        // fanout defaults to 4, while the counts default to 0.
        val fanout = m.optInt("fanout", 4)
        return app.p2p.PresenceResult(holders, completeN, roomN, fanout)
    }

    fun request(method: String, path: String, payload: Map<String, Any?>?): Map<String, Any?>? {
        val base = baseUrl().trim().trimEnd('/').ifEmpty { return null }
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$base$path").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 3000
                readTimeout = 5000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", ua())
                // An empty token sends no Authorization header at all.
                token().takeIf { it.isNotEmpty() }?.let { setRequestProperty("Authorization", "Bearer $it") }
                if (payload != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    val body = buildString { JsonWriter.writeJson(this, payload) }
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            val ok = conn.responseCode in 200..299
            // The body is read on both success and error paths. A null stream becomes "", and
            // non-2xx still returns null after the read.
            val raw = (if (ok) conn.inputStream else conn.errorStream)?.let { input ->
                input.bufferedReader().use { it.readText() }
            }.orEmpty()
            if (!ok) return null
            val parser = android.gov.nist.core.u3c2(raw, 2)
            val value = parser.ε()
            parser.γ()
            // Some responses wrap the payload in a "data" object. It is unwrapped when present,
            // otherwise the top-level object is returned, so callers read fields the same way in
            // both cases.
            val parsed = value as? Map<String, Any?> ?: return null
            (parsed["data"] as? Map<String, Any?>) ?: parsed
        } catch (_: Exception) {
            // Any failure, including timeouts (3 s connect, 5 s read), a bad URL or unparseable
            // JSON, becomes null, which callers treat as a failed request.
            null
        } finally {
            // runCatching keeps a failing disconnect from replacing the result or escaping the
            // finally block.
            runCatching { conn?.disconnect() }
        }
    }

    /** Polls the tracker for an offer signal addressed to us. Returns
     *  (sender, sdp) or null when there is none. */
    fun pollOffer(): Pair<Int, String>? {
        val path = "/api/rooms/p2p/sig?kind=" + java.net.URLEncoder.encode("offer", "UTF-8")
        val m = request("GET", path, null) ?: return null
        val sdp = m["sdp"] as? String ?: return null
        val from = m.optInt("from"); if (sdp.isEmpty() || from <= 0) return null
        return from to sdp
    }

    /** Fetches the segment manifest of track [h]. Returns null when the request
     *  fails or the manifest is malformed or has no segments. */
    fun fetchManifest(h: String): TrackManifest? {
        val path = "/api/music/manifest?k=" + java.net.URLEncoder.encode(h, "UTF-8")
        val o = request("GET", path, null) ?: return null
        val segs = o["segs"] as? Map<String, Any?> ?: return null
        val init = segs["init"] as? Map<String, Any?> ?: return null
        val list = segs["list"] as? List<*> ?: return null
        val initH = init["h"] as? String ?: return null
        val initN = (init["n"] as? Number)?.toInt() ?: 0
        if (initH.length != 16 || initN <= 0) return null // hashes must be 16 characters
        // A `return null` inside this inline lambda returns from fetchManifest, so one malformed
        // segment rejects the whole manifest rather than being skipped.
        val meta = list.mapIndexed { i, item ->
            @Suppress("UNCHECKED_CAST")
            val row = item as? Map<String, Any?> ?: return null
            val segH = row["h"] as? String ?: return null
            val n = (row["n"] as? Number)?.toInt() ?: 0
            if (segH.length != 16 || n <= 0) return null
            SegMeta(i, n, segH)
        }
        if (meta.isEmpty()) return null
        // The bitrate defaults to "320" when "br" is absent or not a string.
        return TrackManifest(h, segs["br"] as? String ?: "320", initN, initH, meta)
    }

    /** Posts an SDP signal of [kind] to peer [toPeer]. Returns true when the
     *  tracker accepts it. */
    fun sendSignal(toPeer: Int, kind: String, sdp: String): Boolean {
        // A non-positive peer or empty SDP fails without any request.
        if (toPeer <= 0 || sdp.isEmpty()) return false
        val m = request("POST", "/api/rooms/p2p/sig", linkedMapOf(
            "to" to toPeer, "kind" to kind, "sdp" to sdp,
        )) ?: return false
        return m.optInt("ok") == 1
    }

    // ── Parsing helpers ─────────────────────────────────────────────────────────

    fun Map<String, Any?>.optInt(k: String, dflt: Int = 0): Int =
        (this[k] as? Number)?.toInt() ?: dflt
}
