/*
 * Converts each FloatArray of samples to 16-bit PCM via ModelStore and passes it to emitChunk;
 * silenced is set and true returned when shouldStop says so or emitting fails.
 */
package com.torrato.ddz

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

class AudioSampleFilter(private val shouldStop: Function0<Any>, private val silenced: Ref.BooleanRef, private val filter: Int, private val emitFlag: Ref.BooleanRef, private val bootstrapState: Function2<Any, Any, Any>) : Function1<Any, Any> {
     override operator fun invoke(input: Any): Any {
        val samples = input as FloatArray
        // shouldStop is checked before any conversion, so a stop request skips toPcm16 entirely.
        return if (shouldStop.invoke() as Boolean) {
            silenced.element = true
            true
        } else {
            val p16 = ModelStore.toPcm16(samples, filter)
            // Returns false when nothing was converted or the chunk was emitted
            if (p16.size == 0 || ModelStore.emitChunk(emitFlag, bootstrapState, p16, filter)) {
                false
            } else {
                silenced.element = true
                true
            }
        }
    }
}
