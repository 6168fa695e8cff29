package app.p2p

/** Segment manifest of a track [key]: bitrate [br], the init segment
 *  ([initN], [initH]) and the segment list [segs]. */
data class TrackManifest(val key: String, val br: String, val initN: Int, val initH: String, val segs: List<SegMeta>)
