package com.torrato.ddz

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The speaker's interrupt rule: items queue in order; a flush drops what is queued and cuts in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EchoTextToSpeech::class])
class SpeakerQueueTest {
    @Test
    fun queuedLinesFollowInOrderAndAFlushDropsTheRest() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(500))
        EchoTextToSpeech.heard.clear()
        activity.speaker.enqueueBroadcast(listOf(TextPayload("一"), TextPayload("二")), false)
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(listOf("一", "二"), EchoTextToSpeech.heard.filter { it.isNotBlank() })
        EchoTextToSpeech.heard.clear()
        activity.speaker.enqueueBroadcast(listOf(TextPayload("三"), TextPayload("四")), false)
        activity.speaker.enqueueBroadcast(listOf(TextPayload("五")), true)
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(listOf("三", "五"), EchoTextToSpeech.heard.filter { it.isNotBlank() })
    }
}
