/*
 * Handles one P2P event for peerId, with kind setting how p1 is read. Kind 0 expects a Number and
 * posts a RenderTask at that position to BgmPlayer's main handler. Other kinds expect a String and
 * log it; a wrong type throws on the cast.
 */
package com.torrato.ddz

class P2pMessageHandler(val peerId: Int, val kind: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                    val pos = (p1 as Number).toFloat()
                    // RenderTask runs on BgmPlayer's main handler, not on the calling thread.
                    BgmPlayer.mainHandler.post(RenderTask(pos, peerId))
                }
            1 -> {
                    val piece = p1 as String
                    Logger.network("P2P | 供片给 $peerId：$piece")
                }
            else -> {
                    val peerChunk = p1 as String
                    Logger.network("P2P | 应答 $peerId：$peerChunk")
                }
        }
    }
}
