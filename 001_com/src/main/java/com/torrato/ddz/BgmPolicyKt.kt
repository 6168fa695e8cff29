package com.torrato.ddz

import java.util.Locale

val bgmOps: List<String> = listOf("bgm_add", "bgm_del", "bgm_ctl")

val permissionLevels: List<String> = listOf("all", "admin", "none")

val defaultLevels: Map<String, String> = mapOf("bgm_add" to "all", "bgm_del" to "none", "bgm_ctl" to "admin")

/** Display labels for each BGM operation. */
val opLabels: Map<String, String> = mapOf("bgm_add" to "添加音乐", "bgm_del" to "删除音乐", "bgm_ctl" to "切换与控制")

val levelLabels: Map<String, String> = mapOf("all" to "所有人", "admin" to "房主和管理员", "none" to "都不行")

/** Maps a BGM command op to the operation whose permission it needs. */
fun bgmOpOf(op: String): String = when (op.lowercase(Locale.ROOT)) {
    "add", "upload", "online", "frommusic" -> "bgm_add"
    "del", "delete", "remove" -> "bgm_del"
    else -> "bgm_ctl"
}

/** Parses "op=level,op=level"; unknown ops or levels are skipped. */
fun parseLevels(wire: String): Map<String, String> {
    if (wire.isBlank()) return emptyMap()
    val map = linkedMapOf<String, String>()
    for (part in wire.split(',')) {
        // With limit 2, "a=b=c" splits into op "a" and level "b=c", which then fails the level
        // check.
        val kv = part.split('=', limit = 2)
        if (kv.size != 2) continue
        val op = kv[0].trim()
        // Only the level is lowercased, so "bgm_add=ALL" is kept but "BGM_ADD=all" is skipped.
        val level = kv[1].trim().lowercase(Locale.ROOT)
        // A repeated op overwrites: "bgm_add=all,bgm_add=none" gives bgm_add=none.
        if (op in bgmOps && level in permissionLevels) map[op] = level
    }
    return map
}

/** Splits a comma-separated list, trimming items and dropping blanks and duplicates. */
fun parseList(raw: String): ArrayList<String> {
    val list = ArrayList<String>()
    for (item in raw.split(',')) {
        val s = item.trim()
        // First occurrence wins: " a,b, a," gives [a, b].
        if (s.isEmpty() || s in list) continue
        list.add(s)
    }
    return list
}
