package com.torrato.ddz

import java.util.concurrent.atomic.AtomicLong

/**
 * Timers of the auto-install helper ("听见畅玩自动安装", which presses 安装 on the system installer page):
 * it may act only while installWatchUntil lies ahead and installClickPausedUntil has passed.
 */
object InstallClicker {
    /** A session was just committed: watch for the installer page this long. */
    const val WATCH_MS = 2 * 60 * 1000L
    /** The user has to confirm on the system page: wait this long. */
    const val LONG_WAIT_MS = 10 * 60 * 1000L

    @JvmField val installClickPausedUntil = AtomicLong(0L)
    @JvmField val installWatchUntil = AtomicLong(0L)

    @JvmStatic
    fun armInstallWatch() {
        installWatchUntil.set(System.currentTimeMillis() + WATCH_MS)
    }

    @JvmStatic
    fun armLongInstallWait() {
        installWatchUntil.set(System.currentTimeMillis() + LONG_WAIT_MS)
    }

    @JvmStatic
    fun clearInstallTimers() {
        installClickPausedUntil.set(0L)
        installWatchUntil.set(0L)
    }

}
