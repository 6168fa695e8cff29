package com.torrato.ddz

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
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 21点 and 跳一跳 as a room plays them: the app opens a room, its owner switches the room's game from 选择游戏 and
 * starts it; the second player is a plain client of the stand-in (a guest account, joined and seated, on its own
 * realtime link).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class])
class RoomGamesJobsTest {
    private lateinit var srv: StubServer
    private val http = HttpClient.newHttpClient()
    private val got = CopyOnWriteArrayList<String>()

    @Before
    fun start() {
        EchoTextToSpeech.heard.clear()
        // The activities of earlier tests (never destroyed) stop hearing the realtime link.
        ApiClient.stateListeners.clear()
        srv = StubServer.launch(0).apply { quiet = true }
    }

    @After
    fun stop() {
        ApiClient.setSession("")
        srv.stop()
    }

    private fun post(path: String, body: String, token: String = ""): String =
        http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:${srv.listeningPort}$path")).POST(HttpRequest.BodyPublishers.ofString(body))
            .header("Content-Type", "application/json").apply { if (token.isNotEmpty()) header("Authorization", "Bearer $token") }.build(),
            HttpResponse.BodyHandlers.ofString()).body()

    /** The app logs in as a guest, opens its room and switches the room's game to preset [game] from 选择游戏. */
    private fun ownerRoom(game: Int): AppDriver {
        val d = AppDriver(srv)
        val t = Thread { ServerCallLambda(7).invoke() }
        t.start()
        while (t.isAlive) d.idle(50)
        d.activity.createSrvRoom(false)
        assertTrue(d.waitFor { d.activity.inSrvRoom && ApiClient.sendMessage(NetMessage("PING", mapOf("t" to "1"))) })
        d.idle(1500)
        d.activity.openGamePicker()
        val m = d.mark
        d.open(game)
        val sw = d.hear("正在换成", m)
        assertTrue(sw, sw.contains("正在换成"))
        assertTrue(d.waitFor { d.activity.srvRoom?.gameId == GameModeParser.presets[game].key })
        return d
    }

    /** 小二: a guest account that joins room [rid] on its realtime link (pid p2) and sits on seat 2. */
    private fun secondPlayer(rid: String): WebSocket {
        val token = Regex("\"token\":\"([^\"]+)\"").find(post("/api/guest", "{}"))!!.groupValues[1]
        post("/api/rooms/join", "{\"rid\":\"$rid\"}", token)
        val ws = http.newWebSocketBuilder().header("Authorization", "Bearer $token")
            .buildAsync(URI("ws://127.0.0.1:${srv.listeningPort}/ws?pid=p2&room=$rid"), object : WebSocket.Listener {
                override fun onText(w: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    got.add(data.toString()); w.request(1); return null
                }
            }).join()
        post("/api/rooms/seat", "{\"seat\":1}", token)
        return ws
    }

    @Test
    fun twoPlayersPlayARoundOf21InARoom() {
        val d = ownerRoom(2)
        val a = d.activity
        val ws = secondPlayer(a.srvRoomId)
        assertTrue(d.waitFor { a.srvRoom?.seats?.get(1)?.playerId == "p2" })
        val m = d.mark
        a.startSrvGame()
        assertTrue(d.hear("第 1 局。你的牌", m, 8000).isNotEmpty())
        // 小二's app gets the host's table with both players on it.
        assertTrue(d.waitFor { got.any { it.contains("\"BJ\"") && it.contains("p2") } })
        val e = a.bj!!
        if (!e.seats[0].done) {
            for (i in 0 until 6) { val s = d.mark; d.swipe(0, 1); if (d.heardSince(s).contains("停牌，双击")) break }
            d.doubleTap()
        }
        // The host waits for 小二, whose 停牌 comes up as a MOVE.
        assertTrue(d.waitFor(8000) { e.current == 1 || e.seats[1].done })
        if (!e.seats[1].done) ws.sendText("{\"type\":\"MOVE\",\"act\":\"stand\",\"seat\":\"1\"}", true).join()
        val all = d.hear("这一局你", m, 30000)
        assertTrue(all, all.contains("停牌") && all.contains("累计"))
        assertTrue(d.waitFor { got.any { it.contains("\"BJ\"") && it.contains("\"phase\":\"2\"") } })
        // 退出 21 点，回房间: the room hears the round is over.
        val b = d.mark
        d.open(1)
        assertTrue(d.hear("回到房间", b).isNotEmpty())
        assertTrue(d.waitFor { got.any { it.contains("ENDGAME") } })
        // The room starts the next round.
        val n = d.mark
        a.startSrvGame()
        assertTrue(d.hear("第 1 局。你的牌", n, 8000).isNotEmpty())
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
    }

    @Test
    fun theRoomEntersTaoyuanASecondTimeAndItLoadsTheSaveItWrote() {
        val d = ownerRoom(4)
        val a = d.activity
        var m = d.mark
        a.startSrvGame()
        assertTrue(d.heardSince(m), d.hear("你有", m, 8000).contains("你有"))
        // BACK on the farm's first page opens its window; 结束 goes back to the room and the save goes up.
        d.back()
        m = d.mark
        d.open(1)
        assertTrue(d.heardSince(m), d.hear("回到房间", m).contains("回到房间"))
        assertTrue(d.waitFor { srv.area(stubserver.TaoyuanArea::class.java).saves.isNotEmpty() })
        // Entered again: the farm opens, then reads the save it wrote (its reply is spoken too).
        d.idle(1000)
        m = d.mark
        a.startSrvGame()
        assertTrue(d.heardSince(m), d.waitFor(8000) { Regex("你有").findAll(d.heardSince(m)).count() == 2 })
    }

    @Test
    fun twoPlayersJumpBattleInARoomReachesTheLeaderboardAndGoesBack() {
        val d = ownerRoom(3)
        val a = d.activity
        val ws = secondPlayer(a.srvRoomId)
        assertTrue(d.waitFor { a.srvRoom?.seats?.get(1)?.playerId == "p2" })
        val m = d.mark
        a.startSrvGame()
        assertTrue(d.hear("开始！", m, 8000).contains("跳一跳对战，2 个人"))
        assertTrue(d.waitFor { got.any { it.contains("JB_START") } })
        // 小二 lands once and goes ahead; I fall; 小二 falls: the host settles the battle.
        ws.sendText("{\"type\":\"JB_SCORE\",\"pid\":\"p2\",\"score\":\"12\",\"jumped\":\"2\",\"combo\":\"1\",\"done\":\"0\",\"ab\":\"0\",\"first\":\"1\"}", true).join()
        val w = d.mark
        d.hold(2500)
        assertTrue(d.hear("还有 1 个人在玩", w, 4000).isNotEmpty())
        ws.sendText("{\"type\":\"JB_SCORE\",\"pid\":\"p2\",\"score\":\"12\",\"jumped\":\"2\",\"combo\":\"1\",\"done\":\"1\",\"ab\":\"0\",\"first\":\"1\"}", true).join()
        val board = d.hear("对战结束", w, 6000)
        assertTrue(board, board.contains("对战结束，共 2 人。第一名"))
        assertTrue(d.waitFor { got.any { it.contains("JB_TABLE") && it.contains("\"fin\":\"1\"") } })
        // The final board's double tap goes back to the room.
        val b = d.mark
        d.doubleTap()
        assertTrue(d.hear("回到房间", b).isNotEmpty())
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
    }
}
