/*
 * Handles one step of a timeout-seconds setting: modes 0 and 1 move the value by 5 within 10 to
 * 120 and store it via timeoutItems$setTo; other modes open a digit prompt prefilled with it.
 */
package com.torrato.ddz

class TimeoutLambda(private val value: Int, private val items: ServerRoom, private val activity: MainActivity, private val mode: Int) : Function0<Any> {  // onDecrease / onIncrease / onTextInput
    /**
     * This constructor takes activity before items and always builds the text-input mode.
     */
    constructor(value: Int, activity: MainActivity, items: ServerRoom) : this(value, items, activity, 2)

     override operator fun invoke(): Any = when (mode) {
        0 -> {
            // E.g. 12 minus 5 is 7, lifted to the floor of 10.
            val next = (value - 5).coerceAtLeast(10)
            MainActivity.`timeoutItems$setTo`(items, activity, next, CardFormatter.decreaseSecondsMessage)
            Unit
        }
        1 -> {
            // E.g. 118 plus 5 is 123, capped at 120.
            val next = (value + 5).coerceAtMost(120)
            MainActivity.`timeoutItems$setTo`(items, activity, next, CardFormatter.increaseSecondsMessage)
            Unit
        }
        else -> {
            val cur = value.toString()
            // The current value is passed as text, with a RoomEntryAction bound to the same
            // activity and room.
            activity.acctDigits(
                "超时秒数",
                "输 10 到 120 之间的整数",
                cur,
                3,
                null,
                RoomEntryAction(1, activity, items)
            )
            Unit
        }
    }
}
