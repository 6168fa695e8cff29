package p2p

/**
 * A byte budget refilled once a second: [capacity] bytes at most may be spent ahead, [rate] bytes are added per tick.
 * P2pActionLambda paces its piece requests with one (window 80 KB, the gate's allowance), P2pSeeder keeps one for
 * the pieces it serves.
 */
class Budget(val capacity: Int, @Volatile var rate: Double) {
    // Starts full, so the first pieces go out at once.
    private var tokens: Double = capacity.toDouble()

    /** Spends [bytes] if the budget holds them; a piece larger than the whole window needs a full budget. */
    @Synchronized
    fun admit(bytes: Int): Boolean {
        if (tokens < minOf(bytes, capacity).toDouble()) return false
        tokens -= bytes
        return true
    }

    /** One second's refill at [bytesPerSecond] (which also becomes the current rate), capped at the window. */
    @Synchronized
    fun tick(bytesPerSecond: Double) {
        rate = bytesPerSecond
        tokens = minOf(capacity.toDouble(), tokens + bytesPerSecond)
    }
}
