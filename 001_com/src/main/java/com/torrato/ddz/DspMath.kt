package com.torrato.ddz

/** Small numeric helpers for the audio filters. */
object DspMath {
    /** Modified Bessel function of the first kind, order 0 (power series), for the Kaiser window. */
    @JvmStatic
    fun besselI0(x: Double): Double {
        val half = x / 2.0
        var sum = 1.0
        var term = 1.0
        var k = 1
        while (k < 64) {
            val f = half / k
            term *= f * f
            sum += term
            if (term < sum * 1e-12) break
            k++
        }
        return sum
    }
}
