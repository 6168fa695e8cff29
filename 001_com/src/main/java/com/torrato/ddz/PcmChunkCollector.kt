/*
 * Collects each PCM chunk it is handed, adds its length to the shared sample total, and records
 * the first chunk's length and delay since startTimeMs. It always returns true.
 */
package com.torrato.ddz

import android.os.SystemClock
import kotlin.jvm.internal.Ref

class PcmChunkCollector(
    private val firstChunkLength: Ref.IntRef,
    private val firstChunkTimeMs: Ref.LongRef,
    private val startTimeMs: Long,
    private val chunks: ArrayList<ShortArray>,
    private val totalSamples: Ref.IntRef
) : Function2<ShortArray, Int, Boolean> {

    override fun invoke(pcm: ShortArray, sampleRate: Int): Boolean {
        // firstChunkLength must start negative, or the first-chunk length and time are never
        // recorded.
        if (firstChunkLength.element < 0) {
            firstChunkLength.element = pcm.size
            firstChunkTimeMs.element = SystemClock.uptimeMillis() - startTimeMs
        }
        chunks.add(pcm)
        totalSamples.element = totalSamples.element + pcm.size
        return true
    }
}
