package com.torrato.ddz

/** One member of the room as the voice client sees it. */
class RosterEntry(
    @JvmField val id: String,
    @JvmField var inRoom: Boolean = true,
    @JvmField var talking: Boolean = false,
    /** The seat is held for this member even while offline. */
    @JvmField var pinned: Boolean = true,
    /** The member has the mic on. */
    @JvmField var active: Boolean = false,
) {
    val pid: String get() = id
    val peerId: String get() = id
    val micOn: Boolean get() = active
    /** In the room but only listening (not in the talking set). */
    val isListener: Boolean get() = inRoom && !talking
    /** The member's stream order from the server (lower first); 0 when not given. */
    @JvmField var priority: Int = 0
}

/** Comma-separated id lists from the server's topology messages. */
object IdLists {
    @JvmStatic
    fun parse(text: String?): List<String> =
        (text ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
}

/** Chunks of relay mix waiting to be injected into the capture. */
class MixQueue {
    @JvmField val chunks = java.util.concurrent.ConcurrentLinkedQueue<ShortArray>()
}

/**
 * The leave-room quiet window VoiceMonitorTask mode 1 polls: [startNanos] is when the room was
 * left and [endNanos] when quiet began (both uptime ms; 0 = quiet not yet seen).
 */
class AudioChannelState(@JvmField var startNanos: Long) {
    @JvmField var endNanos: Long = 0L
}
