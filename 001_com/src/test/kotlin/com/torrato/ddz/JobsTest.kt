package com.torrato.ddz

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The app's jobs through its own views and gestures, heard through the speech engine. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class])
class JobsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        EchoTextToSpeech.heard.clear()
        // Not a first start: the first-run guide is done (its own key), so the app opens on the hall.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("ddz", 0).edit().putBoolean("wizard_done", true).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun heardSince(mark: Int) = EchoTextToSpeech.heard.drop(mark).joinToString("\n")

    private fun touch(action: Int, x: Float, y: Float, down: Long) {
        val ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        activity.dispatchTouchEvent(ev)
        ev.recycle()
    }

    private fun swipeRight() {
        val y = activity.root.height / 2f
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, 60f, y, down)
        for (step in 1..8) { idle(16); touch(MotionEvent.ACTION_MOVE, 60f + 60f * step, y, down) }
        touch(MotionEvent.ACTION_UP, 540f, y, down)
        idle(400)
    }

    private fun doubleTap(y: Float = activity.root.height / 2f) {
        val x = activity.root.width / 2f
        repeat(2) {
            val down = SystemClock.uptimeMillis()
            touch(MotionEvent.ACTION_DOWN, x, y, down); idle(40); touch(MotionEvent.ACTION_UP, x, y, down); idle(90)
        }
        idle(600)
    }

    private fun twoFingerDoubleTap() {
        val x = activity.root.width / 2f
        val y = activity.root.height / 2f
        val props = Array(2) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(2) { i -> MotionEvent.PointerCoords().apply { this.x = x + i * 90f; this.y = y; pressure = 1f; size = 1f } }
        fun send(action: Int, n: Int, down: Long) {
            val ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            activity.dispatchTouchEvent(ev)
            ev.recycle()
        }
        repeat(2) {
            val down = SystemClock.uptimeMillis()
            send(MotionEvent.ACTION_DOWN, 1, down)
            send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, down)
            idle(40)
            send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, down)
            send(MotionEvent.ACTION_UP, 1, down)
            idle(90)
        }
        idle(600)
    }

    private fun back() {
        val now = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
        idle(800)
    }

    @Test
    fun speakIsHeard() {
        val mark = EchoTextToSpeech.heard.size
        activity.speak("测试一句")
        idle(100)
        assertTrue(heardSince(mark), heardSince(mark).contains("测试一句"))
    }

    @Test
    fun homePageSpeaksAndSwipesMoveTheFocus() {
        assertTrue(heardSince(0), heardSince(0).contains("游戏大厅，共 11 项"))
        val mark = EchoTextToSpeech.heard.size
        swipeRight()
        swipeRight()
        assertTrue(heardSince(mark), heardSince(mark).contains("创建房间") && heardSince(mark).contains("房间大厅"))
    }

    @Test
    fun helpPagesOpenAndBackReturns() {
        activity.menu.selectItem(9, true)
        val mark = EchoTextToSpeech.heard.size
        doubleTap()
        assertTrue(heardSince(mark), heardSince(mark).contains("操作帮助"))
        val page = EchoTextToSpeech.heard.size
        doubleTap()
        assertTrue(heardSince(page), heardSince(page).contains("牌桌手势"))
        back()
        back()
        assertTrue(heardSince(page), heardSince(page).contains("返回 操作帮助"))
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aHandIsPlayedToTheSettlementAndRecorded() {
        doubleTap()
        var seen = EchoTextToSpeech.heard.size
        var turns = 0
        while (turns++ < 80 && !heardSince(0).contains("你赢了") && !heardSince(0).contains("你输了")) {
            idle(1500)
            val now = heardSince(seen)
            seen = EchoTextToSpeech.heard.size
            when {
                now.contains("到你叫") -> doubleTap()
                now.contains("到你出牌，要压过") -> twoFingerDoubleTap()
                now.contains("到你出牌") -> {
                    val y = activity.root.height * 3 / 4f
                    val down = SystemClock.uptimeMillis()
                    touch(MotionEvent.ACTION_DOWN, 300f, y, down)
                    for (step in 1..8) { idle(16); touch(MotionEvent.ACTION_MOVE, 300f, y - 50f * step, down) }
                    touch(MotionEvent.ACTION_UP, 300f, y - 400f, down)
                    idle(300)
                    doubleTap()
                }
            }
        }
        assertTrue(heardSince(0), heardSince(0).contains("你赢了") || heardSince(0).contains("你输了"))
        val hands = AppSettings.getPendingCount() + AppSettings.getCount()
        assertTrue("hands recorded: $hands", hands == 1)
        // The 本局结束 window comes over the table and takes the swipes.
        idle(2500)
        val mark = EchoTextToSpeech.heard.size
        swipeRight()
        assertTrue(heardSince(mark), heardSince(mark).contains("回主菜单"))
    }

    @Test
    fun myPointsListsTheHandJustPlayed() {
        activity.autoPlay = true
        doubleTap()
        var turns = 0
        while (turns++ < 120 && !Regex("你(赢|输)了").containsMatchIn(heardSince(0))) idle(1500)
        idle(2500)
        val change = activity.engine.api.finalScore
        // 本局结束 → 回主菜单, then 积分与战绩 → 我的积分.
        activity.menu.selectItem(1, true)
        doubleTap()
        activity.menu.selectItem(5, true)
        doubleTap()
        val mark = EchoTextToSpeech.heard.size
        doubleTap()
        val said = heardSince(mark).replace(Regex("\\s"), "")
        // The speaker says 斗地主 as 豆地主.
        assertTrue(said, Regex("的三人[斗豆]地主，" + if (change >= 0) "加了${change}分" else "减了${-change}分").containsMatchIn(said))
    }

    @Test
    fun aSelectionThatIsNoPatternIsRefusedWithItsReason() {
        doubleTap()
        var seen = EchoTextToSpeech.heard.size
        repeat(60) {
            idle(1500)
            val now = heardSince(seen)
            seen = EchoTextToSpeech.heard.size
            if (now.contains("到你叫")) doubleTap()
            if (now.contains("到你出牌，要压过")) {
                val g = activity.engine.api
                val hand = g.handOf(g.humanIndex)
                val lowest = hand.minBy { it.rank }
                val other = hand.first { it.rank != lowest.rank }
                val mark = EchoTextToSpeech.heard.size
                activity.hostPlay(listOf(lowest, other))
                idle(300)
                assertEquals(hand.size, g.handOf(g.humanIndex).size)
                assertTrue(heardSince(mark), heardSince(mark).contains("这不是合法的牌型"))
                return
            }
        }
        fail("never had to beat a play: " + heardSince(0))
    }

    @Test
    fun aLeadLeftToTheTimerPlaysTheLowestSingleNotItsPair() {
        // 超时设置 switched on (30 seconds), as its switch in the game menu does.
        AppSettings.sp.edit().putBoolean("turnTimeoutOn", true).commit()
        doubleTap()
        repeat(30) {
            idle(5000)
            val g = activity.engine.api
            if (g.phase == Phase.BIDDING && g.current == g.humanIndex) {
                // 上半屏下滑三次选到 3 分，下半屏双击确认：我当地主，先出。
                repeat(3) {
                    val x = activity.root.width / 2f
                    val y = activity.table.boardHeight * 0.4f
                    val down = SystemClock.uptimeMillis()
                    touch(MotionEvent.ACTION_DOWN, x, y, down)
                    for (step in 1..8) { idle(16); touch(MotionEvent.ACTION_MOVE, x, y + 30f * step, down) }
                    touch(MotionEvent.ACTION_UP, x, y + 240f, down)
                    idle(400)
                }
                doubleTap(activity.root.height * 0.8f)
                idle(1500)
                val hand = g.handOf(g.humanIndex).toList()
                val lowest = hand.minOf { it.rank }
                // Only a hand whose lowest rank is a pair or more tells the single from the bigger pattern.
                if (g.landlord == g.humanIndex && g.current == g.humanIndex && hand.count { it.rank == lowest } > 1) {
                    val mark = EchoTextToSpeech.heard.size
                    var waited = 0
                    while (waited++ < 80 && g.handOf(g.humanIndex).size == hand.size) idle(500)
                    assertTrue(heardSince(mark), heardSince(mark).contains("替你出最小的一手"))
                    assertEquals(listOf(lowest), (hand - g.handOf(g.humanIndex).toSet()).map { it.rank })
                    return
                }
            }
            activity.startLocalGame()
        }
        fail("never led a hand whose lowest rank is a pair: " + heardSince(0))
    }

    @Test
    fun backTwiceOnTheTableOpensTheGameMenuWhichEndsTheHand() {
        doubleTap()
        back()
        back()
        assertTrue(heardSince(0), heardSince(0).contains("牌局菜单"))
        activity.menu.selectItem(1, true)
        doubleTap()
        idle(1500)
        assertTrue(heardSince(0), heardSince(0).contains("本局结束") && heardSince(0).contains("游戏大厅"))
    }

    @Test
    fun theOperationLogIsReadAndCleared() {
        activity.menu.selectItem(7, true)
        doubleTap()
        activity.menu.selectItem(9, true)
        doubleTap()
        activity.menu.selectItem(0, true)
        val mark = EchoTextToSpeech.heard.size
        doubleTap()
        assertTrue(heardSince(mark), heardSince(mark).contains("【操作日志】"))
        val before = GameLog.lines.toList()
        back()
        activity.menu.selectItem(1, true)
        doubleTap()
        assertTrue(heardSince(mark), heardSince(mark).contains("日志已清空"))
        assertTrue(GameLog.lines.none { it in before })
    }

    /** A swipe that starts just below the top third is the table's (hand or bid), not the top zone's seats and buttons. */
    @Test
    fun aSwipeStartedBelowTheTopZoneIsTheTables() {
        doubleTap()
        idle(3000)
        val y = activity.root.height / 3f + 40f
        val down = SystemClock.uptimeMillis()
        val mark = EchoTextToSpeech.heard.size
        touch(MotionEvent.ACTION_DOWN, 300f, y, down)
        for (step in 1..8) { idle(16); touch(MotionEvent.ACTION_MOVE, 300f, y - 30f * step, down) }
        touch(MotionEvent.ACTION_UP, 300f, y - 240f, down)
        idle(300)
        assertTrue(heardSince(mark), heardSince(mark).isNotEmpty() && !Regex("[上下]家").containsMatchIn(heardSince(mark)))
    }
}
