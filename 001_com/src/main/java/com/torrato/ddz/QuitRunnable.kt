/*
 * Runnable whose behaviour depends on kind. Kind 0 refreshes cached avatar files for a list of
 * URLs through AvatarCache and ApiClient. Kinds 1 and 2 forward flag and target to
 * DebugInject.injectStatus or MainActivity.doQuitGame2.
 */
package com.torrato.ddz

import android.app.Activity
import java.io.File

/**
 * target's type depends on kind: 0 List<String>, 1 Activity, 2 MainActivity. The casts are
 * unchecked.
 */
class QuitRunnable(val target: Any, val flag: Boolean, val kind: Int) : Runnable {
    /**
     * Takes the same values with flag first.
     */
    constructor(flag: Boolean, target: Activity, kind: Int) : this(target, flag, kind)

    override fun run() {
        when (kind) {
            0 -> {
                val urls = target as List<String>
                for (rawUrl in urls) {
                    val key = AvatarCache.toCacheKey(rawUrl)
                    val file = AvatarCache.cacheFile(key) ?: continue
                    val now = System.currentTimeMillis()
                    val lastAttempt = AvatarCache.lastAttempt[key] ?: 0L
                    // Downloads when flag forces it, when the file is missing or at most 512
                    // bytes, or when the last attempt was at least 10 minutes (600000 ms) ago.
                    val needDownload = flag || !file.exists() || file.length() <= 512L
                        || now - lastAttempt >= 600000L
                    if (!needDownload) continue
                    val downloads = AvatarCache.downloads
                    // The pending set stops concurrent downloads of the same key, and the finally
                    // block always clears the entry.
                    if (!downloads.pending.add(key)) continue
                    try {
                        // Downloads into a .dl temp file so the cache file is only replaced by a
                        // download larger than 512 bytes.
                        val temp = File(file.parentFile, "$key.dl")
                        temp.parentFile?.mkdirs()
                        val ok = ApiClient.instance.downloadAvatar(temp, rawUrl)
                        if (ok && temp.length() > 512L) {
                            try { temp.renameTo(file) } catch (e: Throwable) { ErrorReporter.report(e) }
                            // Drops the decoded bitmap under the shared lock so the next read
                            // decodes the new file.
                            synchronized(AvatarCache.lock) { AvatarCache.bitmapCache.remove(key) }
                        } else {
                            temp.delete()
                        }
                        // Failed downloads also record their attempt time, unless the download
                        // throws.
                        AvatarCache.lastAttempt[key] = now
                    } catch (e: Throwable) {
                    } finally {
                        downloads.pending.remove(key)
                    }
                }
            }
            1 -> DebugInject.injectStatus(flag, target as Activity)
            2 -> MainActivity.doQuitGame2(flag, target as MainActivity)
            // (other kinds: a media3 volume-setting event merged in by R8; no app code posts them)
        }
    }
}
