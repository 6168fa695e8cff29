package com.torrato.ddz

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.RtcArea
import stubserver.StubServer

/** Room voice chat against the stand-in server: entering a room joins its voice, the mic button, leaving. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class, HostMediaProjection::class])
class VoiceJobsTest {
    @Before
    fun clear() = EchoTextToSpeech.heard.clear()

    private fun said(line: String, since: Int) = EchoTextToSpeech.heard.drop(since).contains(line)

    @Test
    fun enteringARoomJoinsItsVoiceTheMicTogglesAndLeavingDisconnects() {
        val srv = StubServer.launch(0).apply { quiet = true }
        try {
            val d = AppDriver(srv)
            ServerCallLambda.guestLogin()
            val voice = srv.area(RtcArea::class.java)
            assertTrue(d.createRoom())
            val rtc = d.activity.rtc
            val room = rtc.room!!
            assertEquals(setOf(rtc.localPid), voice.lk[rtc.roomId]!!.keys)
            val audio = d.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)

            // The room screen's mic button: 公屏, 输入框, 发送, 麦克风.
            repeat(4) { d.swipeRight() }
            var m = d.mark
            d.doubleTap()
            assertTrue(said("开麦", m))
            val track = room.localParticipant.getTrackPublication(Track.Source.MICROPHONE)!!.track!!
            assertTrue(d.waitFor { track.rtcTrack.enabled() && voice.lk[rtc.roomId]!!.values.single().mic })
            m = d.mark
            d.doubleTap()
            assertTrue(said("关麦", m))
            assertTrue(d.waitFor { !track.rtcTrack.enabled() && !voice.lk[rtc.roomId]!!.values.single().mic })

            // 更多 → 离开房间.
            val rid = rtc.roomId
            d.swipeRight()
            d.doubleTap()
            d.activity.menu.selectItem(1, true)
            d.key(KeyEvent.KEYCODE_ENTER)
            assertNull(rtc.room)
            assertEquals(Room.State.DISCONNECTED, room.state)
            assertTrue(d.waitFor { voice.lk[rid]!!.isEmpty() })
            assertEquals(AudioManager.MODE_NORMAL, audio.mode)
            assertFalse(said("实时语音接通了。", m))
        } finally {
            srv.stop()
        }
    }

    @Test
    fun allowingTheCaptureWindowSwitchesToSystemSound() {
        // Phones of earlier tests still listen on the realtime link and would join this room's voice: this one alone.
        ApiClient.stateListeners.clear()
        val srv = StubServer.launch(0).apply { quiet = true }
        try {
            val d = AppDriver(srv)
            ServerCallLambda.guestLogin()
            d.createRoom()
            // 更多 → 声音来源 → 系统内录 opens the system's capture window; 立即开始 switches without choosing again.
            d.back()
            d.open(5)
            var m = d.mark
            d.open(1)
            assertTrue(d.hear("需要共享系统声音", m).contains("需要共享系统声音"))
            assertTrue(HostMediaProjection.allow(d.activity))
            assertTrue(d.hear("发出去的声音：系统内录。", m).contains("发出去的声音：系统内录。"))
            assertEquals("sys", AppSettings.getVoiceSource())
            assertTrue(d.waitFor { PlaybackCapture.frameCount > 0 })
            // BACK to 更多 reads the new source; 麦克风 stops the capture.
            d.back()
            assertEquals("系统内录", d.activity.menu.currentPage.items.last().displayValue)
            d.open(5)
            d.open(0)
            assertFalse(PlaybackCapture.running)
            // 系统内录 again switches on the share held; the next room starts the capture from the saved source.
            d.open(1)
            assertTrue(PlaybackCapture.running)
            d.back()
            d.open(1) // 离开房间
            assertFalse(PlaybackCapture.running)
            d.back()
            d.createRoom()
            assertTrue(PlaybackCapture.running)
            // A grant without a share (a new RtcClient after a restart) asks for the capture window again.
            d.activity.rtc.projection = null
            d.back()
            d.open(5)
            d.open(0)
            m = d.mark
            d.open(1)
            assertTrue(d.hear("需要共享系统声音", m).contains("需要共享系统声音"))
            d.logOut()
        } finally {
            // The grant lasts the process, which the next test classes share.
            CacheStore.captureGranted = false
            srv.stop()
        }
    }

    /** The relay sends its own voice with the others' mixed in, and the others' alone when asked to replace it. */
    @Test
    fun theRelayMixesTheOthersIntoItsOwnVoice() {
        fun mix(replaceVoice: Boolean): Short {
            val buf = java.nio.ByteBuffer.allocateDirect(8).order(java.nio.ByteOrder.nativeOrder())
            buf.asShortBuffer().put(0, 1000)
            assertTrue(AudioUtils.mixPcmInto(buf, 1, 1, shortArrayOf(200), replaceVoice, 1))
            return buf.asShortBuffer().get(0)
        }
        assertEquals(1200.toShort(), mix(false))
        assertEquals(200.toShort(), mix(true))
    }
}
