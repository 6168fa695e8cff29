package com.torrato.ddz

/**
 * A room-time reward settled by the server: minutes counted, points added, running total.
 * note is only a constructor parameter and is not kept as a property.
 */
class CountRecord(
    note: String, minutes: Int, points: Int, total: Int
) {
    /** Reward minutes. */
    val firstValue = minutes
    /** Points added. */
    val secondValue = points
    /** Points in total afterwards. */
    val thirdValue = total
}
