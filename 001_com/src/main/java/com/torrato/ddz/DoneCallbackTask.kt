/*
 * Packages a callback with its bytes and level as a Runnable.
 */
package com.torrato.ddz

class DoneCallbackTask(
    val done: (ByteArray, Float) -> Unit,
    val data: ByteArray,
    val level: Float,
) : Runnable {
    override fun run() {
        done.invoke(data, level)
    }
}
