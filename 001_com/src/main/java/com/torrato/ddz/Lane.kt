package com.torrato.ddz

import java.util.ArrayDeque

/** 一条音道：名字、待处理队列与播放状态。 */
internal class Lane(val label: String) {
    @Volatile var speaking = false
    @Volatile var startedAt = 0L
    @Volatile var durationMs = 0L
    @Volatile var text = ""
    val queue = ArrayDeque<Any>()

    @Volatile var lastDoneAt = 0L
    @Volatile var stopRequested = false
    @Volatile var paused = false
    @Volatile var generation = 0
    @Volatile var utteranceId = ""

    var muted = false
    var looping = false
    var ducking = false
    var interrupted = false
    var warmedUp = false

    var playedCount = 0
    var skippedCount = 0
    var errorCount = 0
    var retryCount = 0
    var droppedCount = 0
    var priority = 0
    var channel = 0
    var streamType = 0
    var pitchLevel = 0
    var volumeLevel = 0
    var sampleRate = 0
    var lastLength = 0
    var lastQueueSize = 0

    var queuedAt = 0L
    var lastStartAt = 0L
    var totalSpokenMs = 0L
    var lastEnqueueAt = 0L

    var onStart: (() -> Unit)? = null
    var onDone: (() -> Unit)? = null

    var lastText = ""
    var voiceName = ""
    var engineName = ""
    var language = ""
    var note = ""
    /**
     * -1 means no index.
     */
    var currentIndex = -1
    var pendingIndex = -1
    val history = ArrayDeque<Any>()
    var speed = 1.0f

    /** 没在说、队列也空。 */
    fun isIdle(): Boolean = !speaking && queue.isEmpty()
}
