package com.torrato.ddz

import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.StubServer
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
class RoomHandJobsTest {
    private lateinit var srv: StubServer
    private lateinit var d: AppDriver
    private val got = CopyOnWriteArrayList<Map<*, *>>()
    private var moves = true
    private var last = ""
    private var token = ""
    private var rid = ""

    @Before
    fun start() {
        EchoTextToSpeech.heard.clear()
        srv = StubServer.launch(0).apply { quiet = true }
        d = AppDriver(srv)
        ServerCallLambda.guestLogin()
        d.activity.acctAfterAuth(true, "")
        d.waitFor { ApiClient.isOnline }
        AppSettings.sp.edit().putInt("ai", 3).commit()
    }

    @After
    fun stop() {
        d.activity.stopNetListening()
        ApiClient.setSession("")
        AppSettings.clearAccount()
        srv.stop()
    }

    /** The guest's realtime link: from a snapshot of its turn it bids nothing, leads its smallest single, else passes. */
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
                if (!moves || m["type"] != "SNAP" || m["cur"] != m["seat"]) return
                val key = listOf("gen", "phase", "cur", "counts", "last").joinToString("|") { m[it].toString() }
                if (key == last) return
                last = key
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
    fun aGuestWhoDoesNotMoveHasItsTurnTakenByTheHost() {
        moves = false
        val ws = startHand(10)
        // (10 + 20) s in 4-second pushes: the 7th push acts for the guest, who hears its seat's move.
        val mark = d.mark
        assertTrue(d.heardSince(mark), d.hear("超时，替他", mark, 45000).contains("超时，替他"))
        assertTrue(d.waitFor { got.any { it["type"] in listOf("BID", "PASS", "PLAY") && it["seat"] == "1" } })
        val n = got.size
        assertTrue(d.waitFor(8000) { got.drop(n).any { it["type"] == "SNAP" && it["cur"] != "1" } })
        ws.abort()
    }
}
