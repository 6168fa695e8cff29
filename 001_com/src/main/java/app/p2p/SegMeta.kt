package app.p2p

/** Segment entry of a track manifest: index [i], positive [n] and the
 *  16-character hash [h]. */
data class SegMeta(val i: Int, val n: Int, val h: String) {
    /** The names P2pSeeder and P2pActionLambda read: the segment's byte count and hash. */
    val size: Int get() = n
    val count: Int get() = n
    val checksum: String get() = h
}
