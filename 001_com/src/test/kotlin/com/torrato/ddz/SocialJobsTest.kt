package com.torrato.ddz

import android.os.SystemClock
import android.view.MotionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.StubServer

/**
 * The social and points jobs against the in-process stand-in: the app is one player (logged in as a guest); the other
 * player is a plain client of the stand-in's HTTP.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class])
class SocialJobsTest {
    private lateinit var srv: StubServer
    private lateinit var d: AppDriver

    @Before
    fun start() {
        EchoTextToSpeech.heard.clear()
        srv = StubServer.launch(0).apply { quiet = true }
        d = AppDriver(srv)
        DebugPages.lastFriendReqSfxAt = 0L
        d.guestLogin()
    }

    @After
    fun stop() {
        d.logOut()
        PendingPoints.savePending(emptyList())
        DebugPages.reset()
        srv.stop()
    }

    /** The other player: one call of the stand-in's HTTP, the data object of the reply. */
    private fun call(method: String, path: String, token: String, body: Map<String, Any?>? = null) = stubCall(srv, method, path, token, body)

    /** A second account: its token and uid. */
    private fun otherPlayer(): Pair<String, String> = stubGuest(srv)

    /** A second account made our friend, with 好友 open on its one row: its token and uid. */
    private fun friend(): Pair<String, String> {
        val (token, uid) = otherPlayer()
        call("POST", "/api/friends/request", token, mapOf("uid" to AppSettings.getAccountUid()))
        call("POST", "/api/friends/accept", AppSettings.apiToken, mapOf("uid" to uid))
        d.open(3)
        d.hear("好友列表读好了，共 1 人", 0)
        return token to uid
    }

    @Test
    fun aFriendRequestIsHeardAndAccepted() {
        val token = otherPlayer().first
        var mark = d.mark
        call("POST", "/api/friends/request", token, mapOf("uid" to AppSettings.getAccountUid(), "note" to "一起打牌"))
        assertTrue(d.heardSince(mark), d.hear("有新的好友验证申请", mark).contains("有新的好友验证申请"))
        mark = d.mark
        d.open(3)
        d.hear("好友列表读好了", mark)
        d.open(2)
        mark = d.mark
        d.open(0)
        assertTrue(d.heardSince(mark), d.heardSince(mark).contains("用户 游客"))
        mark = d.mark
        d.open(1)
        assertTrue(d.heardSince(mark), d.hear("成为好友了", mark).contains("成为好友了"))
        val friends = call("GET", "/api/friends", token)["friends"] as List<*>
        assertEquals(listOf(AppSettings.getAccountUid()), friends.map { (it as Map<*, *>)["uid"] })
    }

    @Test
    fun aDmIsReadWithItsUnreadBadge() {
        val (token, uid) = friend()
        call("POST", "/api/dm", token, mapOf("to" to AppSettings.getAccountUid(), "text" to "晚上打牌"))
        d.waitFor { DebugPages.unreadCounts[uid] == 1 }
        var mark = d.mark
        // The friend's row is read again until the refreshed list (with its badge) is on the page.
        assertTrue(d.heardSince(mark), d.waitFor { d.activity.menu.selectItem(4, false); d.heardSince(mark).contains("1 条新消息") })
        mark = d.mark
        d.doubleTap()
        assertTrue(d.heardSince(mark), d.hear("对方：晚上打牌", mark).contains("对方：晚上打牌"))
        d.waitFor { (call("GET", "/api/social", AppSettings.apiToken)["dm"] as Double) == 0.0 }
        assertEquals(0.0, call("GET", "/api/social", AppSettings.apiToken)["dm"])
    }

    @Test
    fun aDmThatFailedIsSentByTappingTheSendButtonOfTheInputRow() {
        val token = friend().first
        d.open(4)
        d.hear("你俩还没聊过", 0)
        // No server to reach: the typed line goes back into the draft, and the input row shows 发送.
        AppSettings.setHosts(listOf("http://127.0.0.1:1"), "plain")
        val menu = d.activity.menu
        d.open(menu.page.items.lastIndex)
        d.type("hello")
        d.enter()
        assertTrue(d.waitFor { DebugPages.draftChat == "hello" })
        AppSettings.setHosts(listOf("http://127.0.0.1:${srv.listeningPort}"), "plain")
        // One tap on the drawn 发送 button, where it is on the screen.
        val send = menu.getItemBounds()!!.second
        val at = IntArray(2).also { menu.getLocationInWindow(it) }
        val x = at[0] + send.centerX()
        val y = at[1] + Ui.topInset + send.centerY()
        val mark = d.mark
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            d.activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, action, x, y, 0))
        }
        val sent = d.waitFor {
            (call("GET", "/api/dm/history?peer=${AppSettings.getAccountUid()}", token)["msgs"] as List<*>).any { (it as Map<*, *>)["body"] == "hello" }
        }
        assertTrue(d.heardSince(mark), sent)
    }

    @Test
    fun aModesRowOfMyRecordsOpensItsRecordPageWithTheServersFigures() {
        // A landlord's win of base 2 x2 at three seats: +8 on the server, no hand on this phone.
        PendingPoints.submitRecord("ddz3", 8, "单机地主，底分2，2倍", ddzWin = true, facts = "2,2,1,0,0")
        assertTrue(d.waitFor { AppSettings.getTotalScore() == 8 })
        BattleRecords.cachedEntries = emptyList()
        d.open(5)
        d.open(2)
        assertTrue(d.waitFor { BattleRecords.cachedEntries.isNotEmpty() })
        val mark = d.mark
        d.open(0)
        val said = d.hear("净赚", mark)
        assertTrue(said, said.contains("一共打了 1 局，赢 1 局，输 0 局") && said.contains("单局最高拿到过 8 分") && said.contains("净赚 8 分"))
    }

    @Test
    fun pendingPointsAreSentDroppedWhenRefusedForGoodAndKeptWhenTheNetworkFails() {
        // A landlord's win of base 2 x2 at three seats is +8; the second record claims more than its facts give.
        PendingPoints.savePending(listOf(
            PointsRecord(8, 0, "ddz3-1-100001", "ddz3", "", "2,2,1,0,0", true, false),
            PointsRecord(9, 0, "ddz3-2-100002", "ddz3", "", "2,2,1,0,0", true, false),
            PointsRecord(-2, 0, "ddz3-3-100003", "ddz3", "", "1,2,0,1,2", false, true),
        ))
        PendingPoints.uploadPending()
        assertTrue(d.waitFor { PendingPoints.loadPending().isEmpty() })
        assertEquals(6.0, call("GET", "/api/points", AppSettings.apiToken)["total"])
        // No server to reach: the result waits in the queue.
        AppSettings.setHosts(listOf("http://127.0.0.1:1"), "plain")
        PendingPoints.submitRecord("jump", 12, "", facts = "12")
        assertTrue(d.waitFor(10000) { PendingPoints.loadPending().size == 1 })
    }
}
