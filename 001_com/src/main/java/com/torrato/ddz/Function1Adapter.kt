package com.torrato.ddz

import java.util.function.Function

/** Adapts a Kotlin function to [java.util.function.Function]; kinds other than 0 return a [ShortRingBuffer]. */
class Function1Adapter(
    @JvmField val kind: Int,
    @JvmField val function: Function1<Any?, Any?>
) : Function<Any?, Any?> {

    override fun apply(obj: Any?): Any? {
        // For other kinds, a non-null result that is not a ShortRingBuffer throws
        // ClassCastException.
        return when (kind) {
            0 -> function.invoke(obj)
            else -> function.invoke(obj) as ShortRingBuffer?
        }
    }
}
