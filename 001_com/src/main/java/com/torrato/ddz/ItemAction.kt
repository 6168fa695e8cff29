/*
 * Maps a seat number and an action id to one seat-popup or menu command on MainActivity, run when
 * invoked. Ids 2 and 5–8 change the seat and then close its popup. Ids 3 and 4 toggle a room list
 * or an invite list. Ids 0 and 9 call bgmOp with the seat as a string. Any id below 0 or above 12
 * speaks reviewWaitText.
 */
package com.torrato.ddz

class ItemAction(
    val seat: Int,
    val activity: MainActivity,
    val actionId: Int
) : Function0<Unit> {
    override fun invoke() {
        when (actionId) {
            0 -> {
                val formatter = BgmVolumeHandler.INSTANCE
                activity.bgmOp("vol", seat.toString(), formatter)
            }
            1 -> {
                val menu = activity.menu
                menu.goBack(true)
                val menu2 = activity.menu
                // The focus index is the seat minus one, so seat 3 focuses item 2 after going
                // back.
                val index = seat - 1
                menu2.setFocusIndex(index)
            }
            2 -> {
                activity.sitDown(seat)
                activity.closeSeatPopup(seat)
                return
            }
            3 -> {
                // When the list is open, this branch collapses it, clears it and reopens the seat
                // arrangement; otherwise it loads the list, so the same item toggles between the
                // two.
                if (activity.seatRoomOpen) {
                    activity.menuSfx("cd")
                    Feedback.playBack()
                    activity.seatRoomOpen = false
                    activity.seatRoomList = emptyList()
                    activity.speak("名单收起来了。")
                    activity.openSeatArrange(seat)
                } else {
                    activity.loadRoomSeatList(seat)
                }
                return
            }
            4 -> {
                if (activity.seatInviteOpen) {
                    activity.menuSfx("cd")
                    Feedback.playBack()
                    activity.seatInviteOpen = false
                    activity.seatInviteList = emptyList()
                    activity.speak("名单收起来了。")
                    activity.openSeatArrange(seat)
                } else {
                    activity.loadInviteList(seat)
                }
                return
            }
            5 -> {
                // False and true are the two bot choices for the same seat; both close the popup
                // afterwards.
                activity.setBot(seat, false)
                activity.closeSeatPopup(seat)
                return
            }
            6 -> {
                activity.setBot(seat, true)
                activity.closeSeatPopup(seat)
                return
            }
            7 -> {
                activity.toggleReady()
                activity.closeSeatPopup(seat)
                return
            }
            8 -> {
                activity.standUp()
                activity.closeSeatPopup(seat)
                return
            }
            9 -> {
                val menu4 = activity.menu
                menu4.onSelected(false)
                val formatter = MenuCallbacks.bgmPicked
                activity.bgmOp("pick", seat.toString(), formatter)
            }
            10 -> {
                // Ids 10 and 11 both open the song menu for this seat.
                activity.openSongMenu(seat)
            }
            11 -> {
                activity.openSongMenu(seat)
            }
            12 -> {
                activity.kickSeat(seat)
            }
            else -> {
                val text = activity.reviewWaitText(seat)
                activity.speak(text)
            }
        }
    }
}

/** bgmOp's line after a volume step (ItemAction 0): the new volume. */
object BgmVolumeHandler {
    @JvmField val INSTANCE: (BgmState) -> String = volumeText
}

/** Lines the seat popup and the timeout rows hand on: the BGM state after a pick, and the lead-in of 恢复默认. */
object MenuCallbacks {
    val bgmPicked: (BgmState) -> String = innerTextSecond
    /**
     * AdminNoticeAction passes this to MainActivity.timeoutItems$setTo together with the value 30.
     */
    const val timeoutApplied = "出牌超时打开了，"
}
