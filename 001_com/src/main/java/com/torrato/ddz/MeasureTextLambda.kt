package com.torrato.ddz

/** Measures a range of a string with the owning RoomPanel's textPaint; both
 *  kinds measure the same way. */
class MeasureTextLambda(private val owner: RoomPanel,
                        private val kind: Int) : Function3<String, Int, Int, Float> {
    /**
     * p2 and p3 are the start and end indices. Kind does not change the result.
     */
    override fun invoke(p1: String, p2: Int, p3: Int): Float {
        return when (kind) { 0 -> owner.textPaint.measureText(p1, p2, p3)
            else -> owner.textPaint.measureText(p1, p2, p3) }
    }
}
