/*
 * Shared state for a music search, plus helpers that turn that state and platform keys into
 * display text. Other code writes the volatile fields, and the helpers only read them.
 */
package com.torrato.ddz

object MusicSearchState {
    @Volatile var query = ""
    @Volatile var results = emptyList<OnlineTrack>()
    @Volatile var searching = false
    @Volatile var searched = false
    @Volatile var errorMessage = ""

    /**
     * The checks run in order: an active search wins, then "never searched", then an error. Only
     * after those is the result count shown, for example "3 首".
     */
    fun statusText(): String = when {
        searching -> "正在搜"
        !searched -> "没搜过"
        errorMessage.isNotEmpty() -> "没搜上"
        else -> results.size.toString() + " 首"
    }

    /**
     * Unknown keys are returned unchanged.
     */
    fun platformDisplayName(platform: String): String = when (platform) {
        "netease" -> "网易云音乐"
        "tencent" -> "QQ 音乐"
        "kuwo" -> "酷我音乐"
        "bilibili" -> "哔哩哔哩"
        "spotify" -> "Spotify"
        "apple" -> "Apple Music"
        "tidal" -> "TIDAL"
        "qobuz" -> "Qobuz"
        "ytmusic" -> "YouTube Music"
        "joox" -> "JOOX"
        else -> platform
    }

    @Volatile var suggestions = emptyList<Any>()
    @Volatile var keyword = ""
}
