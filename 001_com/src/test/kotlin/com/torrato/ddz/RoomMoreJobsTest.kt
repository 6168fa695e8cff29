package com.torrato.ddz

import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URI
import java.net.URL
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList

/** The room screen's 更多 rows and its held voice message, against the in-process stand-in; the phone's recorder is the host's (HostMediaRecorder). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class, HostMediaRecorder::class, HostMediaProjection::class])
class RoomMoreJobsTest : OnlineJobs() {

    /** The app opens a room; a second account joins it (on its own realtime link, whose lines go to [got]); its token. */
    private fun roomWithGuest(got: MutableList<String>): Pair<String, WebSocket> {
        d.open(1)
        assertTrue(d.waitFor { d.activity.srvRoom?.indexOfLocalSeat() == 0 })
        val rid = d.activity.srvRoomId
        val token = stubGuest(srv).first
        stubCall(srv, "POST", "/api/rooms/join", token, mapOf("rid" to rid))
        val ws = HttpClient.newHttpClient().newWebSocketBuilder().header("Authorization", "Bearer $token")
            .buildAsync(URI("ws://127.0.0.1:${srv.listeningPort}/ws?pid=p2&room=$rid"), object : WebSocket.Listener {
                override fun onText(w: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    got.add(data.toString()); w.request(1); return null
                }
            }).join()
        return token to ws
    }

    @Test
    fun moreListsTheMembersAndSwitchesNoiseReductionAndTheVoiceSource() {
        val ws = roomWithGuest(CopyOnWriteArrayList()).second
        // Back on the room screen opens 更多.
        d.back()
        assertEquals(listOf("收起房间", "离开房间", "房间成员", "音量调节", "麦克风降噪", "声音来源"), d.activity.menu.currentPage.items.map { it.label })
        d.open(2)
        assertTrue(d.waitFor { d.activity.menu.isShowingTitle("房间内全部成员") })
        assertEquals(2, d.activity.menu.currentPage.items.size)
        d.back()
        d.back()
        var mark = d.mark
        d.open(4)
        said("正在切换到标准 降噪", mark)
        d.open(5)
        assertEquals(listOf("当前", "", ""), d.activity.menu.currentPage.items.map { it.value })
        // 系统内录 asks for the system's capture window first; 立即开始 there switches.
        mark = d.mark
        d.open(1)
        said("需要共享系统声音", mark)
        mark = d.mark
        assertTrue(HostMediaProjection.allow(d.activity))
        said("发出去的声音：系统内录", mark)
        assertEquals("sys", AppSettings.getVoiceSource())
        assertEquals(listOf("", "当前", ""), d.activity.menu.currentPage.items.map { it.value })
        d.open(0)
        ws.abort()
    }

    @Test
    fun backFromTheVoiceSourceListAndFromTheHallAfterLeaving() {
        d.open(1)
        assertTrue(d.waitFor { d.activity.srvRoom?.indexOfLocalSeat() == 0 })
        d.back()
        d.open(5)
        assertTrue(d.activity.menu.isShowingTitle("声音来源"))
        d.back()
        assertTrue(d.activity.menu.isShowingTitle("更多"))
        d.open(1)
        assertTrue(d.waitFor { d.activity.menu.isShowingTitle("房间大厅") })
        d.back()
        assertTrue(d.activity.menu.currentTitle(), d.activity.menu.isShowingTitle("游戏大厅"))
    }

    /** Two fingers held 2.5 s on the room screen (the microphone allowed): a voice message to the room. */
    private fun holdTwoFingers() {
        shadowOf(d.activity.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, n: Int) {
            val props = Array(n) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(n) { i -> MotionEvent.PointerCoords().apply { x = 300f + i * 90f; y = 780f; pressure = 1f; size = 1f } }
            val ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            d.activity.dispatchTouchEvent(ev)
            ev.recycle()
        }
        touch(MotionEvent.ACTION_DOWN, 1)
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2)
        repeat(50) { d.idle(50); touch(MotionEvent.ACTION_MOVE, 2) }
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2)
        touch(MotionEvent.ACTION_UP, 1)
    }

    @Test
    fun aHeldRoomVoiceMessageReachesTheOtherMember() {
        val got = CopyOnWriteArrayList<String>()
        val (token, ws) = roomWithGuest(got)
        holdTwoFingers()
        // The other member is told of it (its id and length) and fetches the recording.
        assertTrue(got.toString(), d.waitFor(8000) { got.any { it.contains("\"mid\"") } })
        val line = got.first { it.contains("\"mid\"") }
        assertTrue(line, Regex("\"dur\":\"([0-9.]+)\"").find(line)!!.groupValues[1].toFloat() >= 1.5f)
        val mid = Regex("\"mid\":\"(\\d+)\"").find(line)!!.groupValues[1]
        val c = URL("http://127.0.0.1:${srv.listeningPort}/api/rooms/voice/get?id=$mid").openConnection()
        c.setRequestProperty("Authorization", "Bearer $token")
        val audio = c.getInputStream().readBytes()
        assertEquals("ftyp", String(audio, 4, 4))
        ws.abort()
    }

    @Test
    fun theRecordingBannerGoesOnceTheHeldMessageIsSent() {
        val got = CopyOnWriteArrayList<String>()
        val ws = roomWithGuest(got).second
        holdTwoFingers()
        assertTrue(got.toString(), d.waitFor(8000) { got.any { it.contains("\"mid\"") } })
        d.idle(500)
        assertEquals(android.view.View.GONE, d.activity.recBanner.visibility)
        ws.abort()
    }
}
