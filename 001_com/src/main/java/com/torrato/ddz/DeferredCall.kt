/*
 * Wraps a two-argument callback as a no-argument function; mode 0 requires the callback, other
 * modes skip a null one.
 */
package com.torrato.ddz

import kotlin.jvm.functions.Function0

class DeferredCall(
    private val action: ((String, PcmChunk) -> Unit)?,
    private val message: String,
    private val target: PcmChunk,
    private val mode: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (mode) {
            0 -> action!!(message, target)
            // 其余模式下 action 可以为空
            else -> action?.invoke(message, target)
        }
    }
}
