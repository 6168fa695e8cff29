package com.torrato.ddz

import java.util.Locale

/** Matches a phone's local track to an online search hit (ImportHandler kind 1). */
object TrackMatcher {
    /** Words (lower case) that mark a version of a song the online copy would not be: a local track with one is uploaded. */
    @JvmField val skipWords: List<String> = listOf(
        "伴奏", "纯音乐", "live", "现场", "remix", "dj", "翻唱", "cover", "instrumental", "karaoke", "铃声", "片段", "试听",
    )

    /** [s] for comparing: lower case, bracketed parts (版本、feat.) dropped, then only letters and digits kept. */
    @JvmStatic fun normalize(s: String): String {
        val noBrackets = s.lowercase(Locale.ROOT).replace(Regex("[(（\\[【《<].*?[)）\\]】》>]"), " ")
        return noBrackets.filter { it.isLetterOrDigit() }
    }
}
