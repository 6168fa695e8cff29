/*
 * Builds a text handler that shares a caller-owned timestamp and ignores its Int argument.
 * Non-empty text is spoken on the main thread at most once per 700 ms.
 */
package com.torrato.ddz

import android.os.SystemClock
import kotlin.jvm.internal.Ref

val ThrottledTextSink = { lastSent: Ref.LongRef ->
    { _: Int, text: String ->
        if (text.isNotEmpty()) {
            val now = SystemClock.uptimeMillis()
            // With a last send at 1000 ms, text arriving at 1500 is dropped rather than queued,
            // while text arriving at 1701 is spoken and becomes the new mark.
            if (now - lastSent.element > 700) {
                lastSent.element = now
                Haptics.postOnMain { Haptics.speaker?.speak(text) }
            }
        }
        Unit
    }
}
