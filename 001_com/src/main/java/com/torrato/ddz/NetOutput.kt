package com.torrato.ddz

/** Where the online game's messages go: NetSender relays them through the server's realtime link. */
interface NetOutput {
    /** To the whole room (host only). */
    fun broadcast(m: NetMessage)

    /** To one player, by player id (host only). */
    fun sendDirected(pid: String, m: NetMessage)

    /** The round is void: tells the whole room, with an optional reason. */
    fun endGame(why: String)

    /** From a guest up to the host. */
    fun sendUpstream(m: NetMessage)
}
