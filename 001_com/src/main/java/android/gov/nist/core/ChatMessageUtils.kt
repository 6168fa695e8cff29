package android.gov.nist.core

import com.torrato.ddz.Logger
import com.torrato.ddz.TextPayload

/** Readable names for three of the outlined snippets in [mu3bd_2]. */
object ChatMessageUtils {
    /** One line to speak. */
    fun textOf(s: String): List<TextPayload> = mu3bd_2.lineToSpeak(s)

    /** A trimmed whole number, or null. */
    fun parseIntOrNull(s: String): Int? = mu3bd_2.trimmedIntOrNull(s)

    /** A log line "area | message". */
    fun log(line: String) = Logger.flow(line)
}
