/*
 * Pairs an outgoing data stream manager with its packet queue, so that one destroy call releases
 * both.
 */
package io.livekit.uniffi

public data class PolledOutgoingDataStreamManager (
    public var `manager`: OutgoingDataStreamManager, 
    public var `packets`: OutgoingPacketQueue
): Disposable {
    override fun destroy() {
        
        Disposable.Companion.destroy(
            manager, 
            packets
            )
    }
    companion object
}
