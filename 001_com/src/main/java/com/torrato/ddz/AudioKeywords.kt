/*
 * Marker lists for spotting recordings by path segment or file name and for spotting live or
 * altered versions, plus a key normalizer. Example: normalizeKey("Live - 现场 2") gives "live现场2",
 * because spaces and the dash are dropped and Chinese characters count as letters.
 */
package com.torrato.ddz

object AudioKeywords {
    /** 路径段标记。 */
    val recordingPathMarkers: List<String> = listOf(
        "/ringtones/", "/ringtone/", "/notifications/", "/notification/",
        "/alarms/", "/alarm/", "/recordings/", "/recording/",
        "/podcasts/", "/audiobooks/",
        "/voice recorder/", "/sound recorder/", "/录音/", "/通话录音/", "/语音/",
    )

    /** 文件名标记。 */
    val recordingNameMarkers: List<String> = listOf(
        "录音", "通话", "语音", "未命名", "recording", "record ", "rec ", "voice memo",
        "voicememo", "voice ", "new recording", "audio recorder", "untitled",
        "aud-", "aud_", "ptt-", "ptt_", "rec-", "rec_", "微信", "wechat",
        "sound_recorder", "recorder", "mic_",
    )

    /** 现场版、改编版等标记。 */
    val remixMarkers: List<String> = listOf(
        "live", "现场", "演唱会", "伴奏", "纯音乐", "remix", "dj", "翻唱", "cover",
        "加速", " slowed", "降速", "升调", "降调", "铃声", "片段",
    )

    /**
     * 规范化：转小写 + 只留字母数字（中文都留）。
     */
    fun normalizeKey(s: String): String =
        s.lowercase().filter { it.isLetterOrDigit() }
}
