package android.gov.nist.core

import android.content.SharedPreferences
import com.torrato.ddz.AccountView
import com.torrato.ddz.Logger
import com.torrato.ddz.TextPayload
import kotlin.jvm.internal.Intrinsics

/**
 * The R8 outline class: snippets that many call sites repeated (string building then a log line, a
 * pref write, one line to speak) were pulled into these static methods. Each does exactly what the
 * inlined snippet did at its call sites. Log lines go through the app's Logger.
 */
object mu3bd_2 {

    /** One line to speak: listOf(TextPayload(s)). */
    fun lineToSpeak(s: String): List<TextPayload> = listOf(TextPayload(s))

    /** Adds one line to speak to a list being built. */
    fun ɑ(s: String, list: MutableList<in TextPayload>) {
        list.add(TextPayload(s))
    }

    /** Speaks "prefix + message" on the account host, e.g. "没成功：" + the error text. */
    fun speakWithPrefix(host: AccountView, prefix: String, msg: String) {
        host.acctSpeak(prefix + msg)
    }

    fun putBooleanPref(sp: SharedPreferences, key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }

    fun putIntPref(sp: SharedPreferences, key: String, value: Int) {
        sp.edit().putInt(key, value).apply()
    }

    /** Puts a form field into a request body, trimmed (passwords are put in directly, untrimmed). */
    fun putTrimmed(value: String, key: String, map: MutableMap<String, in String>) {
        map[key] = value.trim()
    }

    /** The non-null check of a lambda parameter named [name], then the text trimmed. */
    fun checkParamAndTrim(value: Any?, name: String, text: String): String {
        Intrinsics.checkNotNullParameter(value, name)
        return text.trim()
    }

    /** A trimmed whole number, or null. */
    fun trimmedIntOrNull(s: String): Int? = s.trim().toIntOrNull()

    /** (a - b) * c + d, e.g. a linear step from d by the fraction c. */
    fun iу(a: Float, b: Float, c: Float, d: Float): Float = (a - b) * c + d

    /** String.format(fmt, first n args); label names the value for the non-null check. */
    fun formatChecked(args: Array<out Any?>, n: Int, fmt: String, label: String): String {
        val s = String.format(fmt, *args.copyOf(n))
        Intrinsics.checkNotNullExpressionValue(s, label)
        return s
    }

    fun concatLong(n: Long, pre: String, post: String): String = pre + n + post

    fun pϳχ(a: String, b: Any?, c: String, d: Any?, e: String): String =
        StringBuilder(a).append(b).append(c).append(d).append(e).toString()

    fun βιп(a: String, b: Any?, c: String, d: Any?, e: String): String =
        StringBuilder(a).append(b).append(c).append(d).append(e).toString()

    fun buildFour(a: String, b: Any?, c: String, d: Any?): StringBuilder =
        StringBuilder(a).append(b).append(c).append(d)

    fun ьуχ(a: String, b: Any?, c: String, d: Any?, e: String): StringBuilder =
        StringBuilder(a).append(b).append(c).append(d).append(e)

    fun еϳк(a: String, b: Any?, c: String, d: Any?, e: String): StringBuilder =
        StringBuilder(a).append(b).append(c).append(d).append(e)

    fun appendFour(sb: StringBuilder, a: Any?, b: String, c: Any?, d: String) {
        sb.append(a).append(b).append(c).append(d)
    }

    // Log lines: the parts joined, then written through the logger the caller passes.

    /** A failure line ("area | what went wrong：" + detail). */
    fun tb(a: String, b: String?, log: Logger) {
        log.error(a + b)
    }

    fun flowLog2(a: String, b: Any?, log: Logger) {
        log.flow(a + b)
    }

    fun m(a: String, b: Any?, c: String, log: Logger) {
        log.flow(StringBuilder(a).append(b).append(c).toString())
    }

    /** An update line (检查更新 / 热更 / 附件). */
    fun updateLog3(a: String, b: String?, c: String, log: Logger) {
        log.update(StringBuilder(a).append(b).append(c).toString())
    }

    fun ta(a: String, n: Any?, c: String, log: Logger) {
        log.flow(StringBuilder(a).append(n).append(c).toString())
    }

    fun x(a: CharSequence, n: Any?, c: String, log: Logger) {
        log.flow(StringBuilder(a).append(n).append(c).toString())
    }

    fun flowLog3(a: CharSequence, b: Any?, c: String, log: Logger) {
        log.flow(StringBuilder(a).append(b).append(c).toString())
    }

    fun flowLog4(a: String, b: Any?, c: String, d: Any?, log: Logger) {
        log.flow(StringBuilder(a).append(b).append(c).append(d).toString())
    }

    fun flowLogAppend(sb: StringBuilder, s: String, log: Logger) {
        log.flow(sb.append(s).toString())
    }
}
