package signal

import com.torrato.ddz.ApiClient
import com.torrato.ddz.Logger
import com.torrato.ddz.NetMessage

/**
 * The voice client's signalling: each event goes to the room as an "RTC" message over the game's
 * realtime WebSocket (the same message type the voice reports use).
 */
class SignalConnection {
    /** Sends event [name] for room [roomId] from player [pid] with [data]; false when the link is down. */
    fun send(name: String, roomId: String, pid: String, data: Map<String, String>): Boolean {
        val fields = LinkedHashMap<String, String>()
        fields["ev"] = name
        fields["rid"] = roomId
        fields["pid"] = pid
        fields.putAll(data)
        val sent = ApiClient.sendMessage(NetMessage("RTC", fields))
        if (!sent) Logger.voice("实时语音 | 信令没发出去（联机没连上）：$name")
        return sent
    }
}
