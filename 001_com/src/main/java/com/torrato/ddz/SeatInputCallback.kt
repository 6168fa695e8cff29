package com.torrato.ddz

import android.gov.nist.core.mu3bd_2
import util.TextFormatter

// 状态 0：把输入截成数字交给回调；状态 1：处理号位锁定结果并播报
class SeatInputCallback private constructor(
    private val state: Int,
    private val seatIndex: Int,
    private val activity: MainActivity,
    private val target: Any
) : (Any?) -> Unit {

    /**
     * State 1: target is the Seat whose lock result is announced.
     */
    constructor(seatIndex: Int, activity: MainActivity, seat: Seat) : this(1, seatIndex, activity, seat)

    /**
     * State 0: target is the digit callback, and seatIndex holds the length limit.
     */
    constructor(maxLength: Int, activity: MainActivity, onDigits: (String) -> Unit) :
        this(0, maxLength, activity, onDigits)

    override fun invoke(result: Any?) {
        when (state) {
            0 -> {
                val raw = result as String
                // 长度不大于 0 时最多取 99 位
                val digits = raw.filter { it.isDigit() }.take(if (seatIndex <= 0) 99 else seatIndex)
                val onDigits = target as (String) -> Unit
                onDigits(digits)
                // Input is closed and the screen reactivated only after the callback returns.
                InputState.setActive(activity, false)
                ScreenState.setActive(activity, true)
            }
            else -> {
                val tokenResult = result as Result<String>
                val error = tokenResult.exceptionOrNull()
                if (error == null) {
                    activity.menuSfx("enter")
                    Feedback.instance.playConfirm()
                    // seatIndex is zero-based and spoken as one-based. seatLocked true speaks the
                    // unlocked message.
                    activity.speak(
                        TextFormatter.seatLabel(
                            seatIndex + 1,
                            if ((target as Seat).seatLocked) " 号位解锁了，谁都能坐了。" else " 号位锁上了，别人坐不上。"
                        )
                    )
                    mu3bd_2.flowLog2("房间 | ", tokenResult.getOrNull(), GameLog)
                } else {
                    activity.menuSfx("GiveError")
                    Feedback.instance.playError()
                    activity.speak(
                        TextFormatter.prefixed("锁不上：", ErrorText.describe(error))
                    )
                }
            }
        }
    }
}

/** The digit pad over the screen (SeatInputCallback 0): off takes the overlay away. */
object InputState {
    fun setActive(activity: MainActivity, on: Boolean) {
        activity.keypad.isActive = on
        if (!on) activity.closePadOverlay()
    }
}

/** The screen under the pad: the menu when it shows (or outside a room), else the room screen; on gives it the focus back. */
object ScreenState {
    fun setActive(activity: MainActivity, on: Boolean) {
        val screen: android.view.View =
            if (activity.menu.visibility == android.view.View.VISIBLE || !activity.inSrvRoom) activity.menu else activity.roomPanel
        if (on) { screen.requestFocus(); screen.invalidate() } else screen.clearFocus()
    }
}
