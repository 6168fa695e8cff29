/*
 * Converts one argument into a display or spoken string, or a side effect, according to kind, and
 * the companion holds one shared instance for each of kinds 0 to 29. Most kinds format a domain
 * object, such as a pid switch, a byte, a profile row, a stored record, a voice, a card or a hand,
 * or they turn the first group of a regex MatchResult into Chinese wording with a unit. Kind 2
 * stores an unread count and fires a refresh callback instead. Callers must pass the argument type
 * their kind expects, because each branch casts without checking and a wrong type throws
 * ClassCastException.
 */
package com.torrato.ddz

import android.speech.tts.Voice
import kotlin.jvm.internal.Lambda
import textutil.TextFormat

/**
 * arity goes to Lambda. Every companion instance uses 1, which matches the single-argument invoke.
 */
class TextFormatter2(arity: Int, @JvmField val kind: Int) : Lambda<Any?>(arity), (Any?) -> Any? {

    companion object {
        @JvmField val OPEN_SWITCH_FORMATTER = TextFormatter2(1, 0)
        @JvmField val FORMAT_BYTE_HEX = TextFormatter2(1, 1)
        @JvmField val VOICE_SUMMARY_FORMATTER = TextFormatter2(1, 2)
        @JvmField val PACKET_FORMATTER = TextFormatter2(1, 3)
        @JvmField val TRACK_FORMATTER = TextFormatter2(1, 4)
        @JvmField val PLAYBACK_STATE_FORMATTER = TextFormatter2(1, 5)
        @JvmField val ENGINE_STATUS_FORMATTER = TextFormatter2(1, 6)
        @JvmField val ITEM_LABEL_FORMATTER = TextFormatter2(1, 7)
        @JvmField val ITEM_SOURCE_FORMATTER = TextFormatter2(1, 8)
        @JvmField val UNIT_NAME_FORMATTER = TextFormatter2(1, 9)
        @JvmField val MIC_TYPE_FORMATTER = TextFormatter2(1, 10)
        @JvmField val ROUTE_FORMATTER = TextFormatter2(1, 11)
        @JvmField val PERCENT_FORMATTER = TextFormatter2(1, 12)
        @JvmField val VOICE_LOCALE_FORMATTER = TextFormatter2(1, 13)
        @JvmField val VOICE_NAME_FORMATTER = TextFormatter2(1, 14)
        @JvmField val CARD_TEXT_FORMATTER = TextFormatter2(1, 15)
        @JvmField val RESULT_PREFIX_FORMATTER = TextFormatter2(1, 16)
        @JvmField val SIGNED_PERCENT_FORMATTER = TextFormatter2(1, 17)
        @JvmField val THOUSAND_FORMATTER = TextFormatter2(1, 18)
        @JvmField val MATCH_FORMATTER = TextFormatter2(1, 19)
        @JvmField val CURRENCY_FORMATTER = TextFormatter2(1, 20)
        @JvmField val CURRENCY_YUAN_FORMATTER = TextFormatter2(1, 21)
        @JvmField val DOLLAR_FORMATTER = TextFormatter2(1, 22)
        @JvmField val DOLLAR_SUFFIX_FORMATTER = TextFormatter2(1, 23)
        @JvmField val EURO_FORMATTER = TextFormatter2(1, 24)
        @JvmField val EURO_SUFFIX_FORMATTER = TextFormatter2(1, 25)
        @JvmField val POUND_FORMATTER = TextFormatter2(1, 26)
        @JvmField val ENTRY_JSON_FORMATTER = TextFormatter2(1, 27)
        @JvmField val CARD_RANK_FORMATTER = TextFormatter2(1, 28)
        @JvmField val HAND_SIZE_FORMATTER = TextFormatter2(1, 29)
    }

    override fun invoke(o: Any?): Any? = when (kind) {
        0 -> {
            val entry = o as PidChange
            // The pid is passed to concat2 together with 开 when the switch is on, or 关 otherwise.
            TextHelpers.concat2(entry.pid, if (entry.on) "开" else "关")
        }
        // toByte keeps only the low 8 bits, and %02x prints a byte as unsigned. For example, 5
        // gives "05", 255 gives "ff" and 300 gives "2c".
        1 -> String.format("%02x", (o as Number).toByte())
        2 -> {
            val result = o as Result<*>
            // The unread count changes and the page refreshes only on success. A failed outcome
            // leaves both untouched, and either way the result is Unit.
            if (result.exceptionOrNull() == null) {
                // On success the payload is cast to a Number. A non-numeric payload would throw
                // here.
                val count = (result.getOrNull() as Number).toInt()
                DebugPages.unreadSysCount = count
                DebugPages.onRefresh?.invoke()
            }
            Unit
        }
        3 -> {
            val u = o as UserProfile2
            // After a builder seeded from uid and a comma, nick, online and room follow, each
            // separated by commas.
            TextHelpers.newBuilderWith(u.uid, ",").append(u.nick).append(",").append(u.online).append(",").append(u.room).toString()
        }
        4 -> {
            val n = o as UserNote
            TextHelpers.newBuilderWith(n.user.uid, ",").append(n.flagged).toString()
        }
        // The result is a Boolean, true only when the callback's target is a Task.
        5 -> (o as TimedCallback).target is Task
        6 -> {
            val s = o as ReaderHealthState
            val label = s.label
            val speaking = s.speaking
            val buffer = s.bufferSize
            // A blank language and an empty tried list each show as "-". For example, only looping
            // and closed set gives "自播/内置".
            val lang = s.language.ifBlank { "-" }
            val tried = listOfNotNull(
                if (s.looping) "自播" else null,
                if (s.active) "引擎" else null,
                if (s.closed) "内置" else null,
                if (s.interruptible) "备用" else null,
            ).joinToString("/").ifBlank { "-" }
            "$label: busy=$speaking 换路=$buffer 路=$lang 试过=$tried"
        }
        7 -> {
            val item = o as SpeechItem
            // Only a TextEntry yields its own text. Every other SpeechItem subtype reads as a
            // recording.
            when (item) {
                is TextEntry -> item.text
                else -> "〔录音〕"
            }
        }
        8 -> {
            val item = o as SpeechItem
            // SpeechItem (ChatItem) is not sealed, so any other subtype takes the else branch and
            // reads as a recording, as in kind 7.
            when (item) {
                is TextEntry -> item.text
                is SpeedLabel -> TextFormat.joinParts("〔", item.label, "〕")
                is Task -> String.format(
                    TextFormat.formatWithPrefix(item.count, "〔语音 ", "，%.1f 秒〕"),
                    item.ratio
                )
                else -> "〔录音〕"
            }
        }
        9 -> (o as TextEntry).text
        10 -> {
            o as String
            Unit
        }
        // Keeps at most the first 8 characters, and a shorter string comes back unchanged.
        11 -> (o as String).take(8)
        12 -> {
            o as String
            Unit
        }
        13 -> LocaleLabels.labelFor((o as Voice).locale)
        14 -> (o as Voice).name
        15 -> (o as StoredRecord).key
        16 -> {
            val r = o as StoredRecord
            // The five fields are joined in the order id, key, text, kind, extra, with a U+0001
            // control character between them.
            TextHelpers.newBuilderWith(r.id, "\u0001").append(r.key).append("\u0001").append(r.text)
                .append("\u0001").append(r.kind).append("\u0001").append(r.extra).toString()
        }
        17 -> {
            val m = o as MatchResult
            "${m.groupValues[1]}英镑"
        }
        18 -> {
            val m = o as MatchResult
            var raw = m.groupValues[1]
            // The three prefixes are the ASCII hyphen, U+2212 and the fullwidth U+FF0D. Exactly
            // one is stripped, so "−12" becomes "负百分之12".
            val negative = raw.startsWith('-') || raw.startsWith('\u2212') || raw.startsWith('\uff0d')
            if (negative) {
                raw = raw.substring(1)
            }
            "${if (negative) "负" else ""}百分之$raw"
        }
        19 -> {
            val m = o as MatchResult
            // Unlike kind 18, the sign is dropped without a 负 marker, and trimStart removes every
            // leading minus form, not just one.
            TextFormat.prefixed("千分之", m.groupValues[1].trimStart('-', '\u2212', '\uff0d'))
        }
        // The captured number goes to formatNumber along with the unit word, Celsius here and
        // Fahrenheit in kind 21.
        20 -> NumberPatterns.formatNumber((o as MatchResult).groupValues[1], "摄氏度")
        21 -> NumberPatterns.formatNumber((o as MatchResult).groupValues[1], "华氏度")
        22 -> {
            val m = o as MatchResult
            "${m.groupValues[1]}元"
        }
        23 -> {
            val m = o as MatchResult
            "${m.groupValues[1]}元"
        }
        24 -> {
            val m = o as MatchResult
            "${m.groupValues[1]}美元"
        }
        25 -> {
            val m = o as MatchResult
            "${m.groupValues[1]}美元"
        }
        26 -> {
            val m = o as MatchResult
            "${m.groupValues[1]}欧元"
        }
        27 -> {
            val e = o as Map.Entry<*, *>
            "\"${e.key}\":\"${e.value}\""
        }
        28 -> (o as Card).rankText()
        else -> (o as PlayerState).hand.size.toString()
    }
}
