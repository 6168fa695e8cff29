/*
 * Plain holder for one parsed datagram: type, flags, timestamp, body bytes and valid length.
 */
package timesync

class RawPacket(val type: Int, val flags: Int, val timestamp: Long, val body: ByteArray, val length: Int)
