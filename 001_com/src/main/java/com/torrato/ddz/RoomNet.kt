package com.torrato.ddz

import android.view.View

/**
 * The room's realtime messages (MainActivity.onNetMsg2): the server's room state and chat, and the online hand.
 * The room host's app runs the hand: it tells the room each move (BID, LORD, PLAY, PASS, SETTLE) and sends each
 * remote seat its SNAP (NetSender, netSnap); the others apply them to their own engine (applyRemote*) and send their
 * own moves up to the host as MOVE lines.
 */
object RoomNet {
    /** The hand (the host's serial) this guest plays, and the last turn it was told of. */
    var handGen = ""
    var turnKey = ""
}

/** The host tells the room one move of its running hand. */
fun MainActivity.netTell(type: String, vararg fields: Pair<String, Any>) {
    if (netGame && netHostSide) netOut?.broadcast(NetMessage(type, fields.associate { it.first to it.second.toString() }))
}

/**
 * nextTurn of an online hand: the host sends each remote seat its snapshot, and waits for a remote seat's move
 * (NetWaitTicker pushes it again and finally acts for it); a guest acts on its own turn only. True when the turn is
 * not this app's to play.
 */
fun MainActivity.netTurn(serial: Int): Boolean {
    val g = engine.api
    if (!netHostSide) return g.current != g.humanIndex
    netSnap()
    handler.removeCallbacksAndMessages(RoomNet)
    if (!isRemoteSeat(g.current)) return false
    clock.stop()
    netWaitN = 0
    handler.postAtTime(NetWaitTicker(serial, this), RoomNet, android.os.SystemClock.uptimeMillis() + 4000)
    return true
}

/** A guest's move goes up to the host; it comes back in the host's broadcast. */
fun MainActivity.netMove(act: String, vararg fields: Pair<String, Any>) {
    val m = NetMessage("MOVE", mapOf("act" to act, "seat" to netMyIndex.toString()) + fields.associate { it.first to it.second.toString() })
    if (!ApiClient.sendMessage(m)) { speaker.playSound("GiveError"); speak("还没连上服务器，这一手没发出去。"); return }
    clock.stop()
}

/** A guest's play: checked against the table here first, as the host's engine will. */
fun MainActivity.netPlay(cards: List<Card>) {
    val g = engine.api
    val p = PatternRules.recognize(cards, g.mode)
    val free = g.lastPattern == null || g.lastPlayer == g.humanIndex
    if (p == null || (!free && !PatternRules.beats(p, g.lastPattern))) {
        speaker.playSound("error"); Haptics.playError()
        speak(if (p == null) "这几张牌不成牌型。" else "压不过上一手。")
        return
    }
    netMove("play", "cards" to cards.joinToString(",") { it.id().toString() })
}

private fun cardsOf(m: NetMessage, k: String): List<Card> = m.getIntList(k).map { Cards.fromId(it) }

/** The server's room lines: the room's state (and its closing), chat, being asked out, an invitation. */
fun MainActivity.onRoomNet(m: NetMessage) {
    val me = AppSettings.getAccountUid()
    when (m.type) {
        "ROOM" -> {
            val room = srvRoom ?: return
            if (m.getString("rid", "") != srvRoomId) return
            if (m.isFlagSet("closed")) {
                if (!srvHost) { speak(m.getString("note", "房间关了。") + "。"); backToHallFromRoom() }
                return
            }
            room.applyPush(m)
            onRosterUpdated()
            val note = m.getString("note", "")
            if (note.isNotEmpty() && m.getString("by", "") != me) speak("$note。")
        }
        "CHAT" -> {
            val line = RoomChatLine(m.getString("uid", ""), m.getString("nick", ""), m.getString("text", ""),
                m.getString("emote", ""), m.getString("voice", ""), m.getIntOr(0, "mid"), m.getString("dur", "").toFloatOrNull() ?: 0f)
            srvChat.add(line)
            GameLog.flow("服务器房间 | ${line.describe()}")
            if (line.uid != me) speak(line.describe())
            onRosterUpdated()
        }
        "KICKED" -> {
            if (m.getString("rid", "") != srvRoomId) return
            speak(m.getString("why", "你被请出了房间") + "。")
            backToHallFromRoom()
        }
        "INVITE" -> {
            inviteRoomId = m.getString("rid", "")
            inviteRoomName = m.getString("name", "")
            speak("${m.getString("nick", "有人")} 邀请你去「$inviteRoomName」。")
            menu.visibility = View.VISIBLE
            menu.pushPopup("邀请", listOf(ActionItem("接受", "去「$inviteRoomName」", 'J', action = MenuAction(3, this)),
                ActionItem("不去", "", 'Q', action = MenuAction(4, this))), false)
        }
    }
}

/** The online hand's lines: MOVE at the host; SNAP and the host's moves at a guest. */
fun MainActivity.onHandNet(m: NetMessage) {
    // A guest's 要牌/停牌 at the host's 21 点 table.
    if (m.type == "MOVE" && bjOnline && netHostSide) {
        val seat = netPids.indexOf(m.getString("from", ""))
        if (seat >= 0 && bj?.current == seat) { if (m.getString("act", "") == "hit") bjDoHit(seat) else bjDoStand(seat) }
        return
    }
    if (m.type == "MOVE") {
        if (!netGame || !netHostSide || !running) return
        val g = engine.api
        val seat = netPids.indexOf(m.getString("from", ""))
        if (seat < 0 || seat != g.current) return
        when (m.getString("act", "")) {
            "bid" -> applyBid(seat, m.getIntOr(0, "score"))
            "pass" -> if (g.pass(seat).ok) { announcePass(seat); val serial = gen; handler.postDelayed({ nextTurn(serial) }, 300) }
            "play" -> applyPlay(seat, cardsOf(m, "cards"))
        }
        return
    }
    if (netHostSide && netGame) return
    if (m.type == "SNAP") { onSnap(m); return }
    if (!netGame) return
    val g = engine.api
    val seat = m.getIntOr(-1, "seat")
    val lines = ArrayList<ChatItem>()
    when (m.type) {
        "BID" -> {
            val score = m.getIntOr(0, "score")
            g.applyRemoteBid(seat, score)
            lines.add(TextPayload(g.callName(seat) + "：")); lines.addAll(announcer.bidPhrases(score, voiceOf(seat)))
        }
        "LORD" -> {
            g.applyRemoteLandlord(seat, cardsOf(m, "bottom"), m.getIntOr(1, "base"))
            lines.add(TextPayload(Oral.landlordSet(g.callName(seat), g.baseScore, g.bottom)))
            table.setStatus("")
        }
        "PASS" -> { g.applyRemotePass(seat); announcePass(seat); return }
        "PLAY" -> {
            val cards = cardsOf(m, "cards")
            val p = PatternRules.recognize(cards, g.mode) ?: return
            g.applyRemotePlay(seat, cards, p)
            if (seat == g.humanIndex) { clock.stop(); table.clearSelections(); Haptics.playOutCard() }
            speaker.playSound(if (p.isBomb) "bombSfx" else if (seat == g.humanIndex) "play" else "chime_down")
            lines.add(TextPayload(g.callName(seat) + "出：")); lines.addAll(announcer.patternPhrases(p, voiceOf(seat)))
            val left = g.handOf(seat).size
            if (left in 1..2 && seat != g.humanIndex) lines.add(TextPayload("${g.callName(seat)}只剩${left}张牌了！"))
        }
        "SETTLE" -> {
            g.applyRemoteSettle(m.getIntOr(0, "winner"), m.getIntOr(1, "base"), m.getIntOr(1, "mult"), m.isFlagSet("spring"), m.getIntList("scores"))
            finishHand()
            return
        }
        "ENDGAME" -> {
            gen++; running = false; roundLive = false; netGame = false; clock.stop()
            if (bjOnline) leaveBjTable()
            if (onTableSurface()) table.visibility = View.GONE
            srvRoom?.playing = false
            speak("房主结束了这一局。")
            showRoom()
            return
        }
    }
    hostAnnounce(lines, false)
    TableView.refreshHand(table)
}

/** The host's snapshot of the hand for this seat: a new hand is dealt onto the table, a running one is brought in line. */
private fun MainActivity.onSnap(m: NetMessage) {
    val room = srvRoom ?: return
    val seat = m.getIntOr(0, "seat")
    val phase = Phase.valueOf(m.getString("phase", "BIDDING"))
    val fresh = !netGame || !running || RoomNet.handGen != m.getString("gen", "")
    if (fresh) {
        if (phase == Phase.SETTLED) return
        val session = GameSession(room.gameDef.deckMode ?: DeckMode.THREE_PLAYER, System.nanoTime(), m.getString("names", "").split(","), seat)
        session.api.newGame()
        engine = session
        netGame = true; netHostSide = false; netMyIndex = seat
        room.playing = true
        RoomNet.handGen = m.getString("gen", "")
    }
    val g = engine.api
    g.setMyHand(cardsOf(m, "hand"))
    g.applyRemoteSnapshot(phase, m.getIntOr(0, "cur"), m.getIntOr(-1, "landlord"), m.getIntOr(1, "base"), m.getIntOr(1, "mult"),
        m.getIntList("bids"), m.getIntList("counts"), m.getIntOr(-1, "last"), cardsOf(m, "lastCards"))
    val key = listOf("gen", "phase", "cur", "counts", "last").joinToString("|") { m.getString(it, "") }
    if (fresh) { RoomNet.turnKey = key; beginHand("开始${room.gameDef.label}。"); return }
    TableView.refreshHand(table)
    if (key != RoomNet.turnKey && g.current == g.humanIndex) { RoomNet.turnKey = key; if (autoPlay) nextTurn(gen) else humanTurn() }
    RoomNet.turnKey = key
}
