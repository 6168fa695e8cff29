/*
 * Reads a string-keyed map of loosely typed values as booleans, numbers, strings, lists or nested
 * ConfigMaps, and falls back to the caller's default when a key is missing or its value has a type
 * a getter does not handle. Numbers are matched as Double. getInt takes the default before the
 * key, unlike the other getters, and the aliases at the end only forward to the getters above.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

class ConfigMap(val map: Map<String, Any?>) {
    companion object { val EMPTY = ConfigMap(emptyMap()) }
    /**
     * A Double counts as true when it is nonzero, and a String only when it is "1" or starts with
     * "true", so "True" or "yes" give false rather than the default.
     */
    fun getBoolean(k: String, d: Boolean): Boolean = when (val v = map[k]) {
        is Boolean -> v
        is Double -> v != 0.0
        is String -> v == "1" || v.startsWith("true")
        null -> d
        else -> d
    }
    /**
     * A Double is truncated toward zero, so 2.9 gives 2. A String the helper cannot parse gives
     * the default, and a Boolean maps to 1 or 0.
     */
    fun getInt(d: Int, k: String): Int = when (val v = map[k]) {
        is Double -> v.toInt()
        is String -> mu3bd_2.trimmedIntOrNull(v) ?: d
        is Boolean -> if (v) 1 else 0
        null -> d
        else -> d
    }
    fun getString(k: String, d: String): String = when (val v = map[k]) {
        null -> d
        is String -> v
        // Whole numbers are written without a trailing `.0`.
        is Double -> if (v.isFinite() && v == kotlin.math.floor(v)) v.toLong().toString() else v.toString()
        else -> v.toString()
    }
    fun getMapList(k: String): List<ConfigMap> {
        // Elements that are not maps are dropped, so a list holding one string and one map yields
        // a single ConfigMap.
        val v = map[k] as? List<*> ?: return emptyList()
        return v.filterIsInstance<Map<String, Any?>>().map { AccessibilityHelper.toConfigMap(it) }
    }
    fun getStringList(s: String): List<String> {
        val v = map[s] ?: return emptyList()
        // A single string is split on commas, so "a, b,,c" ends up as a, b, c after the trim and
        // the empty filter below; any other single value becomes a one-element list.
        val raw: List<String> = when (v) {
            is List<*> -> v.mapNotNull { it?.toString() }
            is Array<*> -> v.mapNotNull { it?.toString() }
            is String -> v.split(',')
            else -> listOf(v.toString())
        }
        return raw.map { it.trim() }.filter { it.isNotEmpty() }
    }
    fun getStringArray(k: String): List<String> {
        val v = map[k] as? List<*> ?: return emptyList()
        // Unlike getStringList, null elements become empty strings and are kept, so positions
        // match the source list.
        return v.map { it?.toString() ?: "" }
    }
    fun getFloat(key: String, d: Float): Float = when (val v = map[key]) {
        is Double -> v.toFloat()
        is Int -> v.toFloat()
        is String -> v.trim().toFloatOrNull() ?: d
        else -> d
    }
    fun getMap(key: String): ConfigMap = AccessibilityHelper.toConfigMap(map[key])
    fun getLong(key: String, d: Long): Long = when (val v = map[key]) {
        is Double -> v.toLong()
        is String -> v.trim().toLongOrNull() ?: d
        else -> d
    }
    fun has(key: String): Boolean = map.containsKey(key) && map[key] != null
    override fun toString(): String = AccessibilityHelper.describe(map)

    // ---- Names the callers use for the getters above ----
    /** The raw values (intList in AudioUtils.kt reads lists from it). */
    val values: Map<String, Any?> get() = map
    fun optString(k: String, d: String): String = getString(k, d)
    fun optInt(d: Int, k: String): Int = getInt(d, k)
    fun optBoolean(k: String, d: Boolean): Boolean = getBoolean(k, d)
    fun optFloat(k: String, d: Float): Float = getFloat(k, d)
    fun optLong(k: String, d: Long): Long = getLong(k, d)
    fun optObject(k: String): ConfigMap = getMap(k)
    fun getBool(k: String, d: Boolean): Boolean = getBoolean(k, d)
    fun getObj(k: String): ConfigMap = getMap(k)
    fun getArray(k: String): List<ConfigMap> = getMapList(k)
    fun getObjectList(k: String): List<ConfigMap> = getMapList(k)
}
