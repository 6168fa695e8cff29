/*
 * Delivers a deferred tap: when run, it clears the owner panel's pending tap and passes position
 * and pointer id to the panel's callback.
 */
package com.torrato.ddz

class CallbackRunnable2(
    @JvmField val owner: ActionPanel,
    @JvmField val posX: Float,
    @JvmField val posY: Float,
    @JvmField val pointerId: Int,
) : Runnable {
    override fun run() {
        this.owner.pendingTapRunnable = null
        this.owner.callback.invoke(ScaleParams(this.posX, this.posY, this.pointerId))
    }
}
