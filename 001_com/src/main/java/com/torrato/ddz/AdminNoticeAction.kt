/*
 * Runs one of two room actions when invoked, and which one is chosen only by argument order at
 * construction, since both constructors take the same two types.
 */
package com.torrato.ddz

// 0：念出管理员人数；其余：打开出牌超时并设为 30
class AdminNoticeAction : Function0<Unit> {
    val kind: Int
    val activity: MainActivity
    val room: ServerRoom

    constructor(activity: MainActivity, room: ServerRoom) {
        kind = 0
        this.activity = activity
        this.room = room
    }

    constructor(room: ServerRoom, activity: MainActivity) {
        kind = 1
        this.room = room
        this.activity = activity
    }

    override fun invoke() {
        when (kind) {
            0 -> {
                activity.menuSfx("focus")
                // The spoken number is the size of the room's reservedUids, so an empty set gives
                // a line saying 0 people.
                val count = room.reservedUids.size
                activity.speak("下面 " + count + " 个人是这间房的管理员。")
            }
            else -> {
                val prefs = AppSettings.sp
                android.gov.nist.core.mu3bd_2.putBooleanPref(prefs, "turnTimeoutOn", true)
                MainActivity.`timeoutItems$setTo`(room, activity, 30, MenuCallbacks.timeoutApplied)
            }
        }
    }
}
