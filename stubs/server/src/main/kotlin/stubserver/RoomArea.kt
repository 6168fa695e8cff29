// Stand-in for the game's server (not the real server): rooms. The lobby list, create, join (with a four-digit
// password), leave, the seats (sit, stand, lock, bots, fill), kick, invite, the room's game and settings. Every change
// is pushed to the room's realtime links as one "ROOM" line (the seats as s0..s8 = "kind,uid,pid,ready,lock,nick",
// kind E empty / H person / B bot); chat lines ("CHAT") and the hand's messages are relayed as they came (Realtime); a voice message is uploaded
// (/api/rooms/voice, fetched by /api/rooms/voice/get) and told to the room as a CHAT line with its mid and dur.
package stubserver

class RoomArea : Area {
    class Seat(var kind: String = "E", var uid: String = "", var pid: String = "", var nick: String = "",
               var ready: Boolean = false, var lock: Boolean = false)

    class Room(val rid: String, var name: String, var hostUid: String, var hostName: String, var game: String, var seats: Int) {
        val seat = Array(9) { Seat() }
        var pwd = ""
        var playing = false
        var timeout = 30
        var voice = true
        var bg = ""
        /** The background library (id -> upload time, JPEG), the picture shown, and the uploads waiting for review. */
        val bgPics = LinkedHashMap<String, Pair<Long, ByteArray>>()
        var bgNow = ""
        val bgPending = ArrayList<ByteArray>()
        /** Accounts in the room (uid -> nick), seated or standing. */
        val members = LinkedHashMap<String, String>()
        val admins = LinkedHashMap<String, List<String>>()
    }

    val rooms = LinkedHashMap<String, Room>()
    private var nextRid = 100001
    private lateinit var s: StubServer

    override fun register(s: StubServer) {
        this.s = s
        val rt = s.realtime
        s.route("GET", "/api/rooms") { c -> c.user; mapOf("rooms" to rooms.values.map { view(it, c.user) }) }
        s.route("GET", "/api/rooms/current") { c ->
            val r = roomOf(c.user.uid) ?: return@route mapOf("in_room" to false)
            mapOf("in_room" to true, "host" to (r.hostUid == c.user.uid), "room" to view(r, c.user))
        }
        s.route("POST", "/api/rooms/create") { c ->
            val u = c.user
            val own = rooms.values.firstOrNull { it.hostUid == u.uid }
            val r = own ?: Room((nextRid++).toString(), c.str("name").ifBlank { u.nick + "的房间" }, u.uid, u.nick,
                c.str("game").ifBlank { "ddz3" }, capacity(c.str("game").ifBlank { "ddz3" })).also { rooms[it.rid] = it }
            enter(r, u)
            s.log("房间 | ${u.nick} 开了「${r.name}」(${r.rid})" + if (own != null) "（原来那间）" else "")
            mapOf("rid" to r.rid, "name" to r.name, "game" to r.game, "seats" to r.seats, "existed" to (own != null))
        }
        s.route("POST", "/api/rooms/join") { c ->
            val u = c.user
            val r = rooms[c.str("rid")] ?: throw Refuse("这个房间已经没有了", "NO_ROOM", 404)
            if (r.pwd.isNotEmpty() && r.hostUid != u.uid && !r.members.containsKey(u.uid)) {
                if (c.str("pwd").isEmpty()) throw Refuse("这个房间上了锁，要输密码", "ROOM_LOCKED", 403)
                if (c.str("pwd") != r.pwd) throw Refuse("密码不对", "BAD_PWD", 403)
            }
            enter(r, u)
            push(r, "${u.nick} 进了房间", u.uid)
            mapOf("rid" to r.rid, "name" to r.name, "game" to r.game, "seats" to r.seats)
        }
        s.route("POST", "/api/rooms/leave") { c ->
            val u = c.user
            val r = roomOf(u.uid) ?: return@route mapOf("left" to false)
            leave(r, u.uid)
            mapOf("left" to true)
        }
        s.route("GET", "/api/rooms/members") { c ->
            val r = mine(c)
            mapOf("members" to r.members.map { (uid, nick) ->
                val i = r.seat.indexOfFirst { it.kind == "H" && it.uid == uid }
                mapOf("name" to nick, "uid" to uid, "seat" to i, "standing" to (i < 0), "host" to (uid == r.hostUid), "me" to (uid == c.user.uid))
            })
        }
        s.route("GET", "/api/rooms/table") { c ->
            val r = mine(c)
            // Who plays the next round: the host and the ready people, then bots in seat order, up to the game's seats.
            val need = capacityAtTable(r.game)
            val people = (0 until 9).filter { r.seat[it].kind == "H" && (r.seat[it].ready || r.seat[it].uid == r.hostUid) }
            val table = (people + (0 until 9).filter { r.seat[it].kind == "B" }.take(maxOf(0, need - people.size))).sorted()
            val ok = table.size == need
            mapOf("start" to ok, "need" to need, "why" to if (ok) "" else "还差 ${need - table.size} 个人",
                "table" to if (ok) table else emptyList(), "uids" to table.map { r.seat[it].uid.toIntOrNull() ?: 0 },
                "pids" to table.map { r.seat[it].pid }, "names" to table.map { r.seat[it].nick }, "host_seat" to r.seat.indexOfFirst { it.uid == r.hostUid },
                "not_ready" to (0 until 9).filter { r.seat[it].kind == "H" && !r.seat[it].ready && r.seat[it].uid != r.hostUid }
                    .map { mapOf("seat" to it, "name" to r.seat[it].nick) })
        }
        s.route("POST", "/api/rooms/seat") { c ->
            val r = mine(c)
            val uid = c.str("uid").ifBlank { c.user.uid }
            val to = c.int("seat", -1)
            if (uid != c.user.uid) boss(r, c.user, "switch")
            val nick = r.members[uid] ?: throw Refuse("他不在这个房间里", "NOT_IN_ROOM")
            val from = r.seat.indexOfFirst { it.kind == "H" && it.uid == uid }
            if (to < 0) {
                if (from >= 0) r.seat[from] = Seat(lock = r.seat[from].lock)
                push(r, "$nick 站起来了", c.user.uid)
                return@route mapOf("why" to "已经站起来了")
            }
            if (to >= 9) throw Refuse("没有这个位子", "BAD_SEAT")
            val t = r.seat[to]
            if (t.kind == "H" && t.uid != uid) throw Refuse("${to + 1} 号位已经有人了", "SEAT_TAKEN")
            if (t.lock && uid == c.user.uid && !isBoss(r, c.user, "switch")) throw Refuse("${to + 1} 号位锁上了", "SEAT_LOCKED")
            if (from >= 0 && from != to) r.seat[from] = Seat(lock = r.seat[from].lock)
            r.seat[to] = Seat("H", uid, pidOf(r, uid), nick, false, t.lock)
            push(r, "$nick 坐到 ${to + 1} 号位", c.user.uid)
            mapOf("why" to "坐到 ${to + 1} 号位了")
        }
        s.route("POST", "/api/rooms/bot") { c ->
            val r = mine(c)
            boss(r, c.user, "switch")
            val i = c.int("seat", -1)
            if (i !in 0 until 9) throw Refuse("没有这个位子", "BAD_SEAT")
            if (c.bool("on")) {
                if (r.seat[i].kind == "H") throw Refuse("${i + 1} 号位有人", "SEAT_TAKEN")
                r.seat[i] = Seat("B", nick = botName(r), ready = true)
            } else if (r.seat[i].kind == "B") r.seat[i] = Seat()
            push(r, if (c.bool("on")) "电脑${r.seat[i].nick}坐到 ${i + 1} 号位" else "${i + 1} 号位的电脑撤了", c.user.uid)
            mapOf("bot" to (r.seat[i].kind == "B"))
        }
        s.route("POST", "/api/rooms/fill") { c ->
            val r = mine(c)
            boss(r, c.user, "switch")
            var added = 0
            // Up to the game's seats at the table, on the empty unlocked seats in order.
            for (i in 0 until 9) if (r.seat.count { it.kind != "E" } < r.seats && r.seat[i].kind == "E" && !r.seat[i].lock) {
                r.seat[i] = Seat("B", nick = botName(r), ready = true); added++
            }
            if (added > 0) push(r, "电脑补了 $added 个位子", c.user.uid)
            mapOf("added" to added)
        }
        s.route("POST", "/api/rooms/seatlock") { c ->
            val r = mine(c)
            boss(r, c.user, "switch")
            val i = c.int("seat", -1)
            if (i !in 0 until 9) throw Refuse("没有这个位子", "BAD_SEAT")
            r.seat[i].lock = c.bool("on")
            push(r, null)
            mapOf("why" to if (c.bool("on")) "${i + 1} 号位锁上了" else "${i + 1} 号位解锁了")
        }
        s.route("POST", "/api/rooms/kick") { c ->
            val r = mine(c)
            boss(r, c.user, "kick")
            val i = c.int("seat", -1)
            val uid = if (i >= 0) r.seat.getOrNull(i)?.uid.orEmpty() else c.str("uid")
            val nick = r.members[uid] ?: throw Refuse("他不在这个房间里", "NOT_IN_ROOM")
            if (uid == r.hostUid) throw Refuse("房主请不走", "KICK_HOST")
            rt.toUser(uid, "KICKED", mapOf("rid" to r.rid, "why" to "${c.user.nick} 请你离开了房间"))
            leave(r, uid)
            mapOf("why" to "已经请 $nick 离开了", "ban_text" to "")
        }
        s.route("POST", "/api/rooms/invite") { c ->
            val r = mine(c)
            val to = s.users.byId(c.str("uid")) ?: throw Refuse("没有这个人", "NO_USER", 404)
            if (rt.ofUser(to.uid).isEmpty()) throw Refuse("${to.nick} 不在线", "OFFLINE")
            rt.toUser(to.uid, "INVITE", mapOf("rid" to r.rid, "name" to r.name, "uid" to c.user.uid, "nick" to c.user.nick))
            mapOf("why" to "已经邀请 ${to.nick} 了")
        }
        s.route("POST", "/api/rooms/game") { c ->
            val r = mine(c)
            boss(r, c.user, "switch")
            if (r.playing) throw Refuse("正在对局中，打完再换", "PLAYING")
            val g = c.str("game")
            if (s.area(ConfigArea::class.java).games.none { it[0] == g }) throw Refuse("没有这个玩法", "BAD_GAME")
            r.game = g
            r.seats = capacity(g)
            push(r, "换成了${s.area(ConfigArea::class.java).games.first { it[0] == g }[1]}", c.user.uid)
            mapOf("seats" to r.seats)
        }
        s.route("POST", "/api/rooms/settings") { c ->
            val r = mine(c)
            val changed = ArrayList<String>()
            if (c.body.containsKey("name")) { boss(r, c.user, "switch"); r.name = c.str("name").ifBlank { r.name }; changed.add("房间名叫「${r.name}」") }
            if (c.body.containsKey("timeout")) { boss(r, c.user, "switch"); r.timeout = c.int("timeout", 30).coerceIn(10, 120); changed.add("出牌超时 ${r.timeout} 秒") }
            if (c.body.containsKey("voice")) { boss(r, c.user, "switch"); r.voice = c.int("voice", 1) != 0; changed.add("自动准备" + if (r.voice) "开" else "关") }
            if (c.body.containsKey("lock")) {
                boss(r, c.user, "pwd")
                val p = c.str("lock")
                if (p.isNotEmpty() && !Regex("\\d{4}").matches(p)) throw Refuse("密码要 4 位数字", "BAD_PWD_FORMAT")
                r.pwd = p
                changed.add(if (p.isEmpty()) "密码去掉了" else "上了密码")
            }
            push(r, "房主改了设置：" + changed.joinToString("，"), c.user.uid)
            mapOf("changed" to changed, "why" to when {
                c.body.containsKey("lock") -> if (r.pwd.isEmpty()) "密码去掉了" else "密码设好了"
                else -> "改好了"
            })
        }
        // The room's background: "follow" / "black", or a picture of its library ("image").
        s.route("POST", "/api/rooms/bg/mode") { c ->
            val r = bgHost(c)
            r.bg = c.str("mode")
            push(r, if (r.bg == "black") "房间背景换成黑色了" else "房间背景跟随全局背景了", c.user.uid)
            mapOf("mode" to r.bg)
        }
        // A picture upload waits for review; the review (no admins here) passes a JPEG into the library and shows it,
        // when the state is next asked for.
        s.route("POST", "/api/rooms/bg") { c ->
            val r = bgHost(c)
            if (c.raw.isEmpty()) throw Refuse("没收到图片", "BAD_IMAGE")
            r.bgPending.add(c.raw)
            mapOf("pending" to true, "msg" to "")
        }
        s.route("POST", "/api/rooms/bg/pick") { c ->
            val r = bgHost(c)
            if (!r.bgPics.containsKey(c.str("id"))) throw Refuse("库里没有这张图", "NO_IMAGE", 404)
            r.bgNow = c.str("id"); r.bg = "image"
            push(r, "房间背景换了一张图", c.user.uid)
            emptyMap<String, Any?>()
        }
        s.route("GET", "/api/rooms/bg/state") { c ->
            val r = rooms[c.str("room")] ?: mine(c)
            for (p in r.bgPending) if (p.size > 3 && p[0] == 0xFF.toByte() && p[1] == 0xD8.toByte()) {
                r.bgNow = (r.bgPics.size + 1).toString(); r.bg = "image"
                r.bgPics[r.bgNow] = System.currentTimeMillis() / 1000 to p
            }
            r.bgPending.clear()
            mapOf("mode" to r.bg, "has_image" to r.bgNow.isNotEmpty(), "current" to r.bgNow, "pending" to 0,
                "list" to r.bgPics.map { mapOf("id" to it.key, "ts" to it.value.first) })
        }
        s.route("GET", "/api/rooms/bg/get") { c ->
            val r = rooms[c.str("room")] ?: throw Refuse("这个房间已经没有了", "NO_ROOM", 404)
            Bytes("image/jpeg", r.bgPics[c.str("id")]?.second ?: throw Refuse("库里没有这张图", "NO_IMAGE", 404))
        }
        s.route("POST", "/api/rooms/admins") { c ->
            val r = mine(c)
            if (r.hostUid != c.user.uid) throw Refuse("只有房主能设管理员", "NOT_HOST", 403)
            val uid = c.str("uid")
            if (c.bool("remove")) r.admins.remove(uid) else r.admins[uid] = c.list("features")
            push(r, null)
            mapOf("why" to "改好了")
        }
        // A READY line sets the sender's ready flag; a hand's start and end mark the room as playing.
        rt.handlers["READY"] = { link, m ->
            val r = rooms[link.room]
            val i = r?.seat?.indexOfFirst { it.kind == "H" && it.uid == link.user.uid } ?: -1
            if (r != null && i >= 0) { r.seat[i].ready = m["ready"] == "1"; push(r, null) }
        }
        // The host's hand lines go on as they came; its first bid or snapshot marks the room as playing, the end unmarks it.
        for (t in listOf("SNAP", "BID", "SETTLE", "ENDGAME")) rt.handlers[t] = { link, m ->
            rt.relay(link, t, m)
            val r = rooms[link.room]
            if (r != null && r.hostUid == link.user.uid && r.playing != (t == "SNAP" || t == "BID")) { r.playing = !r.playing; push(r, null) }
        }
        // A chat line goes to everyone in the room, the sender too, with the sender's name.
        rt.handlers["CHAT"] = { link, m ->
            m["uid"] = link.user.uid; m["nick"] = link.user.nick; m["from"] = link.pid
            if (link.room.isNotEmpty()) rt.toRoom(link.room, "CHAT", m)
        }
        // A room voice message: the audio is kept with the DM voices (one id space); a CHAT line tells the room.
        s.route("POST", "/api/rooms/voice") { c ->
            val u = c.user
            val r = mine(c)
            if (c.raw.isEmpty()) throw Refuse("语音是空的", "BAD_INPUT")
            val social = s.area(SocialArea::class.java)
            val mid = social.nextMid++
            social.voices[mid] = c.raw
            rt.toRoom(r.rid, "CHAT", mapOf("uid" to u.uid, "nick" to u.nick, "from" to pidOf(r, u.uid), "text" to "",
                "mid" to mid.toString(), "dur" to c.str("sec")))
            mapOf("mid" to mid)
        }
        s.route("GET", "/api/rooms/voice/get") { c ->
            Bytes("audio/mp4", s.area(SocialArea::class.java).voices[c.int("id", -1)] ?: throw Refuse("这条语音没有了", "NO_VOICE", 404))
        }
        // A room's link names its pid; the seat of that account takes it up (the pid goes out with the table).
        rt.openHandlers.add { link ->
            val r = rooms[link.room]
            if (r != null && r.members.containsKey(link.user.uid)) {
                r.seat.filter { it.kind == "H" && it.uid == link.user.uid }.forEach { it.pid = link.pid }
                push(r, null)
            }
        }
    }

    private fun capacity(game: String): Int =
        (s.area(ConfigArea::class.java).games.firstOrNull { it[0] == game }?.get(3) as? Int) ?: 3

    private fun capacityAtTable(game: String): Int =
        (s.area(ConfigArea::class.java).games.firstOrNull { it[0] == game }?.get(2) as? Int) ?: 3

    private fun roomOf(uid: String): Room? = rooms.values.firstOrNull { it.members.containsKey(uid) }

    private fun mine(c: Call): Room = roomOf(c.user.uid) ?: throw Refuse("你不在房间里", "NOT_IN_ROOM")
    /** The caller's room, when the caller is its host: only the host changes the room's background. */
    private fun bgHost(c: Call): Room = mine(c).also { if (it.hostUid != c.user.uid) throw Refuse("房间背景由房主来换", "NOT_HOST", 403) }

    private fun isBoss(r: Room, u: User, feature: String) = r.hostUid == u.uid || r.admins[u.uid]?.contains(feature) == true

    private fun boss(r: Room, u: User, feature: String) {
        if (!isBoss(r, u, feature)) throw Refuse("只有房主和有权限的管理员能这样做", "NO_PERM", 403)
    }

    private fun pidOf(r: Room, uid: String): String = s.realtime.inRoom(r.rid).firstOrNull { it.user.uid == uid }?.pid ?: ""

    private fun botName(r: Room): String {
        val names = listOf("小铁", "阿亮", "大牛", "叮当", "老周", "小满")
        return names.firstOrNull { n -> r.seat.none { it.kind == "B" && it.nick == n } } ?: "电脑"
    }

    /** [u] is in [r] (and no other room); the host sits down on the first free seat. */
    private fun enter(r: Room, u: User) {
        rooms.values.filter { it !== r && it.members.containsKey(u.uid) }.forEach { leave(it, u.uid) }
        r.members[u.uid] = u.nick
        if (r.hostUid == u.uid && r.seat.none { it.kind == "H" && it.uid == u.uid }) {
            val i = (0 until 9).firstOrNull { r.seat[it].kind == "E" } ?: return
            r.seat[i] = Seat("H", u.uid, pidOf(r, u.uid), u.nick)
        }
    }

    /** [uid] leaves [r]: the seat empties; the host leaving closes the room (everyone goes back to the lobby). */
    private fun leave(r: Room, uid: String) {
        val nick = r.members.remove(uid) ?: return
        for (i in r.seat.indices) if (r.seat[i].kind == "H" && r.seat[i].uid == uid) r.seat[i] = Seat(lock = r.seat[i].lock)
        if (uid == r.hostUid || r.members.isEmpty()) {
            rooms.remove(r.rid)
            s.log("房间 | 「${r.name}」(${r.rid}) 关了")
            s.realtime.toRoom(r.rid, "ROOM", mapOf("rid" to r.rid, "closed" to "1", "note" to "房主关了房间"))
        } else push(r, "$nick 离开了房间")
    }

    /** The room's state to everyone in it, with an optional [note] each of them says. */
    private fun push(r: Room, note: String?, by: String = "") {
        val m = LinkedHashMap<String, Any?>()
        m["rid"] = r.rid; m["name"] = r.name; m["host"] = r.hostUid; m["host_name"] = r.hostName; m["game"] = r.game
        m["seats"] = r.seats; m["playing"] = if (r.playing) "1" else "0"; m["timeout"] = r.timeout; m["locked"] = if (r.pwd.isEmpty()) "0" else "1"; m["voice"] = if (r.voice) "1" else "0"
        m["admins"] = r.admins.keys.toList()
        m["admperms"] = r.admins.entries.joinToString(";") { it.key + "=" + it.value.joinToString(",") }
        for (i in 0 until 9) with(r.seat[i]) { m["s$i"] = listOf(kind, uid, pid, if (ready) "1" else "0", if (lock) "1" else "0", nick).joinToString(",") }
        if (note != null) { m["note"] = note; m["by"] = by }
        s.realtime.toRoom(r.rid, "ROOM", m)
    }

    /** A room as the lobby and /current give it (parseRoomInfo reads the room's id under a blank key). */
    private fun view(r: Room, u: User): Map<String, Any?> = mapOf(
        "" to r.rid, "id" to r.rid, "name" to r.name, "host_name" to r.hostName, "host_uid" to r.hostUid, "game" to r.game,
        "seats" to r.seats, "filled" to r.seat.count { it.kind != "E" }, "playing" to r.playing,
        "online" to s.realtime.inRoom(r.rid).isNotEmpty(), "mine" to (r.hostUid == u.uid), "existed" to true,
        "admins" to r.admins.keys.toList(), "admperms" to r.admins.entries.joinToString(";") { it.key + "=" + it.value.joinToString(",") },
    )
}
