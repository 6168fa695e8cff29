/*
 * Lookup callback that changes a guest seat page only when both the friend flag and the shown page
 * call for it.
 */
package com.torrato.ddz

/**
 * 查询结果成功、与当前状态不同且菜单仍停在该页时，刷新来宾座位的菜单项。
 */
internal class GuestSeatUpdate(
    val isSelfSeat: Boolean,
    val activity: MainActivity,
    val name: String,
    val showLevel: Boolean,
    val options: PlayerInfo,
    val compact: Boolean
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?) {
        // The unchecked cast requires callers to pass a Result<AdminHit>; any other value throws
        // ClassCastException.
        val outcome = o as Result<AdminHit>
        if (outcome.exceptionOrNull() != null) {
            return
        }
        val hit = outcome.getOrThrow()
        if (hit.isFriend != isSelfSeat) {
            // The title check keeps the lookup from rewriting a page the user left while it ran.
            if (activity.menu.isCurrentTitle(name)) {
                activity.seatGuestFriend = hit.isFriend
                // seat_mine is the inverse of options.enabled, and the final false goes to
                // updatePage unchanged.
                activity.menu.updatePage(
                    name, activity.guestItems(
                        hit.isFriend,
                        show_level = showLevel,
                        seat_mine = !options.enabled,
                        compact = compact,
                        seat_muted = options.muted
                    ), false
                )
            }
        }
    }
}
