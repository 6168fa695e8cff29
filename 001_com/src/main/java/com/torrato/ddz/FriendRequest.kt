package com.torrato.ddz

/**
 * Main-thread step of the realtime link's callbacks (ForwardingFunction). Kind 4, the only one
 * built: the link gave up for good (onFatal), so the listeners see it OFF with [line] as the reason.
 */
class FriendRequest(private val line: String, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 4) ApiClient.postState(NetState.OFF, line)
    }
}
