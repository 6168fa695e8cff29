/*
 * Holds the fixed list of grantable room features and their Chinese labels, and parses grant
 * strings into per-member feature sets. permissionHint shows the label, or the raw key for an
 * unknown feature. parseGrants keeps only features in validFeatures.
 */
package com.torrato.ddz

object Constants {

    /** 合法的可授权功能 */
    val validFeatures = listOf("start", "switch", "bgm", "pwd", "kick")

    /** 功能的中文名，用于提示文案 */
    val featureLabels = mapOf(
        "start" to "开始游戏",
        "switch" to "切换房间设置",
        "bgm" to "背景音乐控制",
        "pwd" to "设置房间密码",
        "kick" to "踢人"
    )

    /** 缺少 [feat] 权限时的提示文案 */
    fun permissionHint(feat: String): String =
        "要有「${featureLabels[feat] ?: feat}」的权限才能做这个，找房主给你开。"

    /**
     * 解析授权串。
     * @param raw 形如 "start=switch,pwd;bgm=kick"，分号分隔成员，逗号分隔功能。
     * @return 名字 -> 功能集合。格式不对的成员整段忽略，不认识的功能去掉。
     */
    fun parseGrants(raw: String): Map<String, Set<String>> {
        // A blank string gives an empty map.
        if (raw.isBlank()) return emptyMap()
        val out = LinkedHashMap<String, Set<String>>()
        for (part in raw.split(';')) {
            val p = part.trim()
            if (p.isEmpty()) continue
            val eq = p.indexOf('=')
            // An index of -1 means there is no '=', and 0 means the name is empty, as in "=start".
            // Either way the member is skipped.
            if (eq <= 0) continue
            val name = p.substring(0, eq).trim()
            if (name.isEmpty()) continue
            val feats = p.substring(eq + 1).run {
                if (isBlank()) emptySet()
                else split(',', ';').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
                    .filter { it in validFeatures }.toSet()
            }
            // A repeated name replaces its earlier entry. "a=" stores an empty set rather than
            // being skipped.
            out[name] = feats
        }
        return out
    }
}
