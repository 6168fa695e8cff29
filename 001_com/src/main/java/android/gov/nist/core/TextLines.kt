package android.gov.nist.core

import com.torrato.ddz.TextPayload

/** Lines to speak built from plain text. */
object TextLines {
    fun of(s: String): List<TextPayload> = mu3bd_2.lineToSpeak(s)
}
