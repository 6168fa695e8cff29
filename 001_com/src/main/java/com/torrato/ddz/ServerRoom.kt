/*
 * Mirrors one room's state as delivered by applyPush and decides whether the local player may
 * ready up and whether a round can start. applyPush overwrites the room fields and the nine seats
 * from a NetMessage. It and setPlayerReady both bump readyRevision, so observers can spot new
 * state by comparing that counter. Every seat-count rule goes through getGameDef, which
 * re-resolves gameId via GameModeParser on each call, so a game change in a push applies at once.
 * canStart and setPlayerReady rely on buildStartStatus and checkCanReady, which return a yes/no
 * verdict with a user-facing Chinese message.
 */
package com.torrato.ddz

import kotlin.text.иıa

class ServerRoom(val roomId: String, var roomName: String) {
    /**
     * getPlayerCount honours this only when it is in 1..9; any other value falls back to the game
     * definition's rank.
     */
    var playerCountOverride = 0
    var started = false
    var chatMode = false
    var playing = false

    /** 每次有人改变准备状态就加一 */
    var readyRevision = 0
    var hostName = ""

    /** 固定 9 座 */
    val seats = ArrayList<Seat>(9).apply {
        repeat(9) {
            add(Seat().apply {
                status = PlayerKind.EMPTY
                pid = ""
                userId = ""
                nickname = ""
            })
        }
    }
    var gameId: String = GameModeParser.resolvePreset(GameModeParser.presets[0].key).key
    var hostUid = ""

    /** 本局允许的玩家 uid。空表示全员都是玩家 */
    var allowedUids: Set<String> = emptySet()
    var timeoutSeconds: Int = 30
    var autoReady = true
    var hostMessage: String = ""
    var seatMap: Map<String, Int> = emptyMap()
    var reservedUids: List<String> = emptyList()
    var emotesByUid: Map<String, Set<String>> = emptyMap()
    var phase: RoomSettings = RoomSettings.EMPTY

    /**
     * The gameDef property's JVM getter would also be named getGameDef, so this rename avoids a
     * signature clash.
     */
    @JvmName("gameDefOf")
    fun getGameDef(): SeatInfo2 = GameModeParser.resolvePreset(gameId)

    val gameDef: SeatInfo2 get() = getGameDef()
    val name: String get() = roomName

    /** The room's background music (the same state as [phase]). */
    var bgm: BgmState
        get() = phase
        set(v) { phase = v }
    val bgmPhase: BgmState get() = phase

    /** A round is being played. */
    val gameplay: Boolean get() = playing

    /** The short room code spoken on the info slot; blank speaks the room id. */
    var chatHint = ""

    /** Humans counted in as the roster arrives. */
    var humanCount = 0

    /** Admin grants from the room's admperms: uid to its features (start/switch/bgm/pwd/kick). */
    var grants: Map<String, Set<String>> = emptyMap()

    /** (can start, why not). */
    fun getStartHint(): Pair<Boolean, String> = canStart()

    fun countHumans() = seats.count { it.status == PlayerKind.HUMAN }
    fun countSeated() = seats.count { it.status != PlayerKind.EMPTY }
    fun countBots() = seats.count { it.status == PlayerKind.BOT }

    fun findLocalSeat(): Seat? = seats.firstOrNull { isLocalPlayer(it) }

    fun indexOfLocalSeat(): Int = seats.indexOfFirst { isLocalPlayer(it) }

    fun getSeat(i: Int): Seat = seats[i]

    /** Seat [i], or null past the nine seats. */
    fun seatAt(i: Int): Seat? = seats.getOrNull(i)

    /**
     * Returns (accepted, resulting ready state, message). Asking for the current state succeeds
     * without bumping readyRevision; un-readying is never refused, while readying first passes
     * checkCanReady for the seat's index.
     */
    fun setPlayerReady(pid: String, ready: Boolean): Triple<Boolean, Boolean, String> {
        val seat = seats.firstOrNull { it.pid == pid && it.status != PlayerKind.EMPTY }
        if (seat == null) {
            return Triple(false, false, "你还没坐下，先找个位子坐下。")
        }
        if (seat.status != PlayerKind.HUMAN) {
            return Triple(false, false, "这一格不是你的位子。")
        }
        if (seat.ready == ready) {
            return Triple(true, ready, "")
        }
        if (ready) {
            val (ok, msg) = checkCanReady(indexOfPlayer(pid))
            if (!ok) {
                return Triple(false, false, msg)
            }
        }
        seat.ready = ready
        readyRevision++
        return Triple(true, ready, "")
    }

    /**
     * The server's room state (its "ROOM" line): name, host, game, seats (s0..s8 = "kind,uid,pid,ready,lock,nick",
     * kind E/H/B), playing, turn time, password lock, admins and their grants.
     */
    fun applyPush(m: NetMessage) {
        // Most reads pass the current value as the default, so an absent key keeps it; playing and
        // started are recomputed from their flags on every push, and reservedUids and grants are
        // replaced outright.
        roomName = m.getString("name", roomName)
        hostUid = m.getString("host", hostUid)
        hostName = m.getString("host_name", hostName)
        gameId = m.getString("game", gameId)
        playerCountOverride = m.getIntOr(playerCountOverride, "seats")
        playing = m.isFlagSet("playing")
        timeoutSeconds = m.getIntOr(timeoutSeconds, "timeout")
        started = m.isFlagSet("locked")
        // autoReady is on only when voice equals "1"; the default mirrors the current autoReady.
        autoReady = m.getString("voice", if (autoReady) "1" else "0") == "1"
        reservedUids = m.getList("admins")
        grants = Constants.parseGrants(m.getString("admperms", ""))
        for (i in seats.indices) {
            // limit = 6 keeps commas inside the nickname: "H,u1,p1,1,0,a,b" yields nick "a,b". A
            // seat string with fewer than six fields leaves that seat unchanged.
            val f = m.getString("s$i", "").split(',', limit = 6)
            if (f.size < 6) continue
            val s = seats[i]
            s.status = when (f[0]) { "H" -> PlayerKind.HUMAN; "B" -> PlayerKind.BOT; else -> PlayerKind.EMPTY }
            s.userId = f[1]; s.playerId = f[2]; s.ready = f[3] == "1"; s.locked = f[4] == "1"; s.nickname = f[5]
        }
        humanCount = countHumans()
        // Bumped on every push, even one that changes nothing.
        readyRevision++
    }

    fun getPlayerCount(): Int {
        val po = playerCountOverride
        // Example: override 0 with a rank-3 game gives 3; override 12 also gives 3.
        return if (po in 1..9) po else getGameDef().rank
    }

    fun isHost(seat: Seat): Boolean = hostUid.isNotBlank() && seat.userId.isNotBlank() && seat.userId == hostUid

    fun getRequiredPlayers(): Int {
        val def = getGameDef()
        // Non-chat games clamp level to 1..player count, e.g. level 5 with 4 players needs 4.
        return if (def.isChat) getPlayerCount() else def.level.coerceIn(1, getPlayerCount())
    }

    /**
     * Bots count as ready whatever their ready flag says.
     */
    fun countReady() = seats.count { it.status != PlayerKind.EMPTY && (it.ready || it.status == PlayerKind.BOT) }

    /** 返回指定玩家当前坐位索引，未匹配返回 -1。 */
    fun indexOfPlayer(pid: String): Int = seats.indexOfFirst { it.pid == pid && it.status != PlayerKind.EMPTY }

    /**
     * The host never qualifies here, even when listed in reservedUids.
     */
    fun canRejoin(seat: Seat): Boolean = seat.userId.isNotBlank() && reservedUids.contains(seat.userId) && !isHost(seat)

    /** 还没准备的真人昵称；allowedUids 非空时只算其中的玩家 */
    fun unreadyNames(): List<String> = seats
        .filter { it.status == PlayerKind.HUMAN && !it.ready && (allowedUids.isEmpty() || allowedUids.contains(it.userId)) }
        .map { it.nickname }

    /** 检查第 i 号座位（从 0 起）现在能否准备 */
    fun checkCanReady(i: Int): Pair<Boolean, String> {
        if (i < 0 || i >= 9) return false to "没有这个位子。"
        val seat = seats[i]
        if (seat.status == PlayerKind.EMPTY) return false to "${i + 1} 号位是空的，先坐下再准备。"
        if (seat.ready) return true to ""
        if (getGameDef().isChat) return false to "聊天模式没有牌局，不用准备，坐下就能聊。"
        // jump 和 taoyuan 按房间人数上限算，其它玩法按开局所需人数算
        val limit = if (getGameDef().isChat) {
            0
        } else if (getGameDef().key != "jump" && getGameDef().key != "taoyuan") {
            // Example: a non-jump game needing 3 with 3 ready humans refuses a fourth; bots never
            // take up these slots.
            getRequiredPlayers()
        } else {
            getPlayerCount()
        }
        val readyHumans = seats.count { it.status == PlayerKind.HUMAN && it.ready }
        if (readyHumans >= limit) {
            return false to "${getGameDef().label}已经够 ${limit} 个人了，等有人取消准备再上。"
        }
        return true to ""
    }

    fun emotesFor(uid: String): Set<String> {
        if (uid.isNotBlank()) {
            emotesByUid[uid]?.let { return it }
        }
        return emptySet()
    }

    fun canStart(): Pair<Boolean, String> {
        if (getGameDef().isChat) return false to "聊天模式没有牌局，坐下就能聊。"
        if (playing) return false to "正在对局中。"
        // Start is possible exactly when buildStartStatus returns a non-empty seat list.
        val status = buildStartStatus(this)
        return if (status.seatIndices.isNotEmpty()) true to "" else false to status.message
    }

    companion object {
        @JvmField
        val DEFAULT_BOT_NAMES = listOf("小铁", "阿亮", "大牛", "叮当", "老周", "小满")

        /**
         * 开局前检查：能开局时返回参与的座位索引，否则返回空列表和原因。
         */
        @JvmStatic
        fun buildStartStatus(room: ServerRoom): StartStatus {
            if (room.getGameDef().isChat) {
                return StartStatus(emptyList(), "聊天模式没有牌局，坐下就能聊。")
            }
            val required = room.getRequiredPlayers()
            val readyIdx = room.seats.indices.filter { idx ->
                val s = room.seats[idx]
                s.status == PlayerKind.HUMAN && s.ready
            }
            val hostIdx = room.seats.indexOfFirst { seat ->
                seat.status == PlayerKind.HUMAN && room.isHost(seat)
            }
            // A host uid is set but that host is not seated as a human, so nothing can start.
            if (room.hostUid.isNotBlank() && hostIdx < 0) {
                return StartStatus(emptyList(), "房主还没坐下，这一局开不了 —— 房主上桌了才能开始。")
            }
            val seated = readyIdx.toMutableList()
            // The seated host joins the lineup even when not ready.
            if (hostIdx >= 0 && !seated.contains(hostIdx)) seated.add(hostIdx)
            seated.sort()
            if (seated.size > required) {
                // The host is never named as an extra; the highest-indexed extras are. Example:
                // required 2, seated [0,3,5], host 3 gives extras [0,5], and takeLast(1) names
                // seat 5.
                val extras = seated - hostIdx
                val extraText = extras.takeLast(seated.size - required)
                    .joinToString("、", transform = SeatNameFormatter(room, 1))
                return StartStatus(
                    emptyList(),
                    "${room.getGameDef().label}只要 ${required} 个人，算上房主现在有 ${seated.size} 个人要打。多了也开不了，请 ${extraText} 先取消准备。"
                )
            }
            val botIdx = room.seats.indices.filter { idx -> room.seats[idx].status == PlayerKind.BOT }
            // Bots fill only the remaining gap, lowest index first: required 4, seated [1,2], bots
            // [0,5,7] gives [0,1,2,5].
            val playable = (seated + botIdx.take(required - seated.size)).sorted()
            if (playable.size >= required) return StartStatus(playable, "")

            val missing = required - playable.size
            val absentNames = room.seats.indices.mapNotNull { idx ->
                val s = room.seats[idx]
                // Names at most three unready humans, leaving out the local player and the host.
                if (s.status == PlayerKind.HUMAN && !s.ready && !isLocalPlayer(s) && idx != hostIdx) {
                    "${idx + 1} 号位 ${s.nickname}"
                } else {
                    null
                }
            }.take(3)
            val namesText = if (absentNames.isNotEmpty()) "现在还没准备：${absentNames.joinToString("、")}。" else ""
            val msg = "还差 ${missing} 个人准备才能开局（${room.getGameDef().label}要 ${required} 个），${namesText}坐好了点自己的头像，或者在房间任意位置双指双击，就能准备。"
            return StartStatus(emptyList(), msg)
        }

        /** 本机玩家判定：两边都有 uid 时按 uid 比对，否则按 pid 比对 */
        @JvmStatic
        fun isLocalPlayer(seat: Seat?): Boolean {
            if (seat == null || seat.status != PlayerKind.HUMAN) return false
            val uid = LocalProfile.uid()
            // When both uids are present they decide alone, even if the pids would match.
            if (uid.isNotBlank() && seat.userId.isNotBlank()) return seat.userId == uid
            if (seat.pid.isBlank()) return false
            val pid = LocalProfile.pid()
            if (pid.isBlank()) return false
            // Otherwise the pids match when equal outright or when иıa('-') gives the same result
            // on both.
            return seat.pid == pid || seat.pid.иıa('-') == pid.иıa('-')
        }
    }
}
