/*
 * Track record with display helpers for its duration and file size.
 */
package com.torrato.ddz

import java.util.Locale

data class MyTrack(val id: Int, val name: String, val sec: Int, val bytes: Int, val ext: String) {
    fun formatDuration(): String {
        if (sec <= 0) return "时长未知"
        // Example: 125 s gives "2 分 5 秒", while 120 s gives "2 分".
        return if (sec % 60 == 0) "${sec / 60} 分" else "${sec / 60} 分 ${sec % 60} 秒"
    }
    fun formatSize(): String {
        if (bytes <= 0) return ""
        val m = bytes / (1024.0 * 1024.0)
        // Example: 1.5 MiB gives "1.5 兆"; below 1 MiB the size shows whole KiB, with a minimum of
        // "1 K".
        return if (m >= 1) "%.1f 兆".format(Locale.US, m) else "${(bytes / 1024).coerceAtLeast(1)} K"
    }
}
