package app.p2p

/** Segment manifest of a track [key]: bitrate [br], the init segment
 *  ([initN], [initH]) and the segment list [segs]. */
data class TrackManifest(val key: String, val br: String, val initN: Int, val initH: String, val segs: List<SegMeta>) {
    /** The names P2pSeeder and P2pActionLambda read: the segments, and the init segment's size and hash. */
    val segments: List<SegMeta> get() = segs
    val initSize: Int get() = initN
    val initChecksum: String get() = initH
}
