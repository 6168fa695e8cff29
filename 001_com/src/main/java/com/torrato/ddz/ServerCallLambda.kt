/*
 * Maps an integer case index to one no-argument action: reading a local setting, or calling a
 * server endpoint through ApiClient.requestWithRetry and turning the JSON-like reply into app
 * objects. The companion object makes one shared instance per index, and callers get each action
 * by invoking that instance. Some cases also change shared state as a side effect: AppSettings
 * account data, ApiClient's session and currentRoomId, FeatureFlags, AudioConfig2 and the saved
 * server game list. Results come back as Any?, so each caller must cast to the type its case
 * builds, or handle null from case 17.
 */
package com.torrato.ddz

/** 各服务端接口与本地设置读取的无参函数对象。 */
class ServerCallLambda(val caseIndex: Int) : () -> Any? {
    /**
     * Dispatches on caseIndex and does the work again on every call, with no caching. Request
     * errors are not caught except where a case wraps them, so they reach the caller.
     */
    override fun invoke(): Any? {
        when (caseIndex) {
            0 -> {
                return AppSettings.voiceKind.kind
            }
            // The checks run in order, so a server state of "pending" or "reject" wins even when a
            // local own avatar exists. The cached-avatar check is reached only for other states.
            1 -> {
                // 头像审核状态对应的提示文字
                val state = AppSettings.avatarState
                return when {
                    state == "pending" -> "已上传，等管理员审核"
                    state == "reject" -> "审核没通过，可以再传一张"
                    AvatarCache.hasOwnAvatar() -> "已经设好了"
                    else -> "还没设"
                }
            }
            2 -> {
                ApiClient.requestWithRetry("POST", "/api/account/avatar/clear", "{}")
                return Unit
            }
            3 -> {
                return ApiClient.requestWithRetry("GET", "/api/account/avatar/state", null)
                    .getString("state", "")
            }
            // Returns a Pair of a per-conversation unread map and the thread list.
            4 -> {
                // 私信：各会话未读数 + 会话列表
                val r = ApiClient.requestWithRetry("GET", "/api/dm", null)
                // LinkedHashMap keeps the keys in the order the server's unread map yields them; a
                // missing count becomes -1.
                val unread = LinkedHashMap<String, Int>()
                val unreadMap = r.getMap("unread")
                for (key in unreadMap.map.keys) unread[key] = unreadMap.getInt(-1, key)
                val threads = ArrayList<DmThread>()
                for (it in r.getMapList("threads")) {
                    val uid = it.getString("uid", "")
                    val nick = it.getString("nick", "")
                    val online = it.getBoolean("online", false)
                    val unreadCount = it.getInt(-1, "unread")
                    val kind = it.getString("kind", "text")
                    val body = it.getString("body", "")
                    it.getInt(-1, "mid")
                    it.getFloat("dur", 0f)
                    it.getLong("ts", 0)
                    it.getBoolean("mine", false)
                    threads.add(DmThread(uid, nick, online, unreadCount, kind, body))
                }
                return Pair(unread, threads)
            }
            // Builds one list with every incoming request first, then every outgoing one. The
            // third UserNote argument is true for incoming entries, and outgoing entries always
            // get an empty note.
            5 -> {
                val r = ApiClient.requestWithRetry("GET", "/api/friends/requests", null)
                val out = ArrayList<UserNote>()
                for (it in r.getMapList("incoming")) {
                    val from = AudioUtils.parseUserProfile2(it.getMap("from"))
                    val note = it.getString("note", "")
                    it.getLong("at", 0)
                    out.add(UserNote(from, note, true))
                }
                for (it in r.getMapList("outgoing")) {
                    val to = AudioUtils.parseUserProfile2(it.getMap("to"))
                    it.getLong("at", 0)
                    out.add(UserNote(to, "", false))
                }
                return out
            }
            6 -> {
                val r = ApiClient.requestWithRetry("GET", "/api/friends", null)
                val out = ArrayList<UserProfile2>()
                for (it in r.getMapList("friends")) out.add(AudioUtils.parseUserProfile2(it))
                return out
            }
            // Creates a guest account and stores its token and profile locally through
            // saveAccount, passing true as the last argument.
            7 -> {
                val r = ApiClient.requestWithRetry("POST", "/api/guest", mutableMapOf<Any?, Any?>(), 0)
                val u = r.getMap("user")
                u.getInt(-1, "id")
                // The nick falls back to the username when the reply has no "nick", e.g. username
                // "g123" with no nick gives nick "g123".
                val user = UserProfile(
                    u.getString("uid", ""), u.getString("username", ""),
                    u.getString("nick", u.getString("username", "")), u.getString("email", ""),
                    u.getString("phone", ""), u.getString("email_mask", ""),
                    u.getString("phone_mask", ""), u.getBoolean("guest", false)
                )
                AppSettings.saveAccount(
                    r.getString("token", ""), user.uid, u.getString("username", ""),
                    user.nick, u.getString("email", ""), u.getString("phone", ""), r.getString("point_key", ""), true
                )
                GameLog.account("账号 | 游客登录 ${u.getString("username", "")} uid=${user.uid}")
                return user
            }
            // runCatching swallows any logout failure, so the local session and account are
            // cleared and true is returned either way.
            8 -> {
                // 服务端登出失败也照样清掉本地账号
                runCatching { ApiClient.requestWithRetry("POST", "/api/logout", mutableMapOf<Any?, Any?>()) }
                ApiClient.setSession("")
                AppSettings.clearAccount()
                GameLog.account("账号 | 已退出登录")
                return true
            }
            // Unlike case 8, a failing request here throws before the session or account is
            // cleared. On success it returns "bye", which defaults to true.
            9 -> {
                val r = ApiClient.requestWithRetry("POST", "/api/logout_all", mutableMapOf<Any?, Any?>())
                ApiClient.setSession("")
                AppSettings.clearAccount()
                return r.getBoolean("bye", true)
            }
            // Returns a Pair of tracks and the server's "max", which defaults to 100.
            10 -> {
                val r = ApiClient.requestWithRetry("GET", "/api/music", null)
                val out = ArrayList<Track2>()
                // Durations are rounded to whole seconds and clamped at 0, e.g. sec 183.6 becomes
                // 184 and sec -2.4 becomes -2 and then 0. A negative byte count likewise becomes
                // 0.
                for (it in r.getMapList("music")) out.add(
                    Track2(
                        it.getInt(0, "id"),
                        it.getString("name", ""), Math.round(it.getFloat("sec", 0f).toDouble())
                            .toInt().coerceAtLeast(0),
                        it.getInt(0, "bytes").coerceAtLeast(0),
                        it.getString("ext", "mp3")
                    )
                )
                return Pair(out, r.getInt(100, "max"))
            }
            11 -> {
                val r = ApiClient.requestWithRetry("GET", "/api/users?online=1", null)
                val out = ArrayList<UserProfile2>()
                for (it in r.getMapList("users")) out.add(AudioUtils.parseUserProfile2(it))
                return out
            }
            12 -> return AudioUtils.parsePoints(ApiClient.requestWithRetry("GET", "/api/points", null))
            13 -> {
                // Returns the new total after the reset, or 0 when "total" is absent.
                return ApiClient.requestWithRetry("POST", "/api/points/reset", mutableMapOf<Any?, Any?>())
                    .getInt(0, "total")
            }
            14 -> {
                val r = ApiClient.requestWithRetry("GET", "/api/rank", null)
                val out = ArrayList<IdNameItem>()
                // Each IdNameItem takes the player count first, then the id and the name.
                for (it in r.getMapList("games")) out.add(
                    IdNameItem(
                        it.getInt(
                            0,
                            "players"
                        ), it.getString("id", ""), it.getString("name", "")
                    )
                )
                return out
            }
            15 -> {
                // 服务端下发的客户端配置；每一段单独读，读坏一段不影响其余
                val cfg = ApiClient.requestWithRetry("GET", "/api/client-config", null)
                // Takes a snapshot of the flags so that a log line is written only when this
                // update actually changed them.
                val oldFeatures = FeatureFlags.describeFlags()
                try {
                    val feats = cfg.getMap("features").map
                    // An empty features map leaves the current flags untouched rather than
                    // clearing them.
                    if (feats.isNotEmpty()) FeatureFlags.updateFlags(feats)
                } catch (t: Throwable) {
                    GameLog.network("联机 | 功能开关那一段读不了：${t.message}")
                }
                if (FeatureFlags.describeFlags() != oldFeatures) {
                    GameLog.network("联机 | 功能开关：${FeatureFlags.describeFlags()}")
                }
                try {
                    val a = cfg.getMap("audio")
                    if (a.map.isNotEmpty()) {
                        val desc = AudioConfig2.instance.applyConfig(a)
                        GameLog.network("联机 | 实时语音参数：$desc")
                    }
                } catch (t: Throwable) {
                    GameLog.network("联机 | 实时语音参数读不了：${t.message}")
                }
                try {
                    val net = cfg.getMap("net")
                    if (net.map.isNotEmpty()) {
                        val mode = net.getString("mode", "")
                        // setHosts gets the host array and mode together and returns the
                        // description that is logged.
                        val desc = AppSettings.setHosts(net.getStringArray("hosts"), mode)
                        GameLog.network("联机 | 网络通道：$desc")
                    }
                } catch (t: Throwable) {
                    GameLog.network("联机 | 网络通道读不了：${t.message}")
                }
                // 服务端下发的游戏目录
                try {
                    AudioUtils.saveServerList(cfg.getMapList("games"))
                } catch (t: Throwable) {
                    GameLog.network("联机 | 玩法目录读不了：${t.message}")
                }
                // "hidden" is read outside any try block, so an error here reaches the caller even
                // though the earlier sections caught theirs.
                return cfg.getStringArray("hidden")
            }
            16 -> {
                // 邮件验证的开关与参数
                val s = ApiClient.requestWithRetry("GET", "/api/mail/status", null, 0)
                s.getBoolean("enabled", false)
                val backend = s.getString("backend", "")
                val register = s.getBoolean("register", false)
                val changeEmail = s.getBoolean("change_email", false)
                val reset = s.getBoolean("reset", false)
                val codeLen = s.getInt(6, "code_len")
                val ttl = s.getInt(600, "ttl")
                s.getInt(60, "resend")
                // When "guest" is absent, guest access counts as allowed (true). When it is
                // present, its value is read with false as the fallback.
                val guest = if (s.has("guest")) s.getBoolean("guest", false) else true
                return VerifyConfig(backend, register, changeEmail, reset, codeLen, ttl, guest)
            }
            17 -> {
                // 当前所在房间；不在房间时返回 null
                val r = ApiClient.requestWithRetry("GET", "/api/rooms/current", null)
                // When the player is not in a room this returns null before currentRoomId is
                // touched, so any earlier id stays as it was.
                if (!r.getBoolean("in_room", false)) return null
                val rm = r.getMap("room")
                // 记下当前房间 id
                ApiClient.currentRoomId = rm.getString("id", "")
                // The host flag is read from the top-level reply, not from the room map. Missing
                // seats default to 3 and the game to "ddz3".
                return RoomInfo2(
                    rm.getString("id", ""), rm.getString("name", ""),
                    rm.getString("host_name", "房主"), rm.getString("host_uid", ""),
                    rm.getString("game", "ddz3"), rm.getInt(3, "seats"),
                    rm.getInt(-1, "filled"), rm.getBoolean("playing", false),
                    r.getBoolean("host", false), false, rm.getStringList("admins"),
                    Constants.parseGrants(rm.getString("admperms", ""))
                )
            }
            // Returns -1 when the reply has no "added" count.
            18 -> {
                // 填充空座，返回本次填进的人数
                return ApiClient.requestWithRetry("POST", "/api/rooms/fill", mutableMapOf<Any?, Any?>())
                    .getInt(-1, "added")
            }
            19 -> {
                // 离开当前房间
                val r = ApiClient.requestWithRetry("POST", "/api/rooms/leave", mutableMapOf<Any?, Any?>())
                // The stored room id is cleared only after the request succeeds; if it throws, the
                // id stays.
                ApiClient.currentRoomId = ""
                return r.getBoolean("left", true)
            }
            20 -> {
                val r = ApiClient.requestWithRetry("GET", "/api/rooms/members", null)
                val out = ArrayList<PlayerInfo>()
                // When "standing" is absent it is derived from the seat: seat -1 (or no seat)
                // means standing, seat 0 or higher means seated.
                for (it in r.getMapList("members")) out.add(
                    PlayerInfo(
                        it.getString("name", ""), it.getString("uid", ""),
                        it.getInt(-1, "seat"), it.getBoolean("standing", it.getInt(-1, "seat") < 0),
                        it.getBoolean("host", false), it.getBoolean("me", false)
                    )
                )
                return out
            }
            21 -> {
                val r = ApiClient.requestWithRetry("GET", "/api/rooms/table", null)
                val start = r.getBoolean("start", false)
                r.getInt(0, "need")
                val why = r.getString("why", "")
                val table = AudioUtils.parseList(r, "table")
                val uids = AudioUtils.parseList(r, "uids")
                val pids = r.getStringArray("pids")
                val names = r.getStringArray("names")
                val hostSeat = r.getInt(-1, "host_seat")
                val notReady = ArrayList<Pair<Int, String>>()
                // Each not-ready entry becomes a (seat, name) pair, with seat -1 when it is
                // missing.
                for (n in r.getMapList("not_ready")) notReady.add(
                    Pair(
                        n.getInt(
                            -1,
                            "seat"
                        ), n.getString("name", "")
                    )
                )
                return StatusSnapshot(
                    start,
                    why,
                    table,
                    uids,
                    pids,
                    names,
                    hostSeat,
                    notReady
                )
            }
            22 -> {
                // 离开牌局，返回时长与积分结算
                val r = ApiClient.requestWithRetry("POST", "/api/room/leave", mutableMapOf<Any?, Any?>())
                return CountRecord(
                    r.getString("note", ""),
                    r.getInt(0, "minutes"), r.getInt(0, "points"), r.getInt(0, "total")
                )
            }
            23 -> {
                val r = ApiClient.requestWithRetry("GET", "/api/rooms", null)
                val out = ArrayList<RoomInfo2>()
                for (it in r.getMapList("rooms")) out.add(AudioUtils.parseRoom(it))
                return out
            }
            24 -> {
                // 好友/私信角标计数
                val r = ApiClient.requestWithRetry("GET", "/api/social", null)
                // Every count defaults to -1 when the server omits it.
                return SocialState(
                    r.getInt(-1, "friends"), r.getInt(-1, "online"), r.getInt(-1, "requests"),
                    r.getInt(-1, "sys"), r.getInt(-1, "dm")
                )
            }
            25 -> {
                // WebSocket 地址；没有可用服务器时为空串
                return AppSettings.parseHostPort()?.let {
                    StringUtils.concat3(if (it.secure) "wss://" else "ws://", it.address(), "/ws")
                } ?: ""
            }
            26 -> return AppSettings.appTag
            27 -> return AppSettings.token
            else -> return AppSettings.orCreatePlayerId()
        }
    }

    /**
     * Each field wraps one case index, from 0 to 28, so callers share a single instance per action
     * instead of building new ones.
     */
    companion object {
        val sessionId: () -> Any? = ServerCallLambda(0)
        val pendingStatusText: () -> Any? = ServerCallLambda(1)
        val clearAvatarCall: () -> Any? = ServerCallLambda(2)
        val avatarState: () -> Any? = ServerCallLambda(3)
        val dmThreads: () -> Any? = ServerCallLambda(4)
        val friendRequests: () -> Any? = ServerCallLambda(5)
        val friendList: () -> Any? = ServerCallLambda(6)
        val guestLogin: () -> Any? = ServerCallLambda(7)
        val logout: () -> Any? = ServerCallLambda(8)
        val logoutAll: () -> Any? = ServerCallLambda(9)
        val musicList: () -> Any? = ServerCallLambda(10)
        val onlineUsers: () -> Any? = ServerCallLambda(11)
        val points: () -> Any? = ServerCallLambda(12)
        val resetPoints: () -> Any? = ServerCallLambda(13)
        val rankList: () -> Any? = ServerCallLambda(14)
        val clientConfig: () -> Any? = ServerCallLambda(15)
        val mailStatus: () -> Any? = ServerCallLambda(16)
        val currentRoom: () -> Any? = ServerCallLambda(17)
        val fillRoom: () -> Any? = ServerCallLambda(18)
        val leaveRoom: () -> Any? = ServerCallLambda(19)
        val roomMembers: () -> Any? = ServerCallLambda(20)
        val roomTable: () -> Any? = ServerCallLambda(21)
        val leaveRoomResult: () -> Any? = ServerCallLambda(22)
        val roomList: () -> Any? = ServerCallLambda(23)
        val socialCounts: () -> Any? = ServerCallLambda(24)
        val wsUrl: () -> Any? = ServerCallLambda(25)
        val appTag: () -> Any? = ServerCallLambda(26)
        val appVersion: () -> Any? = ServerCallLambda(27)
        /**
         * Index 28 has no branch of its own and is served by the else branch of invoke.
         */
        val appDefault: () -> Any? = ServerCallLambda(28)
    }
}
