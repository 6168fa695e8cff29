package com.torrato.ddz

import org.junit.After
import org.junit.Assert.assertEquals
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
 * The three other games as a room opens them. The room entry (lobby, create, join, switch game) lands with the rooms
 * issue; until then each test calls the opener the room calls (MainActivity.showBjTable, MenuActionHandler 1,
 * startJumpBattle, beginTaoyuan) and plays on through the game's own views and gestures.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class])
class GamesJobsTest {
    private lateinit var srv: StubServer

    @Before
    fun start() {
        EchoTextToSpeech.heard.clear()
        srv = StubServer.launch(0).apply { quiet = true }
    }

    @After
    fun stop() = srv.stop()

    /** Logs the app in as a guest through its own guest login (ServerCallLambda 7), off the main thread. */
    private fun guestLogin(d: AppDriver) {
        val t = Thread { ServerCallLambda(7).invoke() }
        t.start()
        while (t.isAlive) d.idle(50)
    }

    @Test
    fun blackjackRoundIsPlayedScoredAndReported() {
        val d = AppDriver(srv)
        val m = d.mark
        d.activity.showBjTable()
        assertTrue(d.hear("第 1 局。你的牌", m).contains("庄家明牌是"))
        val e = d.activity.bj!!
        // Down walks the chain dealer, seats, 要牌, 停牌.
        for (i in 0 until 6) { val s = d.mark; d.swipe(0, 1); if (d.heardSince(s).contains("要牌，双击")) break }
        if (!e.seats[0].done) {
            val h = d.mark
            d.doubleTap()
            val hit = d.hear("你要了一张", h)
            assertTrue(hit, hit.contains("现在是"))
        }
        if (!e.seats[0].done) {
            d.swipe(0, 1)
            val s = d.mark
            d.doubleTap()
            assertTrue(d.hear("你停牌", s).isNotEmpty())
        }
        val all = d.hear("这一局你", m, 30000)
        assertTrue(all, all.contains("庄家") && all.contains("累计"))
        assertEquals(BjPhase.SETTLE, e.phase)
        // Not logged in: the result waits in the points queue as game bj21.
        val rec = PendingPoints.loadPending().last()
        assertEquals("bj21", rec.game)
        assertEquals(e.seats[0].delta, rec.delta)
        // The 确定 of the settle window deals the next round.
        val n = d.mark
        d.doubleTap()
        assertTrue(d.hear("第 2 局", n).isNotEmpty())
    }

    @Test
    fun theDealersBlackjackPushesAPlayersBlackjackAndBeatsAnyOther21() {
        val d = AppDriver(srv)
        d.activity.showBjTable()
        val e = d.activity.bj!!
        e.applySnapshot(listOf(Card(14, 0), Card(13, 0)), false, 0, 1,
            listOf(listOf(Card(14, 1), Card(10, 1)), listOf(Card(7, 2), Card(7, 3), Card(7, 1))), listOf(true, true), BjPhase.DEALER.ordinal)
        e.settle()
        assertEquals(0 to "和庄家一样大，平局", e.seats[0].delta to e.seats[0].result)
        assertEquals(-1 to "庄家是黑杰克，输一分", e.seats[1].delta to e.seats[1].result)
    }

    @Test
    fun jumpRunMakesAGradedJumpAndFalls() {
        val d = AppDriver(srv)
        val m = d.mark
        MenuActionHandler(1, d.activity)()
        assertTrue(d.hear("新的一局。前方", m).isNotEmpty())
        val g = d.activity.jump!!
        // The charge starts once the hold is recognised (about 0.2 s): then 0.2 s a metre.
        val l = d.mark
        d.idle(500)
        d.hold(200L + g.metersToNext() * 200L)
        d.idle(1500)
        val landed = d.hear("分。", l)
        assertTrue(landed, landed.contains("正中") || landed.contains("有点"))
        assertTrue("${g.jumped} ${g.score} $landed", g.jumped == 1 && g.score > 0)
        val f = d.mark
        d.hold(2500)
        assertTrue(d.hear("掉下去了，${g.score} 分。", f, 4000).contains("双击再来一局。"))
        assertEquals("jump", PendingPoints.loadPending().last().game)
    }

    @Test
    fun twoPlayersJumpBattleReachesTheLeaderboard() {
        val d = AppDriver(srv)
        guestLogin(d)
        val a = d.activity
        // The room as the room code leaves it once entered: its id, and this account owning it.
        a.srvRoom = ServerRoom("r1", "跳一跳房").apply { hostUid = AppSettings.getAccountUid() }
        a.srvRoomId = "r1"
        ApiClient.startRealtime("r1")
        // The second player: a plain client of the stand-in (a guest account and its own realtime link).
        val http = HttpClient.newHttpClient()
        val guest = http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:${srv.listeningPort}/api/guest"))
            .POST(HttpRequest.BodyPublishers.ofString("{}")).header("Content-Type", "application/json").build(),
            HttpResponse.BodyHandlers.ofString()).body()
        val token = Regex("\"token\":\"([^\"]+)\"").find(guest)!!.groupValues[1]
        val got = CopyOnWriteArrayList<String>()
        val ws = http.newWebSocketBuilder().header("Authorization", "Bearer $token")
            .buildAsync(URI("ws://127.0.0.1:${srv.listeningPort}/ws?pid=p2&room=r1"), object : WebSocket.Listener {
                override fun onText(w: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    got.add(data.toString()); w.request(1); return null
                }
            }).join()
        assertTrue(d.waitFor(5000) { ApiClient.sendMessage(NetMessage("PING", mapOf("t" to "1"))) })
        val m = d.mark
        a.menu.visibility = android.view.View.GONE
        a.showJumpTable()
        a.startJumpBattle(listOf(JBRow(AppSettings.getOrCreatePlayerId(), 0, "我"), JBRow("p2", 1, "小二")))
        assertTrue(d.hear("开始！", m, 8000).contains("跳一跳对战，2 个人"))
        assertTrue(d.waitFor { got.any { it.contains("JB_START") } })
        // I fall at once; the board waits for 小二.
        val w = d.mark
        d.hold(2500)
        assertTrue(d.hear("还有 1 个人在玩", w, 4000).isNotEmpty())
        // 小二 lands twice and falls: its final row goes up to the host, which settles the battle.
        ws.sendText("{\"type\":\"JB_SCORE\",\"pid\":\"p2\",\"score\":\"12\",\"jumped\":\"2\",\"combo\":\"1\",\"done\":\"1\",\"ab\":\"0\",\"first\":\"1\"}", true).join()
        val board = d.hear("你第 2 名", w, 6000)
        assertTrue(board, board.contains("对战结束，共 2 人。第一名小二，12 分。"))
        assertTrue(d.waitFor { got.any { it.contains("JB_TABLE") && it.contains("\"fin\":\"1\"") } })
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
    }

    @Test
    fun farmOpensTillsAndSavesToTheServerAndLoadsBack() {
        val d = AppDriver(srv)
        guestLogin(d)
        val a = d.activity
        val m = d.mark
        a.beginTaoyuan(0)
        assertTrue(d.hear("你有 500 文，体力 100。", m).isNotEmpty())
        val v = a.taoyuanView!!
        // Home: the rows step with swipes down; 农场 (the fourth row) opens the field page.
        d.idle(1000)
        repeat(3) { d.swipe(0, 1) }
        val f = d.mark
        d.doubleTap()
        assertTrue(d.hear("1 号地", f).isNotEmpty())
        // Plot 4 is waste land: a press tills it.
        repeat(3) { d.swipe(0, 1) }
        val t = d.mark
        d.doubleTap()
        assertTrue(d.hear("耕好了 4 号地。体力 96。", t).isNotEmpty())
        // Leaving saves: the save goes up to /api/taoyuan/save.
        a.leaveTaoyuanTable()
        assertTrue(d.waitFor { srv.area(stubserver.TaoyuanArea::class.java).saves[AppSettings.getAccountUid()] != null })
        val saved = srv.area(stubserver.TaoyuanArea::class.java).saves[AppSettings.getAccountUid()]!!
        assertTrue(v.dumpState().isNotEmpty() && saved.isNotEmpty())
        // Opening again fetches the cloud save and resumes from it.
        val r = d.mark
        a.beginTaoyuan(0)
        assertTrue(d.waitFor { EchoTextToSpeech.heard.drop(r).count { it.contains("你有") } >= 2 })
    }
}
