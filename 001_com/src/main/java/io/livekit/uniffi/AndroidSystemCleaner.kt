/*
 * Adapts Android's SystemCleaner to UniffiCleaner by registering each object's cleanup task there
 * and wrapping the returned handle in AndroidSystemCleanable.
 */
package io.livekit.uniffi

import android.system.SystemCleaner
import java.lang.ref.Cleaner

internal class AndroidSystemCleaner : UniffiCleaner {
    val cleaner: Cleaner = SystemCleaner.cleaner()

    override fun register(
        value: Any,
        cleanUpTask: Runnable,
    ): UniffiCleaner.Cleanable {
        val cleanable = cleaner.register(value, cleanUpTask)
        return AndroidSystemCleanable(cleanable)
    }
}
