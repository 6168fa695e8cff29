package app.p2p

/** Segment entry of a track manifest: index [i], positive [n] and the
 *  16-character hash [h]. */
data class SegMeta(val i: Int, val n: Int, val h: String)
