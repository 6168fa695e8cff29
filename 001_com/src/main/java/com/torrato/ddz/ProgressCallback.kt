/*
 * Turns one entry's percent into overall percent by adding its weighted size to the already
 * accumulated amount.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Ref

// 把单个条目的进度换算成相对 total 的整体百分比。
internal class ProgressCallback(
    private val callback: ((Int) -> Unit)?,
    private val accumulated: Ref.LongRef,
    private val source: ModelEntry,
    private val total: Long,
) : (Int) -> Unit {
    override fun invoke(localPercent: Int) {
        if (localPercent < 0) return
        // Example: size 200 at 50%, accumulated 300, total 1000 gives (100+300)*100/1000 = 40.
        val weighted = (source.size * localPercent / 100.0 + accumulated.element) * 100 / total
        callback?.invoke(weighted.toInt())
    }
}
