/*
 * Runs one of several deferred jobs chosen by taskId, and most ids just invoke the stored
 * callback. Ids 5 and 8 invoke it only when Feedback.appContext is set, and id 7 passes it to
 * MainActivity.enterSrvRoom2. Id 1 is the background path. It downloads the "me" avatar into a
 * side file and swaps it over the cached file only on success. It then evicts the in-memory bitmap
 * under the cache lock and posts an id-2 instance to the main looper, so the callback runs there.
 * Each cast assumes the caller paired the id with the matching callback type.
 */
package com.torrato.ddz

import android.os.Handler
import android.os.Looper
import java.io.File

class DispatchRunnable(
    private val taskId: Int,
    private val callback: Function0<*>?
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Ids 0, 3, 4 and the else branch cast and call the callback, so a null callback throws
        // there. Ids 2 and 6 use a safe call and skip null.
        when (taskId) {
            0 -> {
                val block = callback as Function0<Unit>
                block()
            }

            1 -> {
                val cache = AvatarCache
                // With no cache file for "me", the download is skipped but the callback is still
                // posted below.
                val f = cache.cacheFile("me")
                if (f != null) {
                    val api = AppSettings
                    val apiClient = ApiClient.instance
                    if (api.hasApiToken()) {
                        // Downloading to "me.dl" beside the target means a failed or partial
                        // download never overwrites the avatar already cached.
                        val dl = File(f.parentFile, "me.dl")
                        val parent = dl.parentFile
                        parent?.mkdirs()
                        val ok = apiClient.downloadAvatar(dl, "")
                        // A successful 300-byte response still counts as a failure and is deleted.
                        // Only files longer than 512 bytes replace the cache.
                        if (ok && dl.length() > 512L) {
                            try {
                                dl.renameTo(f)
                            } catch (e: Throwable) {
                            }
                            // Dropping the "me" bitmap under cache.lock makes the next lookup load
                            // from the new file instead of reusing the old image.
                            synchronized(cache.lock) {
                                cache.bitmapCache.remove("me")
                            }
                            GameLog.flow("头像 | 服务端那张已经同步到本地了")
                        } else {
                            dl.delete()
                        }
                    }
                }
                // Task 1 therefore needs a MenuActionLambda callback, and the cast fails for any
                // other type.
                Handler(Looper.getMainLooper()).post(DispatchRunnable(2, callback as MenuActionLambda))
            }

            2 -> {
                callback?.invoke()
            }

            3 -> {
                val block = callback as Function0<Unit>
                block()
            }

            4 -> {
                val block = callback as Function0<Unit>
                block()
            }

            5 -> {
                if (Feedback.appContext != null) {
                    val block = callback as Function0<Unit>
                    block()
                }
            }

            6 -> {
                callback?.invoke()
            }

            7 -> {
                MainActivity.enterSrvRoom2(callback as RoomReenterAction)
            }

            8 -> {
                if (Feedback.appContext != null) {
                    val block = callback as Function0<Unit>
                    block()
                }
            }

            else -> {
                val block = callback as Function0<Unit>
                block()
            }
        }
    }
}
