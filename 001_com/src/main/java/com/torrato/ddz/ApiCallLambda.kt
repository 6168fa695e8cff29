/*
 * Runs one server or client action chosen by branch, with input as its only string argument, such
 * as a peer, uid, game, room id, search text or message. Most branches build an argument map, call
 * ApiClient.request and turn the reply into a return value: an Int, a Long, a message String with
 * a fixed fallback, or an object such as GameSummary, RoomOptions2, CountRecord, AdminHit or
 * RoomInfo. Because invoke returns Any?, each caller must know which branch it built and cast the
 * result to match. Branch 16 builds a JbApi through a cached reflective constructor instead, and
 * any unlisted branch enqueues input as a broadcast text.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2
import java.lang.reflect.Constructor
import java.net.URLEncoder

class ApiCallLambda(@JvmField val input: String, @JvmField val branch: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (branch) {
            // Marks direct messages from the peer as read and returns the reply's "cleared" count,
            // with -1 given as the default.
            0 -> { val r = ApiClient.request("POST", "/api/dm/read",
                LinkedHashMap<String, Any?>().also { it["peer"] = input })
                return r.getInt(-1, "cleared") }
            // Branches 1 to 3 differ only in endpoint and fallback text: the uid goes through
            // mu3bd_2.putTrimmed, and the reply's "why" is returned, or the fixed message when it
            // has none.
            1 -> { val r = ApiClient.request("POST", "/api/friends/accept",
                LinkedHashMap<String, Any?>().also { mu3bd_2.putTrimmed(input, "uid", it) })
                return r.getString("why", "已经同意了好友申请") }
            2 -> { val r = ApiClient.request("POST", "/api/friends/reject",
                LinkedHashMap<String, Any?>().also { mu3bd_2.putTrimmed(input, "uid", it) })
                return r.getString("why", "已经拒绝了这条申请") }
            3 -> { val r = ApiClient.request("POST", "/api/friends/remove",
                LinkedHashMap<String, Any?>().also { mu3bd_2.putTrimmed(input, "uid", it) })
                return r.getString("why", "已经删掉这个好友") }
            4 -> {
                // Makes no request; it passes input to onAuthLost on each registered listener, in
                // list order.
                for (l in ApiClient.stateListeners) l.onAuthLost(input)
                return Unit }
            5 -> {
                // Encodes the game for the query string but restores commas, so "a,b" is sent as
                // "a,b" rather than "a%2Cb"; if encoding throws, the raw text is used.
                fun String.enc(): String = try { URLEncoder.encode(this, "UTF-8").replace("%2C", ",") } catch (t: Throwable) { this }
                val game = input.enc()
                val r = ApiClient.request("GET", "/api/rank/list?game=$game", null)
                return GameSummary(
                    game = r.getString("game", "all"),
                    name = r.getString("name", "排行榜"),
                    count = r.getInt(0, "count"),
                    rows = r.getMapList("rows").map {
                        RankRow(
                            rank = it.getInt(0, "rank"),
                            uid = it.getString("uid", ""),
                            nick = it.getString("nick", ""),
                            username = it.getString("username", ""),
                            score = it.getInt(0, "score"),
                            isMe = it.getBoolean("me", false)
                        )
                    },
                    myRank = r.getInt(0, "my_rank"),
                    myScore = r.getInt(0, "my_score")
                )
            }
            6 -> { // set BG mode
                val args = LinkedHashMap<String, Any?>()
                args["mode"] = input
                ApiClient.request("POST", "/api/rooms/bg/mode", args)
                return Unit }
            7 -> { // pick BG image
                val args = LinkedHashMap<String, Any?>()
                args["id"] = input
                ApiClient.request("POST", "/api/rooms/bg/pick", args)
                return Unit }
            8 -> { // get room background state
                // Unlike branches 5 and 12, this encoding keeps %2C as it is and is not wrapped in
                // try.
                val rid = URLEncoder.encode(input, "UTF-8")
                val resp = ApiClient.request("GET", "/api/rooms/bg/state?room=$rid", null)
                // Entries with an empty id are dropped; ts is read into TimedId, but only the ids
                // reach RoomOptions2.
                val pool = resp.getMapList("list").mapNotNull {
                    val id = it.getString("id", "")
                    if (id.isEmpty()) null else TimedId(id, it.getLong("ts", 0L))
                }
                return RoomOptions2(resp.getString("mode", ""), resp.getBoolean("has_image", false),
                    resp.getString("current", ""), ArrayList(pool.map { it.id }), resp.getInt(0, "pending"))
            }
            9 -> { // change game type
                val args = LinkedHashMap<String, Any?>()
                args["game"] = input
                val resp = ApiClient.request("POST", "/api/rooms/game", args)
                // Returns the seat count of the new game type, with 3 given as the default.
                return resp.getInt(3, "seats")
            }
            10 -> { // invite to room
                val args = LinkedHashMap<String, Any?>()
                mu3bd_2.putTrimmed(input, "uid", args)
                val resp = ApiClient.request("POST", "/api/rooms/invite", args)
                return resp.getString("why", "邀请已经发出去了")
            }
            11 -> { // enter room
                val args = LinkedHashMap<String, Any?>()
                // A blank input sends an empty map, with no rid key.
                if (input.isNotBlank()) args["rid"] = input
                val settled = ApiClient.request("POST", "/api/room/enter", args).getMap("settled")
                // Only the "settled" sub-map is read; missing fields fall back to an empty note
                // and zeros.
                return CountRecord(note = settled.getString("note", ""), minutes = settled.getInt(0, "minutes"),
                    points = settled.getInt(0, "points"), total = settled.getInt(0, "total"))
            }
            12 -> { // search other users (multiple results)
                fun str(v: String): String = try { java.net.URLEncoder.encode(v, "UTF-8").replace("%2C", ",") } catch (t: Throwable) { v }
                val key = input.trim()
                val resp = ApiClient.request("GET", "/api/search?q=${str(key)}", null)
                val list = resp.getMapList("users").map { it.toUser() }
                // Prefers the users list; when it is empty, the single user object is used instead
                // and dropped if its uid is blank, so the result can be an empty list.
                return if (list.isNotEmpty()) list else listOf(resp.getMap("user").toUser()).filter { it.uid.isNotBlank() }
            }
            13 -> { // search other user info
                fun str(v: String): String = try { java.net.URLEncoder.encode(v, "UTF-8").replace("%2C", ",") } catch (t: Throwable) { v }
                val key = input.trim()
                val resp = ApiClient.request("GET", "/api/search?uid=${str(key)}", null)
                return resp.getMap("user").toUser()
            }
            14 -> { // send lobby message
                val args = LinkedHashMap<String, Any?>()
                args["text"] = input
                return ApiClient.request("POST", "/api/syschat", args).getLong("ts", 0L)
            }
            15 -> { // get room by uid
                val args = "?uid=" + java.net.URLEncoder.encode(input.trim(), "UTF-8")
                val resp = ApiClient.request("GET", "/api/user/room$args", null)
                // Returns null when the reply has no room key.
                return if (resp.has("room")) resp.getMap("room").toRoom() else null
            }
            16 -> { // instantiate JumpBattleImpl reflectively, caching its single-argument constructor
                GameLoader.ensureReady()
                var ctor: Constructor<*>? = GameLoader.jumpBattleCtor
                // Double-checked caching: the unlocked read skips the lock once a constructor is
                // stored, and the recheck inside the lock stops two threads from both loading the
                // class.
                if (ctor == null) {
                    synchronized(GameLoader.lock) {
                        ctor = GameLoader.jumpBattleCtor
                        if (ctor == null) {
                            ctor = GameLoader.classLoader().loadClass("com.torrato.ddz.JumpBattleImpl")
                                .constructors.first { it.parameterTypes.size == 1 }
                            GameLoader.jumpBattleCtor = ctor
                        }
                    }
                }
                // Every call creates a new instance; only the constructor is cached.
                return ctor!!.newInstance(input) as JbApi
            }
            else -> {
                // Any other branch value wraps input in one TextMessage and enqueues it, and does
                // nothing when Feedback.feedback is null.
                Feedback.feedback?.let { f -> f.enqueueBroadcast(listOf(TextMessage(input)), false) }
                return Unit }
        }
    }
}

/** The user object and the room object of a reply, read as everywhere else (parseAdminHit, parseRoomInfo). */
private fun ConfigMap.toUser(): AdminHit = parseAdminHit(this)
private fun ConfigMap.toRoom(): RoomInfo = parseRoomInfo(this)
