package app.p2p

/** A source lease from the tracker (claim): [leaseId], the source's [fromUid] at [ip]:[port], its [ttl] and
 *  renewal period [renewEvery] in seconds, and whether the source has the [complete] track. */
data class Lease(val leaseId: String, val fromUid: Int, val ip: String, val port: Int, val ttl: Int, val renewEvery: Int,
                 val complete: Boolean)
