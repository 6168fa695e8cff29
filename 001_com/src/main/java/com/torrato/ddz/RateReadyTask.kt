/*
 * Holds a rate as a Runnable so that onReady receives it when run.
 */
package com.torrato.ddz

/** 把速率交给 onReady；非正数按 1.0 处理 */
class RateReadyTask(
    private val onReady: P2pMessageHandler,
    private val f: Float,
) : Runnable {
    override fun run() {
        onReady(if (f > 0f) f else 1.0f)
    }
}
