// Stand-in for the game's server (not the real server): the realtime link on /ws. Each text frame is one JSON
// object {"type":…, field: "text", …}, as the app's ConnState/NetLine frame it. Room messages are relayed between
// the members of the room the link was opened for.
package stubserver

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoWSD.WebSocket
import fi.iki.elonen.NanoWSD.WebSocketFrame
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

class Realtime(private val server: StubServer) {
    /** One open link: its account, the player id the app sent, and the room it joined ("" = lobby). */
    inner class Link(handshake: IHTTPSession, val user: User, val pid: String, var room: String) : WebSocket(handshake) {
        override fun onOpen() {
            links.add(this)
            server.log("ws | ${user.nick}（${user.uid}）连上，房间「$room」")
            synchronized(server.lock) { for (h in openHandlers) h(this) }
        }

        override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {
            links.remove(this)
            server.log("ws | ${user.nick}（${user.uid}）断开 $code $reason")
            synchronized(server.lock) { for (h in closeHandlers) h(this) }
        }

        override fun onMessage(frame: WebSocketFrame) {
            val fields = try {
                @Suppress("UNCHECKED_CAST")
                JSON.fromJson(frame.textPayload, Map::class.java) as Map<String, Any?>
            } catch (e: Exception) {
                server.log("ws | 看不懂的一行：${frame.textPayload.take(80)}")
                return
            }
            val type = fields["type"]?.toString() ?: return
            val msg = LinkedHashMap<String, String>()
            for ((k, v) in fields) if (k != "type") msg[k] = v?.toString() ?: ""
            synchronized(server.lock) { receive(this, type, msg) }
        }

        override fun onPong(pong: WebSocketFrame?) {}

        override fun onException(exception: IOException?) {
            server.log("ws | ${user.nick}（${user.uid}）链路出错：$exception")
            links.remove(this)
        }

        /** Sends one message line; false when the link is gone. */
        fun send(type: String, fields: Map<String, Any?>): Boolean {
            val line = LinkedHashMap<String, Any?>()
            line["type"] = type
            // Every value travels as text.
            for ((k, v) in fields) if (k != "type") line[k] = when (v) {
                null -> ""
                is List<*> -> v.joinToString(",")
                else -> v.toString()
            }
            return try {
                send(JSON.toJson(line))
                true
            } catch (e: IOException) {
                links.remove(this)
                false
            }
        }
    }

    val links = CopyOnWriteArrayList<Link>()
    /** Handlers of one message type; a type without one is relayed to the room ([relay]). */
    val handlers = HashMap<String, (Link, LinkedHashMap<String, String>) -> Unit>()
    val openHandlers = ArrayList<(Link) -> Unit>()
    val closeHandlers = ArrayList<(Link) -> Unit>()

    /** The token check of the Upgrade: the app sends Authorization: Bearer <token>. */
    fun accepts(handshake: IHTTPSession): Boolean {
        val auth = handshake.headers["authorization"] ?: return false
        return synchronized(server.lock) { server.users.byToken(auth.removePrefix("Bearer ").trim()) } != null
    }

    fun open(handshake: IHTTPSession): WebSocket {
        val auth = handshake.headers["authorization"] ?: ""
        val user = synchronized(server.lock) { server.users.byToken(auth.removePrefix("Bearer ").trim()) }
            ?: throw IllegalStateException("no account")
        val q = handshake.parameters
        return Link(handshake, user, q["pid"]?.firstOrNull() ?: "", q["room"]?.firstOrNull() ?: "")
    }

    private fun receive(from: Link, type: String, msg: LinkedHashMap<String, String>) {
        if (type == "PING") {
            from.send("PONG", mapOf("t" to (msg["t"] ?: "")))
            return
        }
        val h = handlers[type]
        if (h != null) h(from, msg) else relay(from, type, msg)
    }

    /**
     * A room message from [from]: with "to", to that player only; otherwise to every other member of the room.
     * The sender's player id and account travel along as "from" and "uid" (unless the message has its own uid).
     */
    fun relay(from: Link, type: String, msg: Map<String, String>) {
        if (from.room.isEmpty()) return
        val out = LinkedHashMap(msg)
        out["from"] = from.pid
        out.putIfAbsent("uid", from.user.uid)
        val to = msg["to"] ?: ""
        for (l in inRoom(from.room)) {
            if (l === from) continue
            if (to.isNotEmpty() && l.pid != to) continue
            l.send(type, out)
        }
    }

    fun inRoom(room: String): List<Link> = links.filter { it.room == room && it.isOpen }

    fun ofUser(uid: String): List<Link> = links.filter { it.user.uid == uid && it.isOpen }

    /** Sends to every link of the room. */
    fun toRoom(room: String, type: String, fields: Map<String, Any?>) {
        for (l in inRoom(room)) l.send(type, fields)
    }

    /** Sends to every link of one account (pushes such as a friend request). */
    fun toUser(uid: String, type: String, fields: Map<String, Any?>) {
        for (l in ofUser(uid)) l.send(type, fields)
    }
}
