/*
 * Delays a BgmPlayer.fadeOut call; then is stored as Function0 and cast back to ThenAction when
 * run.
 */
package com.torrato.ddz

class DeferredThenTask(
    val mode: Int, val timeout: Long,
    val scale: Float, then: ThenAction, val state: AudioRecorder,
) : Runnable {
    val then: Function0<*> = then

    override fun run() {
        BgmPlayer.fadeOut(mode, timeout, scale, then as ThenAction, state)
    }
}
