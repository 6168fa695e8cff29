package com.torrato.ddz

import android.gov.nist.core.u3c2

// The realtime link's text line: one JSON object per WebSocket text frame, "type" first, then the
// message's fields, every value a string. The same shape is read back from the server.

/** The line text of [m]. */
fun compressLine(m: NetMessage): String {
    val out = LinkedHashMap<String, Any?>()
    out["type"] = m.type
    for ((k, v) in m.map) if (k != "type") out[k] = v
    return AccessibilityHelper.toJson(out)
}

/** Reads one line from the server; null when it is not an object with a non-blank "type". */
fun parseLine(text: String): NetMessage? {
    val root = try {
        val p = u3c2(text, 1)
        val v = p.ε()
        p.γ()
        AccessibilityHelper.toConfigMap(v)
    } catch (e: LoaderException) {
        return null
    }
    val type = root.getString("type", "")
    if (type.isBlank()) return null
    val fields = LinkedHashMap<String, String>()
    for (k in root.map.keys) {
        if (k == "type") continue
        // Lists arrive comma-joined, the way NetMessage.getList reads them.
        val v = root.map[k]
        fields[k] = if (v is List<*>) v.joinToString(",") { it?.toString() ?: "" } else root.getString(k, "")
    }
    return NetMessage(type, fields)
}

/** A message built from pairs, as the heartbeat builds its PING. */
fun CacheStore.toRecord(type: String, vararg fields: Pair<String, String>): NetMessage =
    NetMessage(type, linkedMapOf(*fields))

/** The line text of [m] (same as [compressLine]). */
fun CacheStore.compressLine(m: NetMessage): String = com.torrato.ddz.compressLine(m)
