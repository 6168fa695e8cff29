/*
 * Runs one of several deferred actions picked by an integer kind. Kinds 0 to 4 are small UI
 * actions on the main activity, seats or recorder, and any other kind downloads one song's
 * segments over P2P. The download fetches a segment manifest and marks pieces already cached
 * locally. It then claims up to four leases to connect to peers, keeps up to two pieces in flight
 * per uplink, verifies and stores what arrives, and renews and finally releases the leases. A
 * failed attempt is retried with growing waits, stopping once P2P shuts down or the current room
 * changes. Shared state lives in P2pManager.
 */
package com.torrato.ddz

import android.content.Context
import app.p2p.ClaimResult
import app.p2p.Lease
import app.p2p.PeerKind
import java.util.concurrent.TimeUnit
import p2p.Budget

// 按 kind 分派的几种动作：0~4 是界面上的小动作，其余是 P2P 拉取一首歌
class P2pActionLambda private constructor(private val kind: Int, private val key: Int, private val c: Any?, private val room: Any?) : () -> Any? {
    /**
     * Always builds kind 2, with the seat stored in the c slot and the activity in the room slot,
     * which is why kind 2 casts them that way round.
     */
    constructor(key: Int, it: MainActivity, u: Seat) : this(2, key, u, it)

    /**
     * The context goes into c, so this form suits the download kinds, which cast c to Context.
     */
    constructor(context: Context, room: Any?, key: Int, kind: Int) : this(kind, key, context, room)

    /**
     * Here the caller chooses c freely and the string becomes room, as kinds 0 and 1 expect; a
     * mismatched pairing fails with ClassCastException at the casts in invoke.
     */
    constructor(room: String, key: Int, kind: Int, c: Any?) : this(kind, key, c, room)

    /**
     * Whatever the kind, the result is Unit; kind 0 only posts to the main handler and does not
     * wait for the task to run.
     */
    override fun invoke(): Any? {
        when (kind) {
            // Kind 0 hands the recorder and string to LeftSayTask on the main thread's handler
            // rather than running it here.
            0 -> BackgroundMusicPlayer.mainHandler.post(LeftSayTask(key, 0, c as Recorder, room as String))
            1 -> {
                val a = this.c as MainActivity
                // The device is stored before the tone plays, so the watchdog started below and
                // later code see the newly chosen device.
                a.lastToneDevice = key
                a.speak("测试音改用" + (room as String) + "。")
                AudioTrackManager.startWatchdog(a.speaker, 1, key, 6)
            }

            2 -> {
                val u = c as Seat
                // Asks for the seat's locked flag to be flipped, sending the opposite of the
                // current seatLocked. The reply is handled in SeatInputCallback.
                HttpClient.runAsync(
                    BotRequest(key, 1, !u.seatLocked),
                    SeatInputCallback(key, room as MainActivity, u)
                )
                // The popup closes at once, without waiting for the async request to answer.
                room.closeSeatPopup(key)
            }

            3 -> {
                val seat = room as SeatInfo
                val uid = seat.uid
                val key1 = c as MainActivity
                val n = seat.name
                // Passes the chosen seat's uid and name together with key, then closes the same
                // popup.
                key1.seatOther(uid, n, key)
                key1.closeSeatPopup(key)
            }

            4 -> {
                val target = c as MainActivity
                target.inviteTo(room as AdminHit)
                target.closeSeatPopup(key)
            }

            else -> {
                val ctx = c as Context
                val roomKey = room as String

                var success = false
                var round = 0
                // At most three rounds (0, 1, 2), and each is re-checked against P2P still being
                // initialised and the room key still being current, so a stale request stops by
                // itself.
                retry@ while (round < 3 && P2pManager.initCount != 0 && P2pManager.currentRoomKey == roomKey) {
                    val swarmApi = P2pManager.swarm
                    if (swarmApi != null) {
                        val factory = P2pManager.peerFactory
                        if (factory != null) {
                            val manifest = swarmApi.fetchManifest(roomKey)
                            if (manifest == null) {
                                Logger.network("P2P | $roomKey 拿不到分片清单，这首不传")
                            } else {
                                // The manifest is cached even when the piece index check below
                                // fails.
                                P2pManager.manifestCache[roomKey] = manifest
                                // Only continues when key is a valid index into the manifest's
                                // segments; otherwise the round ends without a session.
                                if (key < manifest.segs.size) {
                                    val session = P2pSession(
                                        roomKey,
                                        manifest,
                                        swarmApi,
                                        factory,
                                        P2pManager.getStunServers(),
                                        P2pBroadcaster(ctx, false),
                                        key,
                                        P2pManager.p2pLogger
                                    ).apply {
                                        // The gate's allowance in bytes per second; a non-positive
                                        // one falls back to 300000.
                                        timeoutMs = if (P2pManager.playState.allowBps > 0) P2pManager.playState.allowBps else 5 * 60 * 1000.0
                                        // Progress is reported through this callback as done count
                                        // and total piece count.
                                        callback = Callback3(1, roomKey)
                                    }

                                    // Published so other code can reach the running session; it is
                                    // cleared below only if it still points at this one.
                                    P2pManager.activeSession = session
                                    // 1) 先把本地已有的片标记上
                                    if (SegmentStore.hasCacheFile(ctx, roomKey, -1)) {
                                        // Index -1 is the same negative index used below for the
                                        // init piece, so a cached init file sets ready under the
                                        // occupancy lock.
                                        session.occupancy.run { synchronized(this) { ready = true } }
                                    }
                                    for (i in 0 until manifest.segs.size) {
                                        if (SegmentStore.hasCacheFile(session.sink.context, session.key, i)) session.occupancy.markPiece(i)
                                    }
                                    // 2) 已经全有了：不用拉
                                    session.callback?.invoke(session.occupancy.doneCount(), session.manifest.segs.size)
                                    // When every piece is already on disk, the cache is marked
                                    // done and no peer is contacted.
                                    if (session.occupancy.isFull()) {
                                        session.log("${session.key} 本地已完整（${session.manifest.segs.size} 片）")
                                        session.sink.markCacheDone(session.key)
                                        success = true
                                    } else {
                                        session.log("${session.key} 本地 ${session.occupancy.doneCount()}/${session.manifest.segs.size} 片，开始拉")

                                        // 3) 连多路上游，最多领 4 次租约，建连预算 25 秒
                                        data class Up(val channel: P2pChannel, val leaseId: String)
                                        val uplinks = java.util.ArrayList<Up>()
                                        val avoidFrom = java.util.ArrayList<Int>()
                                        // A 25-second wall-clock limit on the whole connection
                                        // phase, checked before each claim.
                                        val giveUp = System.currentTimeMillis() + 25_000L
                                        for (retry in 0 until 4) {
                                            if (session.stopped) break
                                            if (System.currentTimeMillis() > giveUp) {
                                                session.log("${session.key} 建连预算用完（已连 ${uplinks.size} 路）")
                                                break
                                            }
                                            // Uids already tried are sent as avoid only after the
                                            // first claim, so the server can hand out a different
                                            // source.
                                            val claimed = session.client.request("POST", "/api/rooms/p2p/claim",
                                                if (avoidFrom.isEmpty()) mapOf("h" to session.key)
                                                else linkedMapOf("h" to session.key, "avoid" to avoidFrom))
                                            var claim: ClaimResult? = null
                                            if (claimed != null) {
                                                val reason = claimed["reason"] as? String
                                                if (reason != null) {
                                                    // Any reason other than ok or full, including an
                                                    // unknown one, counts as nobody available.
                                                    var peerKind = when (reason) {
                                                        "ok" -> PeerKind.OK
                                                        "full" -> PeerKind.FULL
                                                        else -> PeerKind.NOBODY
                                                    }
                                                    @Suppress("UNCHECKED_CAST")
                                                    val leaseMap = claimed["lease"] as? Map<String, Any?>
                                                    var parsedLease: Lease? = null
                                                    if (leaseMap != null) {
                                                        val leaseId = leaseMap["leaseId"] as? String ?: ""
                                                        val ip = leaseMap["ip"] as? String ?: ""
                                                        val port = SwarmClient.readInt(0, "port", leaseMap)
                                                        // A lease is accepted only with a non-empty id, a
                                                        // non-empty ip and a positive port; otherwise
                                                        // parsedLease stays null.
                                                        if (leaseId.isNotEmpty() && ip.isNotEmpty() && port > 0) {
                                                            val fromUid = SwarmClient.readInt(0, "from_uid", leaseMap)
                                                            val ttl = SwarmClient.readInt(30, "ttl", leaseMap)
                                                            val renewEvery = SwarmClient.readInt(15, "renew_every", leaseMap)
                                                            val complete = SwarmClient.readInt(0, "complete", leaseMap) == 1
                                                            // A non-positive ttl or renewal interval falls back
                                                            // to 30 or 15 seconds.
                                                            parsedLease = Lease(
                                                                leaseId, fromUid, ip, port,
                                                                if (ttl > 0) ttl else 30,
                                                                if (renewEvery > 0) renewEvery else 15,
                                                                complete
                                                            )
                                                        }
                                                    }
                                                    // 说可以却没给租约，按满员处理
                                                    if (peerKind == PeerKind.OK && parsedLease == null) {
                                                        // An ok answer without a usable lease is downgraded,
                                                        // so the check below stops claiming.
                                                        peerKind = PeerKind.FULL
                                                    }
                                                    val queued = SwarmClient.readInt(0, "queued", claimed)
                                                    // give_up_after arrives in seconds; for example 5
                                                    // becomes 5000 ms, and 0 or a missing value falls
                                                    // back to 3000.
                                                    val giveUpMs = SwarmClient.readInt(0, "give_up_after", claimed) * 1000
                                                    val completeN = SwarmClient.readInt(0, "complete_n", claimed)
                                                    claim = ClaimResult(peerKind, parsedLease, queued, if (giveUpMs > 0) giveUpMs else 3000, completeN)
                                                }
                                            }
                                            val lease = claim?.lease
                                            // Any failed claim ends the claiming loop, but the
                                            // reason is logged only if it happens on the first
                                            // attempt.
                                            if (claim == null || claim.kind != PeerKind.OK || lease == null) {
                                                if (retry == 0) session.log("领不到租约（${claim?.kind ?: "网络失败"}）")
                                                break
                                            }
                                            // The server returned a source already tried, taken to
                                            // mean every source has been used.
                                            if (avoidFrom.contains(lease.fromUid)) {
                                                session.log("${session.key} 没有更多源可用（${avoidFrom.size} 条已经是全部）")
                                                break
                                            }
                                            val fac = PeerLink.Connector.connect(session.factory, session.client, lease.fromUid, session.iceServers, session.log)
                                            if (fac == null) {
                                                // A failed connection gives the lease back at once;
                                                // the uid is still added to the avoid list below, so
                                                // it is not offered again.
                                                session.client.releaseLease(lease.leaseId)
                                            } else {
                                                val channel = P2pChannel(lease.fromUid, fac, Callback3(9, session), session.key, null, 36)
                                                channel.start(session.log)
                                                uplinks.add(Up(channel, lease.leaseId))
                                            }
                                            avoidFrom.add(lease.fromUid)
                                        }
                                        if (uplinks.isEmpty()) {
                                            session.log("${session.key} 没有可用上游，走服务器")
                                        } else {
                                            session.log("${session.key} 建了 ${uplinks.size} 条上游")
                                            // 4) 拉：每路最多两片在途
                                            val inFlight = HashMap<Int, P2pChannel>()
                                            // coerceIn leaves 81920 unchanged, since it lies
                                            // between 16384 and 262144.
                                            val window = 81920.coerceIn(16384, 262144)
                                            val tracker = Budget(window, session.timeoutMs)
                                            // The transfer phase is capped at 240 seconds,
                                            // separate from the 25-second connection budget.
                                            val breakAt = System.currentTimeMillis() + 240_000L
                                            var nextRenew = System.currentTimeMillis()
                                            var lastTick = 0L
                                            try {
                                                loop@ while (true) {
                                                    if (session.stopped || System.currentTimeMillis() >= breakAt || session.occupancy.isFull()) break@loop
                                                    // 往空闲的上游派片
                                                    for (u in uplinks) {
                                                        if (!u.channel.started || u.channel.closed) continue
                                                        // Counts this channel's pieces by identity in
                                                        // inFlight, so each uplink is kept to two
                                                        // outstanding pieces.
                                                        var inUse = inFlight.values.count { it === u.channel }
                                                        while (inUse < 2) {
                                                            val pick = session.pickFree(inFlight) ?: break
                                                            // A negative pick means the init piece, sized by
                                                            // initSize; a regular piece uses its segment's
                                                            // count, or 0 if the index is out of range.
                                                            val live = if (pick < 0) session.manifest.initSize
                                                            else (session.manifest.segs.getOrNull(pick)?.count ?: 0)
                                                            if (live <= 0) {
                                                                // 空片直接当作已有
                                                                if (pick < 0) session.occupancy.markSeed() else session.occupancy.markPiece(pick)
                                                                // A zero-length piece is marked done without being
                                                                // requested, and the loop picks again.
                                                                continue
                                                            }
                                                            // Once the budget refuses a piece, dispatching to
                                                            // this channel stops for this pass.
                                                            if (!tracker.admit(live)) break
                                                            if (!u.channel.sendTarget(pick)) break
                                                            inFlight[pick] = u.channel
                                                            inUse++
                                                        }
                                                    }
                                                    // 收
                                                    var news = 0
                                                    for (u in uplinks) {
                                                        while (true) {
                                                            // The first poll waits up to 30 ms; after something
                                                            // has arrived, later polls wait just 1 ms, so
                                                            // draining stays quick.
                                                            val sp = u.channel.queue.poll(if (news > 0) 1L else 30L, TimeUnit.MILLISECONDS) ?: break
                                                            val (pi, bytes) = sp
                                                            // Removed from inFlight even when verification
                                                            // fails, so that piece is no longer held by the
                                                            // channel and is not marked done.
                                                            inFlight.remove(pi)
                                                            if (session.verify(pi, bytes)) {
                                                                session.sink.storeData(session.key, pi, bytes)
                                                                if (pi < 0) session.occupancy.markSeed() else session.occupancy.markPiece(pi)
                                                                session.callback?.invoke(session.occupancy.doneCount(), session.manifest.segs.size)
                                                            } else {
                                                                session.log("${session.key} 第 $pi 片校验失败（${bytes.size} 字节）")
                                                            }
                                                            news++
                                                        }
                                                    }
                                                    // Sleeps 15 ms only when no piece arrived from any
                                                    // uplink, to avoid a busy loop.
                                                    if (news == 0) Thread.sleep(15)
                                                    // The budget is ticked at most once per second,
                                                    // again with timeoutMs.
                                                    if (System.currentTimeMillis() - lastTick > 1000) { lastTick = System.currentTimeMillis(); tracker.tick(session.timeoutMs) }
                                                    // 续租
                                                    if (System.currentTimeMillis() - nextRenew > 15_000) { nextRenew = System.currentTimeMillis(); for (u in uplinks) session.client.renewLease(u.leaseId) }
                                                    // 所有上游都断了就停
                                                    if (uplinks.all { it.channel.closed || !it.channel.started }) { session.log("${session.key} 所有上游都断了"); break@loop }
                                                }
                                            } catch (e: Exception) {
                                                session.log("${session.key} 下载异常：${e.javaClass.simpleName} ${e.message}")
                                            } finally {
                                                // Runs even after an exception, so every channel is
                                                // closed and every lease released.
                                                for (u in uplinks) u.channel.close()
                                                for (u in uplinks) session.client.releaseLease(u.leaseId)
                                            }
                                            // Success is judged from occupancy alone, not from
                                            // which exit ended the loop.
                                            success = session.occupancy.isFull()
                                            if (success) {
                                                session.sink.markCacheDone(session.key)
                                                session.log("${session.key} 完整（${session.manifest.segs.size} 片）")
                                            } else {
                                                session.log("${session.key} 没下完：${session.occupancy.doneCount()}/${session.manifest.segs.size}")
                                            }
                                        }
                                    }
                                    if (P2pManager.activeSession === session) P2pManager.activeSession = null
                                    if (success) {
                                        Logger.flow("P2P | 《$roomKey》完整落地（${manifest.segs.size} 片），下一首可以直接从本机起播")
                                        // Only a complete download is reported to the manager.
                                        P2pManager.reportHave()
                                    }
                                }
                            }
                        }
                    }
                    // After the third round the loop stops without waiting again.
                    if (success || round >= 2) break
                    round++
                    val wait = round * 30_000L
                    // The wait grows with the round: 30 s after the first failure, 60 s after the
                    // second.
                    Logger.network("P2P | $roomKey 这一趟没拿到（第 $round 次），${wait / 1000} 秒后再问一次")
                    var slept = 0L
                    while (slept < wait) {
                        // Checked every 500 ms while waiting, so a shutdown or room change ends
                        // the retries within about half a second.
                        if (P2pManager.initCount == 0 || P2pManager.currentRoomKey != roomKey) break@retry
                        // An interrupted sleep is reported and the wait keeps counting.
                        try { Thread.sleep(500) } catch (e: Throwable) { ErrorReporter2.Catching.report(e) }
                        slept += 500
                    }
                }
                // 这一首已齐，接着拉排队中的下一首
                val hostId = P2pManager.hostId
                // Runs after the retries whatever this call's outcome, but only if the current
                // song is fully cached and a different host id is queued.
                if (hostId.isNotEmpty() && hostId != roomKey && SegmentStore.isCacheReady(ctx, roomKey)) {
                    // The queued id is cleared before the new fetch starts, so it is used only
                    // once.
                    P2pManager.hostId = ""
                    Logger.network("P2P | 这一首齐了，接着铺下一首 $hostId")
                    P2pManager.setFetchKey(hostId)
                }
            }
        }
        return Unit
    }
}
