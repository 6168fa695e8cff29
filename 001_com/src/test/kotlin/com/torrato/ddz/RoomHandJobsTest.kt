package com.torrato.ddz

import com.google.gson.Gson
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The online hand's robustness: the app is the room's host (its seat played by 托管, a bot on the third seat); the
 * guest is a plain client of the stand-in that plays its seat from the host's snapshots, or doesn't move.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class])
class RoomHandJobsTest : OnlineJobs() {
    private val got = CopyOnWriteArrayList<Map<*, *>>()
    /** The moves the guest still makes; [slow]: it answers a snapshot only when the host pushes it again. */
    private var moves = 999
    private var slow = false
    private var movedAt = 0L
    private var last = ""
    private var token = ""
    private var rid = ""

    @Before
    fun start() {
        AppSettings.sp.edit().putInt("ai", 3).commit()
    }

    /** The guest's realtime link: on its turn's snapshot it bids nothing, leads its smallest single, else passes. */
    private fun link(): WebSocket = HttpClient.newHttpClient().newWebSocketBuilder().header("Authorization", "Bearer $token")
        .buildAsync(URI("ws://127.0.0.1:${srv.listeningPort}/ws?pid=p2&room=$rid"), object : WebSocket.Listener {
            val buf = StringBuilder()
            override fun onText(w: WebSocket, data: CharSequence, end: Boolean): CompletionStage<*>? {
                buf.append(data)
                if (end) { got.add(Gson().fromJson(buf.toString(), Map::class.java)); buf.setLength(0); play(w, got.last()) }
                w.request(1)
                return null
            }

            fun play(w: WebSocket, m: Map<*, *>) {
                if (moves <= 0 || m["type"] != "SNAP" || m["cur"] != m["seat"]) return
                val key = listOf("gen", "phase", "cur", "counts", "last").joinToString("|") { m[it].toString() }
                val again = key == last
                last = key
                if (again != slow) return
                moves--
                movedAt = System.currentTimeMillis()
                val seat = m["seat"].toString()
                val move = when {
                    m["phase"] == "BIDDING" -> mapOf("act" to "bid", "score" to "0")
                    m["last"] == "-1" || m["last"] == seat ->
                        mapOf("act" to "play", "cards" to m["hand"].toString().split(",").minBy { it.toInt() % 32 })
                    else -> mapOf("act" to "pass")
                }
                w.sendText(Gson().toJson(mapOf("type" to "MOVE", "seat" to seat) + move), true)
            }
        }).join()

    /** The app opens a room (turn time [timeout] s); the guest joins, sits on seat 2 and gets ready; the host adds a bot and starts. */
    private fun startHand(timeout: Int = 30): WebSocket {
        d.open(1)
        assertTrue(d.waitFor { d.activity.srvRoom?.indexOfLocalSeat() == 0 })
        rid = d.activity.srvRoomId
        stubCall(srv, "POST", "/api/rooms/settings", AppSettings.apiToken, mapOf("timeout" to timeout))
        assertTrue(d.waitFor { d.activity.srvRoom?.timeoutSeconds == timeout })
        token = stubGuest(srv).first
        stubCall(srv, "POST", "/api/rooms/join", token, mapOf("rid" to rid))
        val ws = link()
        stubCall(srv, "POST", "/api/rooms/seat", token, mapOf("seat" to 1))
        ws.sendText("""{"type":"READY","ready":"1"}""", true)
        assertTrue(d.waitFor { d.activity.srvRoom?.getSeat(1)?.ready == true })
        d.activity.openRoomSettings()
        d.open(4)
        assertTrue(d.waitFor { d.activity.srvRoom?.countBots() == 1 })
        d.activity.autoPlay = true
        d.activity.showRoom()
        d.activity.startSrvGame()
        return ws
    }

    @Test
    fun backOnARoomTableKeepsTheAppAndItsLink() {
        val ws = startHand()
        // The room's typing bar, open as the hand is dealt, closes: the table takes the gestures.
        d.activity.startRoomTyping()
        assertTrue(d.waitFor { d.activity.onTableSurface() })
        assertTrue(!d.activity.roomTyping)
        // BACK while the table's chat edit holds the keys is the table's: the app stays and still hears the room.
        d.activity.placeTableChatEdit()
        d.idle(500)
        d.back()
        assertTrue(!d.activity.isFinishing)
        val mark = d.mark
        ws.sendText("""{"type":"CHAT","text":"还在吗"}""", true)
        assertTrue(d.heardSince(mark), d.hear("：还在吗", mark).contains("：还在吗"))
        ws.abort()
    }

    @Test
    fun aGuestWhoDoesNotMoveHasItsTurnTakenByTheHost() {
        // The guest answers its first turn late (after the host pushed it again), then doesn't move.
        slow = true
        moves = 1
        val ws = startHand(10)
        assertTrue(d.waitFor(15000) { moves == 0 })
        // (10 + 20) s in 4-second pushes: the 7th push of the next wait acts for the guest, who hears its seat's move.
        val mark = d.mark
        var n = got.size
        assertTrue(d.heardSince(mark), d.hear("超时，替他", mark, 45000).contains("超时，替他"))
        assertTrue("${System.currentTimeMillis() - movedAt} ms", System.currentTimeMillis() - movedAt > 26000)
        assertTrue(d.waitFor { got.drop(n).any { it["type"] in listOf("BID", "PASS", "PLAY") && it["seat"] == "1" } })
        n = got.size
        assertTrue(d.waitFor(8000) { got.drop(n).any { it["type"] == "SNAP" && it["cur"] != "1" } })
        ws.abort()
    }

    @Test
    fun aGuestWhoseLinkDroppedGetsTheTableBackAndTheNextHandFollows() {
        moves = 0
        var ws = startHand()
        assertTrue(d.waitFor(10000) { got.any { it["type"] == "SNAP" && it["cur"] == "1" } })
        // The guest's link drops on its turn and comes back: it asks for the table, gets its snapshot and plays on.
        ws.abort()
        got.clear()
        last = ""
        val mark = d.mark
        moves = 999
        ws = link()
        ws.sendText("""{"type":"ASKTABLE","pid":"p2"}""", true)
        assertTrue(d.waitFor(240000) { got.any { it["type"] == "SETTLE" } })
        assertTrue(got.map { "${it["type"]}${it["seat"]}" }.toString(), got.any { it["type"] in listOf("BID", "PASS", "PLAY") && it["seat"] == "1" })
        assertTrue(d.heardSince(mark), !d.heardSince(mark).contains("超时，替他"))
        // 本局结束 → 再来一局 at the host: the guest is dealt the room's next hand.
        val gen = got.last { it["type"] == "SNAP" }["gen"]
        assertTrue(d.waitFor { d.activity.menu.isCurrentTitle("本局结束") && Regex("你(赢|输)了").containsMatchIn(d.heardSince(mark)) })
        d.open(0)
        assertTrue(d.waitFor(10000) { got.any { it["type"] == "SNAP" && it["gen"] != gen } })
        ws.abort()
    }
}
