package app.p2p

/** Gate verdict: the allowed bandwidth [allowBps] and the reason [why]. */
data class GateState(val allowBps: Double, val why: String)
