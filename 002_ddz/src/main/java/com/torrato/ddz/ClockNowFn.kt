/*
 * Returns the current wall-clock time in milliseconds each time it is called, as a () -> Long.
 */
package com.torrato.ddz

internal object ClockNowFn : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
