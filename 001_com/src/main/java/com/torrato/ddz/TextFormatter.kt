/*
 * Holds thirty small one-argument transforms in one class, chosen by an integer kind, so each
 * companion constant can be passed as a function value to calls such as map or joinToString.
 * invoke casts its argument to the type its kind expects. It then returns a string, a value read
 * from that object, or Unit after logging. An argument of the wrong type throws
 * ClassCastException. Every kind outside 0 to 28 falls through to the stack-frame formatter.
 */
package com.torrato.ddz

import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/** Small one-argument functions selected by [kind]; each companion instance is one of them. */
class TextFormatter(val kind: Int) : (Any?) -> Any {
    override fun invoke(o: Any?): Any {
        when (kind) {
            0 -> { val t = o as Node; return t.box.top }
            1 -> { val t = o as Node; return t.box.left }
            // The number is truncated, not rounded: 12.7 becomes 12 and then "12ms".
            2 -> { val t = o as Number; return "${t.toLong()}ms" }
            // Kinds 3, 4 and 6 log at info, warn and debug and give back Unit.
            3 -> { val t = o as String; AppLog.info(t); return Unit }
            4 -> { val t = o as String; AppLog.warn(t); return Unit }
            // This kind only checks that the argument is a String; it returns a new Any on each
            // call.
            5 -> { o as String; return Any() }
            6 -> { val t = o as String; AppLog.debug(t); return Unit }
            7 -> {
                // Flattens one JsonMap into a row of seven tab-separated fields, with booleans
                // written as 1 or 0 so the row stays plain text.
                val t = o as JsonMap
                return listOf(
                    t.getString("uid", ""),
                    t.getString("nick", ""),
                    t.getInt(-1, "level").toString(),
                    t.getLong("wealth", 0L).toString(),
                    if (t.getBoolean("watered", false)) "1" else "0",
                    if (t.getBoolean("has_crop", false)) "1" else "0",
                    t.getString("snap", ""),
                ).joinToString("\t")
            }
            8 -> { val t = o as JsonMap; return t.getString("line", "") }
            9 -> {
                val t = o as Result<*>
                // Only a failed Result is logged, along with the described exception; a success
                // stays silent.
                if (t.isFailure) AppLog.warn("语音回执没送出去：" + ErrorText.describe(t.exceptionOrNull()))
                return Unit
            }
            // The entry value must be an AtomicInteger: key "x" with a value of 3 gives "x×3".
            10 -> { val t = o as Map.Entry<*, *>; return "${t.key}×${(t.value as AtomicInteger).get()}" }
            11 -> {
                val t = o as String
                // A counter missing from any of OpTracker's maps reads as 0, so an op "load" that
                // was never seen prints "load 0/0(峰0)".
                val active = OpTracker.active[t]?.get() ?: 0
                val total = OpTracker.entered[t]?.get() ?: 0
                val peak = OpTracker.peak[t]?.get() ?: 0
                return "$t $active/$total(峰$peak)"
            }
            12 -> { val t = o as Card; return t.id().toString() }
            13 -> { val t = o as Number; return t.toInt().toString() }
            14 -> {
                val t = (o as Number).toInt()
                // Logs only at multiples of 25, so a progress stream of 0 to 100 in steps of one
                // produces five lines.
                if (t % 25 == 0) AppLog.info("自检 | 模型下载 $t%")
                return Unit
            }
            15 -> { val t = o as KeyedItem; return t.key }
            16 -> { (o as Number).toInt(); return Unit }
            17 -> { val t = o as Map.Entry<*, *>; return "${t.key}${t.value}" }
            18 -> {
                // Spells an English word in Chinese: dictionary hit, plural of a hit, else letter by letter.
                val t = o as MatchResult
                // An empty match is returned unchanged.
                var word = t.value
                if (word.length != 0) {
                    val lower = word.lowercase(Locale.ROOT)
                    val words = Transliterator.words
                    val hit = words[lower]
                    if (hit != null) {
                        word = hit
                    } else {
                        // Requiring more than two letters stops a word like "is" from being looked
                        // up as the plural of "i". A word such as "cats" tries "cat" and, on a
                        // hit, returns straight away with 斯 appended.
                        if (lower.length > 2 && lower.endsWith("s")) {
                            val stem = words[lower.dropLast(1)]
                            if (stem != null) return stem + "斯"
                        }
                        val sb = StringBuilder(word.length * 2)
                        for (c in word) {
                            // Upper-casing maps letters to indexes 0 to 25. Any other character
                            // lands outside that range and is copied as is, so "a1" gives the name
                            // for A followed by "1".
                            val idx = Character.toUpperCase(c) - 'A'
                            if (idx >= 0 && idx < 26) sb.append(Transliterator.letterNames[idx]) else sb.append(c)
                        }
                        if (sb.length != 0) word = sb.toString()
                    }
                }
                return word
            }
            // Prints a flag as name=1 when it is enabled and name=0 otherwise.
            19 -> { val t = o as String; return t + "=" + (if (FeatureFlags.isEnabled(t)) 1 else 0) }
            20 -> { val t = o as Map.Entry<*, *>; return "${t.key} v${t.value}" }
            // Kinds 21, 23 and 26 print one byte as two hex digits. toByte wraps, so 255 and -1
            // both print "ff".
            21 -> { val t = o as Number; return "%02x".format(t.toByte()) }
            // URLEncoder turns a space into +, and the replace changes that to %20. A literal plus
            // was already encoded as %2B, so the replace leaves it alone.
            22 -> { val t = o as String; return URLEncoder.encode(t, "UTF-8").replace("+", "%20") }
            23 -> { val t = o as Number; return "%02x".format(t.toByte()) }
            24 -> { val t = o as Map.Entry<*, *>; return "${t.key}:${t.value}" }
            // The entry value must be a Tally; its count is printed after the colon.
            25 -> { val t = o as Map.Entry<*, *>; return "${t.key}:${(t.value as Tally).count}" }
            26 -> { val t = o as Number; return "%02x".format(t.toByte()) }
            27 -> { val t = o as StackTraceElement; return t.className + "." + t.methodName }
            // Unlike the other stack-frame kinds, this one returns a Boolean, not a string.
            28 -> { val t = o as StackTraceElement; return t.className.startsWith("com.torrato.ddz") }
            else -> { val t = o as StackTraceElement; return t.methodName + ":" + t.lineNumber }
        }
    }
    companion object {
        /**
         * Behaviour is set by the kind number, not by the field name; SUM, for example, is the
         * kind 18 spelling transform.
         */
        @JvmField val LINE_TEXT = TextFormatter(0)
        @JvmField val HIGHLIGHT_COLOR = TextFormatter(1)
        @JvmField val FREQ_LABEL = TextFormatter(2)
        @JvmField val LOAD_ERROR = TextFormatter(3)
        @JvmField val SPEED_NEEDED = TextFormatter(4)
        @JvmField val CITY_TERMS = TextFormatter(5)
        @JvmField val STYLE_TAGS = TextFormatter(6)
        @JvmField val MALFORMED_OUTPUT = TextFormatter(7)
        @JvmField val SPACE_BETWEEN = TextFormatter(8)
        @JvmField val MEAN = TextFormatter(9)
        @JvmField val CONSONANT_LABEL = TextFormatter(10)
        @JvmField val OPEN_ITEM = TextFormatter(11)
        @JvmField val ADD_STREAM = TextFormatter(12)
        @JvmField val SPEED_HINT = TextFormatter(13)
        @JvmField val ADD_ALL = TextFormatter(14)
        @JvmField val ACCEPT_NOW = TextFormatter(15)
        @JvmField val SET_HEADER = TextFormatter(16)
        @JvmField val WHILE_OPENING = TextFormatter(17)
        @JvmField val SUM = TextFormatter(18)
        @JvmField val EMPTY_COLOR = TextFormatter(19)
        @JvmField val MIN = TextFormatter(20)
        @JvmField val ADD_PAIR = TextFormatter(21)
        @JvmField val PUSH_CONTEXT = TextFormatter(22)
        @JvmField val EVALUATION_COMPLETE = TextFormatter(23)
        @JvmField val FRAME_RESEND_LOG = TextFormatter(24)
        @JvmField val INIT_QUEUE = TextFormatter(25)
        @JvmField val APPEND_SYLLABLES = TextFormatter(26)
        @JvmField val VOICE_SWITCH_FAIL = TextFormatter(27)
        @JvmField val VOICE_ATTACH_FAIL = TextFormatter(28)
        @JvmField val FRAME_LINE = TextFormatter(29)

        /** Kind 12 as a joinToString transform: a card's id. */
        @JvmField val CARD_ID: (Card) -> CharSequence = { ADD_STREAM(it) as String }

        /** The parts joined into one line (TextFormat's joiner). */
        @JvmStatic fun format(vararg parts: Any?): String = TextFormat.TextFormatter.format(*parts)
    }
}

/** A row that kind 15 reads by its key. */
interface KeyedItem {
    val key: String
}

/** A running count kept as a map value; kind 25 prints it as key:count. */
class Tally {
    @JvmField var count: Int = 0
}
