/*
 * Passes whatever holder.element contains when run, not at construction, to the optional callback.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Ref

// ════════════════════════════════════════════
//  回调任务：把 holder 中的值交给 callback
// ════════════════════════════════════════════

class CallbackRunnable(
    val callback: ((Any?) -> Unit)?,
    val holder: Ref.ObjectRef<Any?>,
    val kind: Int
) : Runnable {
    override fun run() {
        // Every branch makes the same call, and a null callback makes run do nothing.
        when (kind) {
            // ── 回传错误 ──
            0 -> callback?.invoke(holder.element)
            // ── 回传消息 ──
            1 -> callback?.invoke(holder.element)
            // ── 回传信息（callback 可为空）──
            else -> callback?.invoke(holder.element)
        }
    }
}
