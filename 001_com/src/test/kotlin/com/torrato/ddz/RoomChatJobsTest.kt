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

/** The room chat's extras against the in-process stand-in: the typing bar and voice messages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class])
class RoomChatJobsTest {
    private lateinit var srv: StubServer
    private lateinit var d: AppDriver

    @Before
    fun start() {
        EchoTextToSpeech.heard.clear()
        srv = StubServer.launch(0).apply { quiet = true }
        d = AppDriver(srv)
        ServerCallLambda.guestLogin()
        d.activity.acctAfterAuth(true, "")
        d.waitFor { ApiClient.isOnline }
        d.open(1)
        assertTrue(d.waitFor { d.activity.srvRoom?.indexOfLocalSeat() == 0 })
    }

    @After
    fun stop() {
        d.activity.stopNetListening()
        ApiClient.disconnect("test over")
        AppSettings.clearAccount()
        srv.stop()
    }

    @Test
    fun aTypedLineAndAVoiceMessageReachTheRoom() {
        // The typing bar: a line with angle brackets is refused once (Enter's release sends nothing), a plain one goes.
        d.activity.startRoomTyping()
        d.idle(500)
        val mark = d.mark
        d.activity.roomEdit!!.append("<b>")
        d.enter()
        assertEquals(d.heardSince(mark), 1, Regex("尖括号").findAll(d.heardSince(mark)).count())
        d.activity.roomEdit!!.setText("大家好")
        d.enter()
        assertTrue(d.waitFor { d.activity.srvChat.any { it.text == "大家好" } })
        assertTrue(d.activity.roomTyping)
        d.activity.dismissTyping()
        // A recorded voice message (what 按住说 sends once the recorder let go) comes back as the room's line, and is fetched.
        d.activity.sendDmVoice("", ByteArray(64) { 1 }, 2f)
        assertTrue(d.waitFor { d.activity.srvChat.any { it.isVoice() } })
        val line = d.activity.srvChat.last()
        assertEquals("发来一条语音，2 秒", line.describe().substringAfter(" "))
        assertEquals(64L, ApiClient.instance.getVoiceFile(line.type)?.length())
    }
}
