/*
 * Holds one bill entry's score change and resulting balance, and renders the change as a sign word
 * followed by its size in points.
 */
package com.torrato.ddz

class BillRecord(@JvmField val id: String,
                 @JvmField val whenText: String,
                 @JvmField val game: String,
                 @JvmField val delta: Int,
                 @JvmField val balance: Int,
                 @JvmField val note: String,
                 @JvmField val pending: Boolean,
                 gameId: String,
                 timeMs: Long) {
    @JvmField val timeMs = timeMs

    fun deltaText(): String {
        var diff = delta
        // A negative delta is negated so the sign lives only in the word: delta -30 gives "减 30
        // 分", and 0 counts as an addition, giving "加 0 分".
        val op = if (diff >= 0) "加 " else {
            diff = -diff
            "减 "
        }
        return op + diff + " 分"
    }
}
