package com.torrato.ddz

import android.os.SystemClock

/**
 * Small jobs chosen by kind. 1: the jank watcher's own thread (JankMonitor.startJankMonitor): while
 * the monitor runs it checks every 500 ms how long the main thread's 150 ms ticker has been late
 * and logs each stall once. 5: a room background was downloaded; 6: a room background was decoded
 * into the memory cache (both on the main thread): they run [onRoomImageReady].
 */
class BackgroundJob(private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                var stalled = false
                while (!JankMonitor.stopped) {
                    try {
                        Thread.sleep(500L)
                    } catch (e: InterruptedException) {
                        return
                    }
                    val late = SystemClock.uptimeMillis() - JankMonitor.lastTick
                    if (late >= 1000L) {
                        if (!stalled) Logger.flow("卡顿 | 主线程已经 $late 毫秒没动了")
                        stalled = true
                    } else {
                        stalled = false
                    }
                }
            }
            5, 6 -> onRoomImageReady?.invoke()
        }
    }

    companion object {
        /** Set by the screen that shows room backgrounds, to redraw when a new image is ready. */
        @JvmField @Volatile var onRoomImageReady: (() -> Unit)? = null
    }
}
