package com.torrato.ddz

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/** The first-run guide and the settings, through the app's own views, across an activity restart. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class])
class SettingsJobsTest {
    private lateinit var app: ActivityController<MainActivity>
    private val activity get() = app.get()

    @Before
    fun start() {
        EchoTextToSpeech.heard.clear()
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(500)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun heardSince(mark: Int) = EchoTextToSpeech.heard.drop(mark).joinToString("\n")

    /** Focuses row [index] of the page on screen and double-taps it; returns what was said. */
    private fun choose(index: Int): String {
        activity.menu.selectItem(index, true)
        val mark = EchoTextToSpeech.heard.size
        val x = activity.root.width / 2f
        val y = activity.root.height / 2f
        repeat(2) {
            val down = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                val ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
                activity.dispatchTouchEvent(ev)
                ev.recycle()
                idle(40)
            }
            idle(90)
        }
        idle(600)
        return heardSince(mark)
    }

    private fun restart(): String {
        val mark = EchoTextToSpeech.heard.size
        app.recreate()
        idle(500)
        return heardSince(mark)
    }

    @Test
    fun theGuideRunsOnAFirstStartAndNotAgainOnceSkipped() {
        assertTrue(heardSince(0), heardSince(0).contains("第1步，共4步"))
        val step2 = choose(activity.menu.currentPage.items.indexOfFirst { it.label == "下一步：选择语音库" })
        assertTrue(step2, step2.contains("第2步，共4步"))
        activity.menu.goBack(true)
        idle(300)
        val hall = choose(activity.menu.currentPage.items.indexOfFirst { it.label == "跳过引导" })
        assertTrue(hall, hall.contains("游戏大厅"))
        val next = restart()
        assertTrue(next, next.contains("游戏大厅") && !next.contains("第1步"))
    }

    @Test
    fun aChangedDifficultyHoldsAfterARestartAndTheNextHandAnnouncesIt() {
        choose(activity.menu.currentPage.items.indexOfFirst { it.label == "跳过引导" })
        choose(8)
        assertTrue(heardSince(0), choose(3).contains("对局与流程，共 6 项"))
        val changed = choose(0)
        assertTrue(changed, changed.contains("电脑难度高手"))
        assertFalse(restart().contains("第1步"))
        val hand = choose(0)
        assertTrue(hand, hand.contains("开始三人") && hand.contains("电脑难度高手"))
    }
}
