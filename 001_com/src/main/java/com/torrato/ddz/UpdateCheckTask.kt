/*
 * Modes 0 and 1 hand want straight to the callback on the running thread. Any other mode checks
 * the server version for channel want, logs the result and posts it to the callback on the main
 * looper.
 */
package com.torrato.ddz

import android.os.Handler
import android.os.Looper

class UpdateCheckTask(
    val want: String,
    val callback: (Any?) -> Any?,
    val mode: Int = 2
) : Runnable {
    /**
     * Same as the primary constructor, with callback and want swapped.
     */
    constructor(callback: (Any?) -> Any?, want: String, mode: Int) : this(want, callback, mode)

    override fun run() {
        when (mode) {
            0, 1 -> { callback(want) }
            else -> {
                val ch = want
                val info: UpdateInfo? = try {
                    ApiClient.checkVersion(ch)
                } catch (e: Throwable) {
                    GameLog.update("检查更新失败 | ${e.message ?: e.javaClass.simpleName}")
                    null
                }
                // A failed check leaves the previously cached info in place.
                if (info != null) { SizeFormatter.cachedPubKeyInfo = info }
                val text = info?.let {
                    "最新 ${it.latest}(${it.code}) push=${it.push} force=${it.force} 渠道=${it.channel} ${SizeFormatter.formatBytes(it.size)}"
                } ?: "问不到（网络或服务器的问题）"
                GameLog.update("检查更新 | 本机 2.405(453) chan=$ch → $text")
                // Posted even when info is null, so the callback also hears about failures.
                Handler(Looper.getMainLooper()).post(MultiTaskRunnable(27, callback, info, false))
            }
        }
    }
}
