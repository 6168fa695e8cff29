package app.p2p

/** Tracker presence snapshot: the room's [holders], the number of complete
 *  peers [completeN], the room size [roomN] and the [fanout]. */
data class PresenceResult(val holders: List<Holder>, val completeN: Int, val roomN: Int, val fanout: Int)
