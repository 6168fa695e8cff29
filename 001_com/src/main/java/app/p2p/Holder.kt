package app.p2p

/** A room peer holding a track (presence): its [ip], [uid], [port], free upload slots [free] and whether it
 *  has the [complete] track. */
data class Holder(val ip: String, val uid: Int, val port: Int, val free: Int, val complete: Boolean)
