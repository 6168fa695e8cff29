package com.torrato.ddz

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertNotNull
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
    }

    @Test
    fun aHandAgainstTheComputerIsDealtAndBid() {
        doubleTap()
        assertNotNull(activity.engine)
        assertTrue(heardSince(0), heardSince(0).contains("你拿到17张牌"))
        var seen = EchoTextToSpeech.heard.size
        repeat(20) {
            idle(1500)
            val now = heardSince(seen)
            seen = EchoTextToSpeech.heard.size
            if (now.contains("到你叫")) doubleTap()
        }
        assertTrue(heardSince(0), heardSince(0).contains("是地主"))
    }
}
