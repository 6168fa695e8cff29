/*
 * Keeps a map of audio category switches that updateFlags rebuilds from a loosely typed raw map
 * and swaps in whole. isEnabled reads it, treating any absent key as on. describeFlags runs each
 * entry of AudioCategories.CATEGORIES through isEnabled.
 */
package com.torrato.ddz

/** 服务器下发的音频分类开关：本地缓存与读取判定。 */
object FeatureFlags {
    /**
     * Volatile so readers on other threads see the newest map; a map is never changed after
     * assignment, only replaced.
     */
    @Volatile
    private var flags: Map<String, Boolean> = emptyMap()

    /** 收 key -> 开关值 的原始映射；布尔、Double/Int/Long 和常见字符串写法都认，其余忽略。 */
    fun updateFlags(raw: Map<*, *>) {
        val next = LinkedHashMap<String, Boolean>()
        for ((k, v) in raw) {
            // A non-String key makes this cast throw, so the update aborts and the old flags stay.
            val key = k as String
            val flag = when (v) {
                is Boolean -> v
                is Double -> v != 0.0
                is Int -> v != 0
                is Long -> v != 0L
                is String -> when (v.trim().lowercase()) {
                    "true", "1", "yes", "on" -> true
                    "false", "0", "no", "off" -> false
                    else -> null
                }
                else -> null
            }
            // Unparsed values are dropped, so e.g. {"bgm": 0.0, "voice": " Yes", "x": "maybe"}
            // yields bgm=false, voice=true, and x reads as on.
            if (flag != null) next[key] = flag
        }
        // 内容没变就不替换。
        if (flags == next) return
        flags = next
    }

    /** 按 category 查开关，缺字段默认开。 */
    fun isEnabled(key: String): Boolean = flags[key] ?: true

    /** 管理员关掉某个音频分类时的提示语；bgm、voice 换成中文名，其余原样显示。 */
    fun adminDisabledMessage(key: String): String {
        val name = when (key) {
            "bgm" -> "背景音乐"
            "voice" -> "实时语音"
            else -> key
        }
        return "管理员没有给你开放$name。"
    }

    /** 按 [AudioCategories.CATEGORIES] 逐项列出开关，空格分隔。 */
    fun describeFlags(): String {
        return AudioCategories.CATEGORIES.joinToString(separator = " ") { cat ->
            "${cat}=${if (isEnabled(cat)) "on" else "off"}"
        }
    }
}
