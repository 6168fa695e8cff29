package timesync

/**
 * Keeps a window of samples and a smoothed offset. The fields are guarded by lock; the volatile
 * ones are also read without it.
 */
class ClockFilter(val localUs: () -> Long) {
    val samples = ArrayDeque<SyncSample>()
    var offset = 0L
    var driftRate = 0.0
    var lastMid = 0L
    var lastDelta = 0L
    @Volatile
    var synced = false
    @Volatile
    var sampleCount = 0
    @Volatile
    var jitter = 0L
    @Volatile
    var errorBound = 0L
    @Volatile
    var rtt = 0L
    val lock = Any()

    // Least-squares slope of offset over time, only once the samples span at least 30 s
    fun fitDrift(points: List<SyncSample>) {
        if (points.last().mid - points.first().mid < 30_000_000L) return
        // Measuring from the first point keeps the doubles small, so large timestamps do not lose
        // precision in the sums.
        val x0 = points.first().mid
        val y0 = points.first().offset
        val meanX = points.sumOf { (it.mid - x0).toDouble() } / points.size
        val meanY = points.sumOf { (it.offset - y0).toDouble() } / points.size
        var numerator = 0.0
        var denominator = 0.0
        for (point in points) {
            val dx = (point.mid - x0).toDouble() - meanX
            numerator += dx * ((point.offset - y0).toDouble() - meanY)
            denominator += dx * dx
        }
        // Zero only when every mid is equal; driftRate then keeps its previous value.
        if (denominator > 0.0) {
            driftRate = (numerator / denominator).іx()
        }
    }

    fun reset() {
        // Cleared under the lock so a sample being added cannot mix with the cleared state.
        synchronized(lock) {
            samples.clear()
            synced = false
            sampleCount = 0
            offset = 0L
            lastDelta = 0L
            jitter = 0L
            rtt = 0L
            errorBound = 0L
            lastMid = 0L
            driftRate = 0.0
        }
    }

    fun describe(): String {
        if (!synced) return "服务端时钟：未同步（0 个样本）"
        val localJitter = synchronized(lock) { jitter }
        // Microsecond values are divided by 1000 for ms; a driftRate of 2.5e-6 prints as 2.5ppm.
        return "服务端时钟：已同步 样本=${sampleCount} RTT=${rtt / 1000}ms 误差±${errorBound / 1000}ms 离散=${localJitter / 1000}ms 漂移=${String.format("%.1f", driftRate * 1_000_000.0)}ppm"
    }
}

/** One time sample: round trip, server offset and the local midpoint, in microseconds. */
data class SyncSample(val rtt: Long, val offset: Long, val mid: Long)

/** The fitted drift as it is kept (guessed: the code shows no clamp, so it is kept as fitted). */
internal fun Double.іx(): Double = this
