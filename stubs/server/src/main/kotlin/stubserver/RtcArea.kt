// Stand-in for the game's server (not the real server): room voice chat. The app's voice client signals over /ws as
// "RTC" messages {ev, rid, pid, …}; this area answers sync and token, keeps who is on the mic, picks the relay tree,
// relays the direct-call signalling (offer/answer/cand/bye/speak), and is itself the LiveKit address it hands out
// (/lk/join, /lk/sync, /lk/leave, which the LiveKit stand-in Room calls). No media passes here.
package stubserver

class RtcArea : Area {
    /** A player in a room's voice (sent "sync"), and whether its mic is on ("speak"/"state"). */
    class Voice(val pid: String, val uid: String, var talking: Boolean = false)

    /** room -> pid -> member of that room's voice. */
    val voice = HashMap<String, LinkedHashMap<String, Voice>>()

    /** A LiveKit token: which room and identity it lets in. */
    class Grant(val room: String, val identity: String)

    val grants = HashMap<String, Grant>()

    /** A participant of a LiveKit room: its microphone published / on, and when it last synced. */
    class Part(val identity: String, var published: Boolean = false, var mic: Boolean = false, var seenAt: Long = 0L)

    /** room -> identity -> participant. */
    val lk = HashMap<String, LinkedHashMap<String, Part>>()

    /** The Opus bitrate handed out with each token (bps). */
    var bitrate = 32000

    /** From this many voice members on, one of them mixes for the others (the relay tree). */
    var treeFrom = 5

    /** Relays that reported they could not mix ("topo_fail"); the tree picks another. */
    val failedRelays = HashSet<String>()

    /** Rooms made by [createRoom] (minimal: the rooms area serves the whole room). */
    val rooms = LinkedHashMap<String, Map<String, Any?>>()

    override fun register(s: StubServer) {
        val rt = s.realtime
        rt.handlers["RTC"] = { link, m -> onSignal(s, link, m) }
        rt.closeHandlers.add { link ->
            val members = voice[link.room]
            if (members != null && members.remove(link.pid) != null) pushRoster(rt, link.room)
        }
        s.route("POST", "/lk/join") { c ->
            val g = grant(c)
            val parts = lk.getOrPut(g.room) { LinkedHashMap() }
            parts[g.identity] = Part(g.identity, seenAt = System.currentTimeMillis())
            s.log("lk | ${g.identity} 进了语音房间 ${g.room}")
            roomView(g.room) + ("identity" to g.identity)
        }
        s.route("POST", "/lk/sync") { c ->
            val g = grant(c)
            val p = lk[g.room]?.get(g.identity) ?: throw Refuse("不在这个语音房间里", "LK_GONE", 404)
            p.mic = c.bool("mic")
            if (p.mic) p.published = true
            p.seenAt = System.currentTimeMillis()
            roomView(g.room)
        }
        s.route("POST", "/lk/leave") { c ->
            val g = grant(c)
            lk[g.room]?.remove(g.identity)
            s.log("lk | ${g.identity} 离开语音房间 ${g.room}")
            emptyMap<String, Any?>()
        }
        // Minimal room entry for the voice tests, unless the rooms area (which serves rooms in full) is installed; an
        // area installed after this one replaces these routes anyway.
        if (s.areas.keys.none { it.simpleName == "RoomArea" }) {
            s.route("POST", "/api/rooms/create") { c -> createRoom(c) }
            s.route("POST", "/api/rooms/join") { c ->
                rooms[c.str("rid")] ?: throw Refuse("这个房间已经没有了", "NO_ROOM", 404)
            }
        }
    }

    fun createRoom(c: Call): Map<String, Any?> {
        c.user
        val rid = (100000 + rooms.size + 1).toString()
        val room = mapOf("rid" to rid, "name" to c.str("name"), "game" to c.str("game").ifEmpty { "ddz3" }, "seats" to 3)
        rooms[rid] = room
        return room
    }

    private fun grant(c: Call): Grant =
        grants[c.str("token")] ?: throw Refuse("语音票不对", "LK_TOKEN", 403)

    /** Who is in the LiveKit room, whose mic is published / on, and who speaks (mic on: no audio levels here). */
    private fun roomView(room: String): Map<String, Any?> {
        val parts = lk[room] ?: LinkedHashMap()
        // A participant that stopped syncing has dropped off.
        val now = System.currentTimeMillis()
        parts.values.removeIf { now - it.seenAt > 6000L }
        return mapOf(
            "participants" to parts.values.map { mapOf("identity" to it.identity, "published" to it.published, "mic" to it.mic) },
            "speakers" to parts.values.filter { it.mic }.map { it.identity },
        )
    }

    private fun onSignal(s: StubServer, link: Realtime.Link, m: LinkedHashMap<String, String>) {
        val room = m["rid"]?.takeIf { it.isNotEmpty() } ?: link.room
        if (room.isEmpty()) return
        val rt = s.realtime
        when (val ev = m["ev"] ?: "") {
            "sync" -> {
                voice.getOrPut(room) { LinkedHashMap() }.getOrPut(link.pid) { Voice(link.pid, link.user.uid) }
                pushRoster(rt, room)
            }
            "state", "speak" -> {
                val me = voice[room]?.get(link.pid) ?: return
                me.talking = m["on"] == "1"
                rt.relay(link, "RTC", LinkedHashMap(m).apply { this["ev"] = "speak" })
                pushTopology(rt, room)
            }
            "token" -> {
                val token = java.util.UUID.randomUUID().toString().replace("-", "")
                grants[token] = Grant(room, link.pid)
                val host = link.handshakeRequest.headers["host"] ?: "127.0.0.1:${s.listeningPort}"
                link.send("RTC", mapOf("ev" to "token", "rid" to room, "url" to "ws://$host/lk", "token" to token, "bps" to bitrate))
            }
            "offer", "answer", "cand", "bye" -> rt.relay(link, "RTC", m)
            "topo_fail" -> {
                s.log("rtc | ${link.pid} 混不了音（${m["why"]}），换人")
                failedRelays.add(link.pid)
                pushTopology(rt, room)
            }
            else -> s.log("rtc | ${link.pid}：$ev")
        }
    }

    /** The room's voice members and who has the mic on, to everyone in the room; then the relay tree. */
    private fun pushRoster(rt: Realtime, room: String) {
        val members = voice[room]?.values ?: return
        rt.toRoom(room, "RTC", mapOf("ev" to "roster", "rid" to room,
            "ids" to members.map { it.pid }, "talk" to members.filter { it.talking }.map { it.pid }))
        pushTopology(rt, room)
    }

    /**
     * Below [treeFrom] members everyone hears everyone from the server (no tree). From there on the first member
     * that has not failed mixes for the others: it is the relay, and its kids are the leaves; each leaf hears the
     * relay's mix plus its siblings that talk.
     */
    private fun pushTopology(rt: Realtime, room: String) {
        val members = voice[room]?.values?.toList() ?: return
        val relay = if (members.size < treeFrom) null else members.firstOrNull { it.pid !in failedRelays }
        val leaves = members.filter { it !== relay }.map { it.pid }
        for (l in rt.inRoom(room)) {
            val topo = LinkedHashMap<String, Any?>()
            topo["ev"] = "topo"
            topo["rid"] = room
            when {
                relay == null -> topo["role"] = ""
                l.pid == relay.pid -> { topo["role"] = "relay"; topo["relays"] = relay.pid; topo["kids"] = leaves }
                else -> {
                    topo["role"] = "leaf"; topo["parent"] = relay.pid; topo["relays"] = relay.pid
                    topo["sib"] = leaves.filter { it != l.pid && voice[room]?.get(it)?.talking == true }
                }
            }
            l.send("RTC", topo)
        }
    }
}
