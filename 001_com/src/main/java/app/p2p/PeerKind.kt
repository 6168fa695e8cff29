package app.p2p

/** The tracker's verdict on a claim ("reason"): a source was leased, every source is full, or nobody has it. */
enum class PeerKind { OK, FULL, NOBODY }
