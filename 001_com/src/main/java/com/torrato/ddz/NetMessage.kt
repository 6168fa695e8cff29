/*
 * Wraps a message type and its ordered string fields, with typed reads that fall back to defaults
 * instead of throwing.
 */
package com.torrato.ddz

class NetMessage(val type: String, val map: LinkedHashMap<String, String>) {
    /** From any map of fields; the order of [data] is kept. */
    constructor(type: String, data: Map<String, String>) : this(type, LinkedHashMap(data))

    /** The fields, read-only. */
    val fields: Map<String, String> get() = map

    fun getString(k: String, d: String): String {
        return map.get(k) ?: d
    }

    fun getList(k: String): List<String> {
        // A missing key reaches parseList as the empty string.
        return parseList(getString(k, ""))
    }

    fun getIntList(k: String): List<Int> {
        val s = getString(k, "")
        if (s.isBlank()) return emptyList()
        // A missing or blank value gives an empty list, and comma-separated entries for which
        // trimmedIntOrNull returns null are dropped.
        return s.split(',').mapNotNull { android.gov.nist.core.mu3bd_2.trimmedIntOrNull(it) }
    }

    fun isFlagSet(k: String): Boolean {
        // Only the exact value "1" counts as set, so "true" or " 1" do not.
        return map.get(k) == "1"
    }

    override fun toString(): String {
        return compressLine(this)
    }

    fun getIntOr(i: Int, k: String): Int {
        val raw = map.get(k) ?: return i
        // Surrounding spaces are ignored, so " 42 " gives 42, while a missing or non-numeric value
        // such as "4x" returns the default i.
        return raw.trim().toIntOrNull() ?: i
    }

    companion object {
        fun getStringOrEmpty(s: String, m: NetMessage): String {
            return m.getString(s, "")
        }
    }
}
