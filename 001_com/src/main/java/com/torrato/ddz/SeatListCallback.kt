/*
 * Handles a fetched list for seat arrangement, chosen by mode. Mode 0 reads the result as
 * OnlineUser entries, and any other mode reads it as RoomMember entries. Each branch reports a
 * failure with sounds and speech. On success it filters and sorts the list and stores it on the
 * activity with its open flag and target seat. It then reopens the seat arrangement, expanded only
 * when the list is non-empty. RoomMemberSortKeys and the typealiases give PlayerInfo the names
 * used here.
 */
package com.torrato.ddz

/**
 * 名单拉回来后的处理：mode 0 是在线的人（邀请名单），其他 mode 是房间里站着的人（邀请上座）。
 * [seat] 是要安排的座位。
 */
class SeatListCallback(
    val seat: Int,
    val activity: MainActivity,
    val mode: Int
) : (Result<List<*>>) -> Unit {
    override fun invoke(r: Result<List<*>>) {
        val seat = seat
        val activity = activity
        val mode = mode
        val e = r.exceptionOrNull()
        val mode2 = mode
        if (mode2 == 0) {
            if (e != null) {
                activity.menuSfx("GiveError")
                Feedback.playError()
                activity.speak("名单读不到：" + ErrorText.describe(e))
            } else {
                @Suppress("UNCHECKED_CAST")
                val everyone = r.getOrNull() as List<OnlineUser>
                // When not in a server room, or when the room id is blank, a successful result is
                // ignored and nothing is spoken.
                if (activity.inSrvRoom && !activity.srvRoomId.isBlank()) {
                    /** 名单里只列在线的。 */
                    val people = everyone.filter { it.online }.sortedWith(
                        PinnedOrder(
                            9
                        )
                    )
                    // An empty list clears the invite flag and reopens the arrangement without the
                    // expanded list.
                    if (people.isEmpty()) {
                        activity.menuSfx("empty")
                        Feedback.playError()
                        activity.speak("一个人都不在线。可以先用「邀请机器人」坐下。")
                        activity.seatInviteOpen = false
                        activity.openSeatArrange(seat)
                    } else {
                        activity.seatInviteList = people
                        activity.seatInviteOpen = true
                        activity.seatInviteFor = seat
                        // Friends are counted only for the log line, and the ordering comes from
                        // PinnedOrder.
                        val friends = people.count { it.isFriend }
                        Logger.flow("房间 | 展开邀请名单：在线 ${people.size} 人（其中好友 ${friends} 人）")
                        activity.openSeatArrange(seat, true)
                        activity.speak(
                            "在线的有 ${people.size} 个人，好友排在最前面。往下滑就能挑。"
                        )
                    }
                }
            }
        } else {
            if (e != null) {
                activity.menuSfx("GiveError")
                Feedback.playError()
                activity.speak("读不到房间里的人：" + ErrorText.describe(e))
            } else {
                @Suppress("UNCHECKED_CAST")
                val all = r.getOrNull() as List<RoomMember>
                if (activity.inSrvRoom) {
                    // Locked members and those with a blank uid are dropped. The rest sort with
                    // enabled members first (key 0 before 1), then by name.
                    val people = all.filter { !it.locked && it.uid.isNotBlank() }
                        .sortedWith(
                            compareBy<RoomMember>(RoomMemberSortKeys.primary, RoomMemberSortKeys.secondary)
                        )
                    if (people.isEmpty()) {
                        activity.menuSfx("empty")
                        Feedback.playError()
                        activity.seatRoomOpen = false
                        // Unlike the invite branch, this branch also empties the stored room list.
                        activity.seatRoomList = emptyList()
                        activity.speak("房间里除了你没有别人。想请房间外面的人，用下面那条「邀请用户」。")
                        activity.openSeatArrange(seat)
                    } else {
                        activity.seatRoomList = people
                        activity.seatRoomOpen = true
                        activity.seatRoomFor = seat
                        /** 预取名单上各人的头像。 */
                        AvatarCache.prefetchAvatars(people.map { it.uid }, false)
                        Logger.flow("房间 | 展开「邀请上座」名单：房间里站着 ${people.size} 人")
                        activity.openSeatArrange(seat, true)
                        activity.speak(
                            "房间里还有 ${people.size} 个人。往下滑挑一个，点他就把他请到 ${seat + 1} 号位。"
                        )
                    }
                }
            }
        }
    }
}

/** A person in the room (GET /api/rooms/members): name, uid, level = seat, enabled = standing, muted = host, locked = me. */
internal typealias RoomMember = PlayerInfo

/** Sort keys of the "邀请上座" list: people standing first, then by name. */
internal object RoomMemberSortKeys {
    /**
     * compareBy compares these keys with compareValues, so a null name sorts before any non-null
     * name.
     */
    @JvmField val primary: (PlayerInfo) -> Comparable<*>? = { if (it.enabled) 0 else 1 }
    @JvmField val secondary: (PlayerInfo) -> Comparable<*>? = { it.name }
}

/** A row of the room's member list (P2pActionLambda 3, MainActivityCallback's "房间内全部成员"): the same person record. */
internal typealias SeatInfo = PlayerInfo
internal typealias MemberInfo = PlayerInfo
