// Stand-in for the game's server (not the real server): friends, friend requests, DMs, system chat, user search.
package stubserver

/**
 * Friends and requests, direct messages (text and voice), the system chat with the admin, user search and the
 * social badge counts. A request or a DM is pushed over /ws to the other account's links (FRIEND / DM), so the
 * app reloads its social state at once.
 */
class SocialArea : Area {
    class Req(val from: Int, val to: Int, val note: String, val at: Long)
    class Dm(val id: Int, val from: Int, val to: Int, val kind: String, val body: String, val mid: Int, val dur: Double, val ts: Long) {
        var read = false
    }
    class Sys(val key: String, val mine: Boolean, val body: String, val title: String, val ts: Long)

    /** user id -> friend ids (both ways). */
    val friends = HashMap<Int, MutableSet<Int>>()
    val requests = ArrayList<Req>()
    val dms = ArrayList<Dm>()
    /** Voice DM bytes by message id (mid). */
    val voices = HashMap<Int, ByteArray>()
    /** user id -> that account's system chat, oldest first; and how many of it are unread. */
    val sys = HashMap<Int, MutableList<Sys>>()
    val sysUnread = HashMap<Int, Int>()
    private var nextDm = 1
    var nextMid = 1

    private lateinit var s: StubServer

    private fun now() = System.currentTimeMillis() / 1000

    fun friendsOf(id: Int): MutableSet<Int> = friends.getOrPut(id) { LinkedHashSet() }

    fun isOnline(u: User) = s.realtime.ofUser(u.uid).isNotEmpty()

    /** The user object with the fields that depend on who asks. */
    fun userJson(viewer: User, u: User): LinkedHashMap<String, Any?> {
        val m = u.toJson(false)
        m["online"] = isOnline(u)
        // The room of the account's open realtime link ("" in the lobby).
        m["room"] = s.realtime.ofUser(u.uid).map { it.room }.firstOrNull { it.isNotEmpty() } ?: ""
        m["is_friend"] = u.id in friendsOf(viewer.id)
        m["requested"] = requests.any { it.from == viewer.id && it.to == u.id }
        m["incoming"] = requests.any { it.from == u.id && it.to == viewer.id }
        return m
    }

    private fun other(c: Call, key: String): User {
        val u = s.users.byId(c.str(key)) ?: throw Refuse("没有这个编号的人", "NO_USER", 404)
        if (u.id == c.user.id) throw Refuse("这是你自己", "SELF")
        return u
    }

    private fun dmJson(me: User, d: Dm) = mapOf(
        "id" to d.id, "mine" to (d.from == me.id), "kind" to d.kind, "body" to d.body,
        "mid" to d.mid, "dur" to d.dur, "ts" to d.ts,
    )

    private fun unreadDms(me: User): Map<String, Int> {
        val out = LinkedHashMap<String, Int>()
        for (d in dms) if (d.to == me.id && !d.read) out[d.from.toString()] = (out[d.from.toString()] ?: 0) + 1
        return out
    }

    private fun addDm(from: User, to: User, kind: String, body: String, mid: Int, dur: Double): Dm {
        val d = Dm(nextDm++, from.id, to.id, kind, body, mid, dur, now())
        dms.add(d)
        s.realtime.toUser(to.uid, "DM", mapOf("uid" to from.uid, "nick" to from.nick, "id" to d.id))
        return d
    }

    override fun register(s: StubServer) {
        this.s = s
        // Last seen: when the account's last link closed.
        s.realtime.closeHandlers.add { it.user.lastSeenAt = now() }
        s.route("GET", "/api/social") { c ->
            val me = c.user
            val fs = friendsOf(me.id).mapNotNull { s.users.all[it] }
            mapOf(
                "friends" to fs.size,
                "online" to fs.count { isOnline(it) },
                "requests" to requests.count { it.to == me.id },
                "sys" to (sysUnread[me.id] ?: 0),
                "dm" to unreadDms(me).values.sum(),
            )
        }

        // ---- friends ----
        s.route("GET", "/api/friends") { c ->
            val me = c.user
            // Online friends first.
            val fs = friendsOf(me.id).mapNotNull { s.users.all[it] }.sortedBy { if (isOnline(it)) 0 else 1 }
            mapOf("friends" to fs.map { userJson(me, it) })
        }
        s.route("GET", "/api/friends/requests") { c ->
            val me = c.user
            mapOf(
                "incoming" to requests.filter { it.to == me.id }.mapNotNull { r ->
                    s.users.all[r.from]?.let { mapOf("from" to userJson(me, it), "note" to r.note, "at" to r.at) }
                },
                "outgoing" to requests.filter { it.from == me.id }.mapNotNull { r ->
                    s.users.all[r.to]?.let { mapOf("to" to userJson(me, it), "at" to r.at) }
                },
            )
        }
        s.route("POST", "/api/friends/request") { c ->
            val me = c.user
            val u = other(c, "uid")
            when {
                u.id in friendsOf(me.id) -> mapOf("why" to "${u.nick} 已经是你的好友了")
                requests.any { it.from == me.id && it.to == u.id } -> mapOf("why" to "已经申请过了，等 ${u.nick} 同意")
                else -> {
                    requests.add(Req(me.id, u.id, c.str("note").trim().take(40), now()))
                    s.realtime.toUser(u.uid, "FRIEND", mapOf("uid" to me.uid, "nick" to me.nick, "what" to "request"))
                    mapOf("why" to "好友申请已经发给 ${u.nick} 了，等他同意")
                }
            }
        }
        s.route("POST", "/api/friends/accept") { c ->
            val me = c.user
            val u = other(c, "uid")
            if (requests.none { it.from == u.id && it.to == me.id }) throw Refuse("${u.nick} 没有申请加你，或者申请已经处理过了", "NO_REQUEST")
            requests.removeIf { (it.from == u.id && it.to == me.id) || (it.from == me.id && it.to == u.id) }
            friendsOf(me.id).add(u.id)
            friendsOf(u.id).add(me.id)
            s.realtime.toUser(u.uid, "FRIEND", mapOf("uid" to me.uid, "nick" to me.nick, "what" to "accept"))
            mapOf("why" to "已经和 ${u.nick} 成为好友了")
        }
        s.route("POST", "/api/friends/reject") { c ->
            val me = c.user
            val u = other(c, "uid")
            if (!requests.removeIf { it.from == u.id && it.to == me.id }) throw Refuse("这条申请已经处理过了", "NO_REQUEST")
            mapOf("why" to "已经拒绝了 ${u.nick} 的申请")
        }
        s.route("POST", "/api/friends/remove") { c ->
            val me = c.user
            val u = other(c, "uid")
            if (!friendsOf(me.id).remove(u.id)) throw Refuse("${u.nick} 本来就不是你的好友", "NOT_FRIEND")
            friendsOf(u.id).remove(me.id)
            mapOf("why" to "已经把 ${u.nick} 从好友里删掉了")
        }

        // ---- users and search ----
        s.route("GET", "/api/users") { c ->
            val me = c.user
            val online = c.bool("online")
            mapOf("users" to s.users.all.values.filter { it.id != me.id && (!online || isOnline(it)) }.map { userJson(me, it) })
        }
        s.route("GET", "/api/search") { c ->
            val me = c.user
            val uid = c.str("uid").trim()
            if (uid.isNotEmpty()) {
                val u = s.users.byId(uid) ?: throw Refuse("没有编号是 $uid 的人", "NO_USER", 404)
                return@route mapOf("user" to userJson(me, u))
            }
            val q = c.str("q").trim()
            if (q.isEmpty()) throw Refuse("要搜的内容是空的", "BAD_INPUT")
            val hits = s.users.all.values.filter { it.id != me.id && (it.uid == q || it.nick.contains(q, true) || it.username.contains(q, true)) }
            mapOf("users" to hits.take(30).map { userJson(me, it) })
        }

        // ---- direct messages ----
        s.route("GET", "/api/dm") { c ->
            val me = c.user
            val unread = unreadDms(me)
            // One thread per peer, the newest message of each, newest thread first.
            val last = LinkedHashMap<Int, Dm>()
            for (d in dms) if (d.from == me.id || d.to == me.id) last[if (d.from == me.id) d.to else d.from] = d
            val threads = last.entries.sortedByDescending { it.value.id }.mapNotNull { (peer, d) ->
                val u = s.users.all[peer] ?: return@mapNotNull null
                mapOf("uid" to u.uid, "nick" to u.nick, "online" to isOnline(u), "unread" to (unread[u.uid] ?: 0)) + dmJson(me, d)
            }
            mapOf("unread" to unread, "threads" to threads)
        }
        s.route("GET", "/api/dm/history") { c ->
            val me = c.user
            val peer = s.users.byId(c.str("peer")) ?: throw Refuse("没有这个编号的人", "NO_USER", 404)
            val limit = c.int("limit", 50).coerceIn(1, 200)
            val before = c.int("before", 0)
            val mine = dms.filter {
                ((it.from == me.id && it.to == peer.id) || (it.from == peer.id && it.to == me.id)) && (before <= 0 || it.id < before)
            }
            // The newest [limit] before the cursor, oldest first.
            mapOf("msgs" to mine.takeLast(limit).map { dmJson(me, it) })
        }
        s.route("POST", "/api/dm") { c ->
            val me = c.user
            val to = other(c, "to")
            val text = c.str("text").trim()
            if (text.isEmpty()) throw Refuse("消息是空的", "BAD_INPUT")
            mapOf("id" to addDm(me, to, "text", text, -1, 0.0).id)
        }
        s.route("POST", "/api/dm/read") { c ->
            val me = c.user
            val peer = c.str("peer")
            var n = 0
            for (d in dms) if (d.to == me.id && d.from.toString() == peer && !d.read) { d.read = true; n++ }
            mapOf("cleared" to n)
        }
        s.route("POST", "/api/dm/voice") { c ->
            val me = c.user
            val to = other(c, "to")
            if (c.raw.isEmpty()) throw Refuse("语音是空的", "BAD_INPUT")
            val mid = nextMid++
            voices[mid] = c.raw
            addDm(me, to, "voice", "", mid, c.str("sec").toDoubleOrNull() ?: 0.0)
            mapOf("mid" to mid)
        }

        // ---- system chat (the account and the server's admin) ----
        s.route("GET", "/api/syschat") { c ->
            val me = c.user
            val before = c.str("before_ts").toLongOrNull() ?: 0L
            val limit = c.int("limit", 50).coerceIn(1, 200)
            val all = (sys[me.id] ?: emptyList<Sys>()).filter { before <= 0 || it.ts < before }
            mapOf(
                "msgs" to all.takeLast(limit).map { mapOf("key" to it.key, "mine" to it.mine, "body" to it.body, "title" to it.title, "ts" to it.ts) },
                "more" to (all.size > limit),
                "unread" to (sysUnread[me.id] ?: 0),
            )
        }
        s.route("POST", "/api/syschat") { c ->
            val me = c.user
            val text = c.str("text").trim()
            if (text.isEmpty()) throw Refuse("消息是空的", "BAD_INPUT")
            val list = sys.getOrPut(me.id) { ArrayList() }
            val ts = now()
            list.add(Sys("u${list.size + 1}", true, text, "", ts))
            s.log("syschat | ${me.nick}（${me.uid}）写给管理员：$text")
            mapOf("ts" to ts)
        }
        s.route("POST", "/api/syschat/read") { c ->
            sysUnread[c.user.id] = 0
            mapOf("unread" to 0)
        }
    }
}
