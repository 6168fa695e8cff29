package com.torrato.ddz

import java.util.ArrayDeque

/** 一条音道：名字、待处理队列与播放状态。 */
class Lane(val label: String) {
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

    // Fields the speaker and its tasks use on a lane.
    /** Generation token under the name the posted runnables read; each flush or reset bumps it. */
    var sr: Int
        get() = sampleRate
        set(value) { sampleRate = value }
    /** Id of the utterance now handed to the engine ("" when none). */
    @Volatile var voiceId = ""
    /** Token of the backup engine's run on this lane. */
    @Volatile var ran = 0
    /** Segments of the current text not yet spoken. */
    var pending = ArrayDeque<String>()
    /** The speaker's ordered queue of items (shared by both lanes). */
    var items = ArrayDeque<LaneItem>()
    /** Speech rate used for this lane's synthesis. */
    @Volatile var rate = 1.0f
    /** The lane's output is on. */
    @Volatile var enabled2 = true
    /** The lane's output is switched off by the user. */
    @Volatile var isDisabled = false
    /** Text handed to the engine and not yet started. */
    @Volatile var pendingText = ""
    /** The output route changed while this utterance played. */
    @Volatile var outputSwitched = false
    /** The lane may start its next item. */
    @Volatile var active = true
    /** When the current utterance was handed to the engine. */
    @Volatile var lastSpeakMs = 0L

    /** Logs the result of diagnostic step [what] on this lane ("tag | message") and keeps it as the lane's note. */
    /** 没在说、队列也空。 */
    fun isIdle(): Boolean = !speaking && queue.isEmpty()
}

/** One queued item: the payload and the callbacks of the batch it came in. */
class LaneItem(
    val payload: ChatItem,
    val onBegin: (() -> Unit)? = null,
    val onDone: (() -> Unit)? = null,
    /** Speak even while the lane's output is switched off. */
    val force: Boolean = false
)

/** The speech lane under the names its callers use. */
typealias SessionState = Lane
typealias SpeechLane = Lane
