/*
 * Compares a fresh user summary with the friend flag the guest page was built with; if they differ
 * and that page is still the current menu title, it stores the server value, logs it and rebuilds
 * the page.
 */
package com.torrato.ddz

class FriendSyncCallback(
    private val wasFriend: Boolean,
    private val activity: MainActivity,
    private val itemKey: String,
    private val room: Seat,
    private val isGuestOnline: Boolean,
    private val isGuestReady: Boolean,
    private val isGuestHost: Boolean
) : (Result<UserSummary>) -> Unit {
    override fun invoke(result: Result<UserSummary>) {
        // A failed result is ignored, so the page keeps its old friend state.
        result.onSuccess { fresh ->
            if (fresh.isFriend != wasFriend && activity.menu.isCurrentTitle(itemKey)) {
                val nowFriend = fresh.isFriend
                activity.seatGuestFriend = nowFriend
                GameLog("房间 | ${room.nickname} 的好友关系以服务器为准：" +
                    if (nowFriend) "已是好友" else "还不是好友")
                activity.menu.updatePage(itemKey, activity.guestItems(
                    fresh.isFriend, isGuestOnline, seat_mine = isGuestReady, seat_muted = isGuestHost), false)
            }
        }
    }
}
