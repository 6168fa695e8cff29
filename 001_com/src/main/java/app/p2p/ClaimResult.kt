package app.p2p

/** Result of a room claim: our [kind], the [lease] (may be null), our queue
 *  position [queued], [giveUpMs] and the number of complete peers [completeN]. */
data class ClaimResult(val kind: app.p2p.PeerKind, val lease: app.p2p.Lease?, val queued: Int, val giveUpMs: Int, val completeN: Int)
