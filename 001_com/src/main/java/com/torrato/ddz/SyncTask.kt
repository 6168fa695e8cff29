/*
 * Runs one background job on a TaoyuanSyncClient, chosen by mode. Network calls run outside
 * owner.lock, while offline notices, messages and the currentApi clock are touched only inside it.
 * Each pull runs after the lock is released.
 */
package com.torrato.ddz

/**
 * 同步客户端在后台执行的任务，按 [mode] 区分：
 * 0、1、4 推送存档，2 对时，3 从头拉取，5 重新拉取当前页，其他值浇水。
 */
class SyncTask(private val owner: TaoyuanSyncClient, private val mode: Int) : Runnable {
    /** 向服务器对时；服务器的日子和本地不一致时重新拉取。 */
    private fun syncTime() {
        val u: TaoyuanSyncClient = owner
        // Any failure of the request queues an offline notice and ends the task without touching
        // the clock.
        val r = try {
            u.postForm("/now", mapOf("uid" to u.userId.toString()))
        } catch (e: Throwable) {
            synchronized(owner.lock) {
                owner.queueOfflineNotice("对时")
            }
            return
        }
        // Missing or non-numeric fields become 0, and 0 turns off the day comparison below.
        val day = TaoyuanSyncClient.extractField(r, "day").toIntOrNull() ?: 0
        val mins = TaoyuanSyncClient.extractField(r, "minutes").toIntOrNull() ?: 0
        val w = TaoyuanSyncClient.extractField(r, "weather")
        val reload = synchronized(owner.lock) {
            owner.notifyOnline()
            val local = u.currentApi?.day() ?: 0
            // A reload happens only when both days are known and differ, for example server day 5
            // against local day 4; otherwise the server time is passed to currentApi.
            if (day > 0 && local > 0 && day != local) true
            else {
                u.currentApi?.projectClock(day, mins, w)
                false
            }
        }
        if (reload) u.pull(owner.fromIndex, false)
    }

    override fun run() {
        when (mode) {
            0 -> owner.pushSave()
            1 -> owner.pushSave()
            2 -> {
                syncTime()
            }

            3 -> {
                owner.pull(0, true)
            }

            4 -> owner.pushSave()
            5 -> {
                owner.pull(owner.fromIndex, false)
            }

            else -> {
                val u: TaoyuanSyncClient = owner
                val r = try {
                    u.postForm("/water", mapOf("uid" to u.userId.toString()))
                } catch (e: Throwable) {
                    // This return leaves run entirely, so no pull follows a failed watering
                    // request.
                    synchronized(owner.lock) {
                        owner.queueOfflineNotice("浇水")
                        return
                    }
                }
                var text = TaoyuanSyncClient.extractField(r, "say")
                // "say" is preferred and "err" is the fallback; the pull below runs even when both
                // are blank.
                if (text.isBlank()) text = TaoyuanSyncClient.extractField(r, "err")
                if (text.isNotBlank()) synchronized(owner.lock) {
                    owner.messages.addLast(text)
                }
                owner.pull(owner.fromIndex, false)
            }
        }
    }
}
