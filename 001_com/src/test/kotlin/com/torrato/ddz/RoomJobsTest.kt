package com.torrato.ddz

import android.view.View
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.PointsArea
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The room jobs against the in-process stand-in: the app is one player (a guest); the other player is a plain
 * client of the stand-in's HTTP and realtime link, which plays its seat from the host's snapshots.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class])
class RoomJobsTest : OnlineJobs() {

    private fun call(method: String, path: String, token: String, body: Map<String, Any?>? = null) = stubCall(srv, method, path, token, body)

    private fun otherPlayer(): String = stubGuest(srv).first

    @Test
    fun aWrongRoomPasswordIsRefused() {
        val token = otherPlayer()
        call("POST", "/api/rooms/create", token, mapOf("name" to "锁着的房间", "game" to "ddz3"))
        call("POST", "/api/rooms/settings", token, mapOf("lock" to "1234"))
        d.open(2)
        d.hear("服务器上有 1 个房间", 0)
        var mark = d.mark
        d.open(1)
        assertTrue(d.heardSince(mark), d.hear("上了锁，输 4 位数字密码", mark).contains("上了锁"))
        mark = d.mark
        d.type("9999")
        d.enter()
        assertTrue(d.heardSince(mark), d.hear("密码不对", mark).contains("密码不对"))
        assertEquals("", d.activity.srvRoomId)
    }

    @Test
    fun aRoomIsCreatedJoinedAndAHandPlayedToItsSettlement() {
        AppSettings.sp.edit().putInt("ai", 3).commit()
        d.open(1)
        assertTrue(d.waitFor { d.activity.srvRoom?.indexOfLocalSeat() == 0 })
        val rid = d.activity.srvRoomId
        // The other player joins, links up, sits on seat 2, gets ready and says hello.
        val token = otherPlayer()
        call("POST", "/api/rooms/join", token, mapOf("rid" to rid))
        val got = CopyOnWriteArrayList<Map<*, *>>()
        var last = ""
        lateinit var ws: WebSocket
        val listener = object : WebSocket.Listener {
            val buf = StringBuilder()
            override fun onText(w: WebSocket, data: CharSequence, end: Boolean): CompletionStage<*>? {
                buf.append(data)
                if (end) { got.add(Gson().fromJson(buf.toString(), Map::class.java)); buf.setLength(0); play(w, got.last()) }
                w.request(1)
                return null
            }

            /** The other seat plays from the host's snapshot: no bid, the smallest single when leading, else pass. */
            fun play(w: WebSocket, m: Map<*, *>) {
                if (m["type"] != "SNAP" || m["cur"] != m["seat"]) return
                val key = listOf("gen", "phase", "cur", "counts", "last").joinToString("|") { m[it].toString() }
                if (key == last) return
                last = key
                val seat = m["seat"].toString()
                val move = when {
                    m["phase"] == "BIDDING" -> mapOf("act" to "bid", "score" to "0")
                    m["last"] == "-1" || m["last"] == seat ->
                        mapOf("act" to "play", "cards" to m["hand"].toString().split(",").minBy { it.toInt() % 32 })
                    else -> mapOf("act" to "pass")
                }
                w.sendText(Gson().toJson(mapOf("type" to "MOVE", "seat" to seat) + move), true)
            }
        }
        ws = HttpClient.newHttpClient().newWebSocketBuilder().header("Authorization", "Bearer $token")
            .buildAsync(URI("ws://127.0.0.1:${srv.listeningPort}/ws?pid=p2&room=$rid"), listener).join()
        var mark = d.mark
        call("POST", "/api/rooms/seat", token, mapOf("seat" to 1))
        assertTrue(d.heardSince(mark), d.hear("坐到 2 号位", mark).contains("坐到 2 号位"))
        ws.sendText("""{"type":"READY","ready":"1"}""", true)
        ws.sendText("""{"type":"CHAT","text":"大家好"}""", true)
        assertTrue(d.heardSince(mark), d.hear("：大家好", mark).contains("：大家好"))
        // The host fills the third seat with a bot from 房间设置 and starts; the app's own seat is played by 托管.
        d.activity.openRoomSettings()
        mark = d.mark
        d.open(4)
        assertTrue(d.heardSince(mark), d.hear("补了 1 个电脑", mark).contains("补了 1 个电脑"))
        d.activity.autoPlay = true
        d.activity.showRoom()
        // Back from a seat's popup returns to the room screen.
        d.activity.openSeatArrange(4)
        d.back()
        assertEquals(View.GONE, d.activity.menu.visibility)
        mark = d.mark
        d.activity.startSrvGame()
        assertTrue(d.heardSince(mark), d.waitFor(240000) { got.any { it["type"] == "SETTLE" } && Regex("你(赢|输)了").containsMatchIn(d.heardSince(mark)) })
        // The hand is recorded as the room's, and its 本局结束 window returns to the room (再来一局 is the room's next hand).
        assertTrue(d.waitFor { srv.area(PointsArea::class.java).accounts.values.any { a -> a.log.any { it.note.startsWith("房间") } } })
        d.open(1)
        assertTrue(d.waitFor { !d.activity.onTableSurface() && d.activity.menu.visibility == View.GONE })
        // The other seat's moves came back in the host's broadcast.
        assertTrue(got.map { "${it["type"]}${it["seat"]}" }.toString(), got.any { it["type"] in listOf("PLAY", "PASS") && it["seat"] == "1" })
        // 语音表情 at the room's table: the picked emote reaches the other player.
        d.activity.hostVoiceEmote()
        d.open(0)
        assertTrue(d.waitFor { got.any { it["type"] == "CHAT" && it["emote"].toString().isNotEmpty() } })
        // Leaving empties the other's seat on the app's screen.
        mark = d.mark
        call("POST", "/api/rooms/leave", token, emptyMap<String, Any?>())
        assertTrue(d.heardSince(mark), d.hear("离开了房间", mark).contains("离开了房间"))
        assertEquals(PlayerKind.EMPTY, d.activity.srvRoom!!.getSeat(1).status)
        ws.abort()
    }

    @Test
    fun aTypedLineAndAVoiceMessageReachTheRoom() {
        d.open(1)
        assertTrue(d.heardSince(0), d.waitFor(15000) { d.activity.srvRoom?.indexOfLocalSeat() == 0 })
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
        d.activity.dismissTyping()
        // A recorded voice message (what 按住说 sends once the recorder let go) comes back as the room's line; a double
        // tap on it in the chat list fetches it to play.
        d.activity.sendDmVoice("", ByteArray(64) { 1 }, 2f)
        assertTrue(d.waitFor { d.activity.srvChat.any { it.isVoice() } })
        d.activity.roomPanel.apply { mode = 2; chatIndex = 0 }
        d.doubleTap()
        val file = java.io.File(d.activity.cacheDir, "voicemsg/${d.activity.srvChat.last().type}.m4a")
        assertTrue(d.waitFor { file.length() == 64L })
    }

    @Test
    fun theLastRoomComesBackAfterARestartWithTheToggleOn() {
        // 个性化设置 → 对局与流程 → 启动直接回房间 on, then a room of one's own.
        d.open(8)
        d.open(3)
        val mark = d.mark
        d.open(3)
        assertTrue(d.heardSince(mark), d.hear("启动直接回房间，开", mark).contains("启动直接回房间，开"))
        d.back(); d.back()
        d.open(1)
        assertTrue(d.heardSince(0), d.waitFor(15000) { d.activity.srvRoom?.indexOfLocalSeat() == 0 })
        val rid = d.activity.srvRoomId
        // The app starts again (the old screen hears the link no more): the kept login goes back into that room.
        d.activity.stopNetListening()
        val again = d.mark
        d = AppDriver(srv)
        assertTrue(d.heardSince(again), d.hear("实时语音接通了", again, 15000).contains("实时语音接通了"))
        assertEquals(rid, d.activity.srvRoomId)
        assertEquals(View.VISIBLE, d.activity.roomPanel.visibility)
        assertTrue(d.waitFor { d.activity.srvRoom?.indexOfLocalSeat() == 0 })
    }

    @Test
    fun aRestartWithTheLastRoomGoneStaysInTheHallAndForgetsIt() {
        AppSettings.autoRoom = true
        val token = otherPlayer()
        val rid = call("POST", "/api/rooms/create", token, mapOf("name" to "别人的房间", "game" to "ddz3"))["rid"] as String
        AppSettings.sp.edit().putString("lastRoomId", rid).putString("lastRoomName", "别人的房间").commit()
        // Its host leaves: the stand-in closes it.
        call("POST", "/api/rooms/leave", token, emptyMap())
        d.activity.stopNetListening()
        d = AppDriver(srv)
        assertTrue(d.waitFor { !AppSettings.sp.contains("lastRoomId") })
        assertEquals("", d.activity.srvRoomId)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aRoomsOwnPictureShowsBehindTheRoomScreen() {
        d.open(1)
        assertTrue(d.heardSince(0), d.waitFor(15000) { d.activity.srvRoom?.indexOfLocalSeat() == 0 })
        // 房间设置 → 房间背景 → 上传一张图, answered with a picture: the stand-in's review passes it into the room's library.
        d.activity.openRoomSettings()
        d.open(5)
        d.open(2)
        val pic = java.io.File(d.activity.cacheDir, "pic.jpg")
        val bmp = android.graphics.Bitmap.createBitmap(300, 500, android.graphics.Bitmap.Config.ARGB_8888)
        bmp.setPixels(IntArray(300 * 500) { android.graphics.Color.rgb(it % 256, it / 300 % 256, 90) }, 0, 300, 0, 0, 300, 500)
        pic.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        val sa = shadowOf(d.activity)
        sa.receiveResult(sa.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(pic)))
        // It comes down and the room screen draws it (slot 1: the room's own picture).
        assertTrue(d.heardSince(0), d.waitFor(15000) { Ui.imageSlot(true) == 1 })
        assertEquals("image", ThemeConfig.getRoomBackground())
    }
}
