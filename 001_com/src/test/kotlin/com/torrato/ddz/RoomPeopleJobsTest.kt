package com.torrato.ddz

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.RoomArea

/** The people of a room against the in-process stand-in: folding, seats, invite and kick, admins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class])
class RoomPeopleJobsTest : OnlineJobs() {

    private fun rooms() = srv.area(RoomArea::class.java).rooms

    @Test
    fun aRoomIsFoldedToTheHallResumedAndLeft() {
        d.open(1)
        assertTrue(d.waitFor { d.activity.srvRoom?.indexOfLocalSeat() == 0 })
        d.back()
        d.open(0)
        assertTrue(d.activity.menu.isShowingTitle("游戏大厅"))
        d.open(2)
        d.open(0)
        assertEquals(View.VISIBLE, d.activity.roomPanel.visibility)
        assertEquals(View.GONE, d.activity.menu.visibility)
        d.back()
        d.open(1)
        assertTrue(d.waitFor { rooms().isEmpty() })
        assertEquals("", d.activity.srvRoomId)
    }

    @Test
    fun seatsAreLockedStoodUpAndAGuestAskedToBeAFriend() {
        d.open(1)
        assertTrue(d.waitFor { d.activity.srvRoom?.indexOfLocalSeat() == 0 })
        val token = stubGuest(srv).first
        stubCall(srv, "POST", "/api/rooms/join", token, mapOf("rid" to d.activity.srvRoomId))
        var mark = d.mark
        stubCall(srv, "POST", "/api/rooms/seat", token, mapOf("seat" to 1))
        said("坐到 2 号位", mark)
        d.activity.openSeatGuest(1)
        mark = d.mark
        d.open(0)
        said("好友申请已经发给", mark)
        assertTrue(d.waitFor { stubCall(srv, "GET", "/api/friends/requests", token).toString().contains(AppSettings.getAccountUid()) })
        d.activity.openSeatArrange(2)
        mark = d.mark
        d.open(1)
        said("3 号位锁上了", mark)
        assertTrue(d.waitFor { d.activity.srvRoom!!.getSeat(2).locked })
        d.activity.openSeatMine(0)
        mark = d.mark
        d.open(1)
        said("已经站起来了", mark)
        assertTrue(rooms().values.first().seat.none { it.uid == AppSettings.getAccountUid() })
    }

    @Test
    fun roomSettingsAndASeatsBotAreTheRoomsForEveryone() {
        d.open(1)
        assertTrue(d.waitFor { d.activity.srvRoom?.indexOfLocalSeat() == 0 })
        // 房间设置: 自动准备 off (read back from the room's push), then 出牌超时 5 seconds less.
        d.activity.openRoomSettings()
        d.open(1)
        assertTrue(d.waitFor { !d.activity.srvRoom!!.autoReady })
        d.activity.openRoomSettings()
        d.open(2)
        var mark = d.mark
        d.open(0)
        said("出牌超时 25 秒", mark)
        assertEquals(25, rooms().values.first().timeout)
        // A bot on seat 3 from its popup, then taken away.
        d.activity.openSeatArrange(2)
        d.open(d.activity.menu.currentPage.items.indexOfFirst { it.label == "邀请机器人" })
        assertTrue(d.waitFor { d.activity.srvRoom!!.getSeat(2).status == PlayerKind.BOT })
        d.activity.openSeatArrange(2)
        d.open(d.activity.menu.currentPage.items.indexOfFirst { it.label == "撤掉电脑" })
        assertTrue(d.waitFor { d.activity.srvRoom!!.getSeat(2).status == PlayerKind.EMPTY })
    }

    @Test
    fun anInvitationIsAcceptedAndTheKickedPlayerIsBackInTheHall() {
        val (token, _) = stubGuest(srv)
        val rid = stubCall(srv, "POST", "/api/rooms/create", token, mapOf("name" to "朋友的房间"))["rid"] as String
        var mark = d.mark
        stubCall(srv, "POST", "/api/rooms/invite", token, mapOf("uid" to AppSettings.getAccountUid()))
        said("邀请你去「朋友的房间」", mark)
        d.open(0)
        assertTrue(d.waitFor { d.activity.srvRoomId == rid && ApiClient.isOnline })
        mark = d.mark
        stubCall(srv, "POST", "/api/rooms/kick", token, mapOf("uid" to AppSettings.getAccountUid()))
        said("请你离开了房间", mark)
        assertEquals("", d.activity.srvRoomId)
        assertTrue(d.activity.menu.isShowingTitle("房间大厅"))
        // Back in the hall the player is online again, so the next invitation reaches them.
        assertTrue(d.waitFor { ApiClient.isOnline })
    }

    @Test
    fun aRoomLeftWhileItStaysOpenIsNotJoinedAgainAtTheNextStart() {
        AppSettings.autoRoom = true
        val token = stubGuest(srv).first
        val rid = stubCall(srv, "POST", "/api/rooms/create", token, mapOf("name" to "朋友的房间"))["rid"] as String
        d.activity.joinSrvRoom(rid, "")
        assertTrue(d.waitFor { d.activity.srvRoomId == rid && ApiClient.isOnline })
        // 更多 → 离开房间; the host stays, so the room stays open.
        d.activity.openRoomMore()
        d.open(1)
        assertTrue(d.waitFor { rooms()[rid]?.members?.containsKey(AppSettings.getAccountUid()) == false })
        // The next start (the same settings store) stays in the hall.
        d.activity.stopNetListening()
        d = AppDriver(srv)
        assertFalse(d.waitFor(3000) { d.activity.inSrvRoom })
        assertTrue(d.activity.menu.isShowingTitle("游戏大厅"))
    }

    @Test
    fun anAdminEntersTheRoomSettingsButUsesOnlyWhatWasGranted() {
        val (token, uid) = stubGuest(srv)
        val rid = stubCall(srv, "POST", "/api/rooms/create", token, mapOf("name" to "朋友的房间"))["rid"] as String
        d.activity.joinSrvRoom(rid, "")
        assertTrue(d.waitFor { d.activity.srvRoom?.hostUid == uid })
        stubCall(srv, "POST", "/api/rooms/admins", token, mapOf("uid" to AppSettings.getAccountUid(), "features" to listOf("kick")))
        assertTrue(d.waitFor { d.activity.can("kick") })
        assertTrue(!d.activity.can("switch"))
        d.activity.roomPanel.mode = 0
        d.activity.roomPanel.actionMode = 0
        d.activity.roomPanel.performAction()
        assertTrue(d.waitFor { d.activity.menu.isShowingTitle("房间设置") })
        var mark = d.mark
        d.open(2)
        said(Constants.permissionHint("switch"), mark)
        mark = d.mark
        d.open(6)
        said("管理员由房主添加", mark)
    }
}
