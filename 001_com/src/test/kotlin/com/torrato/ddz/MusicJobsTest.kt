package com.torrato.ddz

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import stubserver.MusicArea
import stubserver.StubServer
import java.io.File

/** Room music against the stand-in: a song saved to 我的音乐, put on the room's list, played and paused. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class])
class MusicJobsTest {
    private fun AppDriver.row(label: String) {
        val i = activity.menu.currentPage.items.indexOfFirst { it.label.startsWith(label) }
        assertTrue("no row $label", i >= 0)
        open(i)
    }

    @Test
    fun aSongUploadedIsListedPlayedAndPaused() {
        EchoTextToSpeech.heard.clear()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(180000, 0) }
        val srv = StubServer.launch(0).apply { quiet = true }
        try {
            val d = AppDriver(srv)
            ServerCallLambda.guestLogin()
            d.createRoom()
            d.activity.openBgm() // the room screen's music strip
            d.row("添加音乐")
            d.row("我的音乐")
            d.row("存一首进来")
            val song = File.createTempFile("song", ".mp3").apply { writeBytes(ByteArray(4000) { it.toByte() }) }
            val pick = shadowOf(d.activity).nextStartedActivityForResult
            var m = d.mark
            shadowOf(d.activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(song)))
            assertTrue(d.hear("存好了，现在 1 首", m).contains("存好了，现在 1 首"))
            m = d.mark
            d.row("这首")
            assertTrue(d.hear("进了这个房间的歌单，现在 1 首", m).contains("进了这个房间的歌单"))
            val rid = d.activity.srvRoomId
            assertEquals(4000, srv.area(MusicArea::class.java).rooms[rid]!!.list.single().song.size)

            d.back(); d.back()
            m = d.mark
            d.row("播放和暂停")
            assertTrue(d.hear("正在放《这首》", m).contains("正在放《这首》"))
            assertTrue(d.waitFor { BgmPlayer.currentPlayer?.isRecording == true })
            m = d.mark
            d.row("播放和暂停")
            assertTrue(d.hear("停在《这首》", m).contains("停在《这首》"))
            assertEquals(null, BgmPlayer.currentPlayer)
        } finally {
            ApiClient.setSession("")
            AppSettings.clearAccount()
            srv.stop()
        }
    }
}
