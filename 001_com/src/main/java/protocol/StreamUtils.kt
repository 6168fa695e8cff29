package protocol

/** One datagram of the realtime channel: [type] is its fourth byte, [body] the whole datagram of [length] bytes. */
class StreamPacket(@JvmField val type: Int, @JvmField val length: Int, @JvmField val body: ByteArray)

object StreamUtils {
    /**
     * Reads the header of a realtime-channel datagram ('T' 'J', version 1, type, then the sequence and
     * session: 16 bytes, as TimeSyncClient.sendHeartbeat writes it); null for anything else.
     */
    @JvmStatic
    fun parsePacket(length: Int, data: ByteArray): StreamPacket? {
        if (length < 16 || length > data.size) return null
        if (data[0] != 'T'.code.toByte() || data[1] != 'J'.code.toByte() || data[2] != 1.toByte()) return null
        return StreamPacket(data[3].toInt() and 255, length, data)
    }
}
