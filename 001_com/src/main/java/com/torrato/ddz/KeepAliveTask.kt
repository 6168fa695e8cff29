/*
 * Runs one KeepAlive step chosen by kind and posts its heartbeats onto the owner's handler. Kind 0
 * posts a single heartbeat. Kind 1 loops, posting a heartbeat every 15 seconds while
 * KeepAlive.serviceRunning is true. Kind 2 sets up settings and the HTTP client again and restarts
 * realtime when needed. Kind 3 and every other kind call heartbeat directly.
 */
package com.torrato.ddz

class KeepAliveTask(val owner: KeepAlive, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                    owner.handler.post(KeepAliveTask(owner, 3))
                }
            1 -> {
                // This blocks the thread it runs on. It ends on interrupt or once serviceRunning
                // becomes false.
                while (KeepAlive.serviceRunning) {
                    try {
                        Thread.sleep(15000L)
                    } catch (e: InterruptedException) {
                        break
                    }
                    // Checked again after sleeping so that no heartbeat is posted once the service
                    // has stopped.
                    if (!KeepAlive.serviceRunning) break
                    // Posting makes heartbeat run on the handler's thread, not on this loop's
                    // thread.
                    owner.handler.post(KeepAliveTask(owner, 4))
                }
            }
            2 -> runCatching {
                        // Init runs before the checks, so a fresh process has settings and a
                        // client to test.
                        AppSettings.init(owner.applicationContext)
                        HttpClient.init(owner.applicationContext)
                        // 登过、开了自动联网、当前没在线才重连
                        if (AppSettings.hasApiToken() &&
                            AppSettings.isNetAuto() &&
                            !HttpClient.isOnline()
                        ) {
                            // Reconnects to the room last stored by ApiCall when creating or
                            // joining.
                            HttpClient.instance.startRealtime(HttpClient.currentRoomId)
                        }
                    }.exceptionOrNull()?.let {
                        // Failures are only logged, and no retry is made here.
                        Logger.system("后台在线 | 自愈重连失败：${it.message}")
                    }
            3 -> {
                    owner.heartbeat()
                }
            else -> {
                    owner.heartbeat()
                }
        }
    }
}
