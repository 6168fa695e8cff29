package com.torrato.ddz

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger

/** An executor together with its last-activity time and a count of pending tasks. */
class TaskExecutor(ex: ExecutorService) {
    /**
     * Volatile, so a time written on one thread is seen by threads that read it.
     */
    @Volatile
    var lastActivityAt: Long = 0L
    val executor: ExecutorService = ex
    val pendingTasks = AtomicInteger(0)
}
