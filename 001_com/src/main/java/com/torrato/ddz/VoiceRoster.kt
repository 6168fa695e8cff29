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
