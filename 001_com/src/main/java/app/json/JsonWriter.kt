package app.json

import com.torrato.ddz.AccessibilityHelper

/** The app's JSON writer, as the P2P client calls it; the writing is AccessibilityHelper.toJson. */
object JsonWriter {
    @JvmStatic
    fun writeJson(out: Appendable, value: Any?) {
        out.append(AccessibilityHelper.toJson(value))
    }
}
