package com.torrato.ddz

/**
 * The string-building helpers R8 outlined from many call sites: each joins its parts in order
 * (numbers as digits), like the StringUtils helpers. Callers reach them as TextFormat,
 * TextFormat.Formatter / Formatter, TextFormat.TextFormatter, Texts, StringConcat and CountText, and
 * under the small text.* / textutil.* / util.* / textformat.* imports.
 */
object TextFormat {
    private fun join(parts: Array<out Any?>): String {
        val sb = StringBuilder()
        for (p in parts) sb.append(p)
        return sb.toString()
    }

    @JvmStatic fun format(vararg parts: Any?): String = join(parts)
    @JvmStatic fun formatWithPrefix(vararg parts: Any?): String = join(parts)
    @JvmStatic fun joinParts(vararg parts: Any?): String = join(parts)
    @JvmStatic fun joinPartsWithNote(vararg parts: Any?): String = join(parts)
    @JvmStatic fun prefixed(vararg parts: Any?): String = join(parts)

    object Formatter {
        @JvmStatic fun format(vararg parts: Any?): String = join(parts)
        @JvmStatic fun formatText(vararg parts: Any?): String = join(parts)
        @JvmStatic fun formatNumber(vararg parts: Any?): String = join(parts)
        @JvmStatic fun formatSeconds(vararg parts: Any?): String = join(parts)
        @JvmStatic fun formatCharCount(vararg parts: Any?): String = join(parts)
        @JvmStatic fun formatWithAffixes(vararg parts: Any?): String = join(parts)
        @JvmStatic fun formatWrapped(vararg parts: Any?): String = join(parts)
        @JvmStatic fun formatBracketed(vararg parts: Any?): String = join(parts)
        /** A score between its two words (the record page passes the score first), as [joinCount]. */
        @JvmStatic fun bestLine(score: Int, prefix: String, suffix: String): String = prefix + score + suffix
        @JvmStatic fun joinTwo(vararg parts: Any?): String = join(parts)
        @JvmStatic fun joinThree(vararg parts: Any?): String = join(parts)
        /** A count between its two words: "验证码已填，" 6 " 位。" (the account pages' callers pass the count first). */
        @JvmStatic fun joinCount(count: Int, prefix: String, suffix: String): String = prefix + count + suffix
        @JvmStatic fun compose(vararg parts: Any?): String = join(parts)
        @JvmStatic fun concat(vararg parts: Any?): String = join(parts)
        @JvmStatic fun numberedKey(vararg parts: Any?): String = join(parts)

        /** The start of a line that appendStats finishes. */
        @JvmStatic fun startBuild(vararg parts: Any?): StringBuilder = StringBuilder(join(parts))
        @JvmStatic fun appendStats(sb: StringBuilder, vararg parts: Any?): String = sb.append(join(parts)).toString()
    }

    object TextFormatter {
        @JvmStatic fun format(vararg parts: Any?): String = join(parts)
        @JvmStatic fun formatPair(vararg parts: Any?): String = join(parts)
        @JvmStatic fun formatCount(vararg parts: Any?): String = join(parts)
        /** [prefix], the count, [suffix] (the count sits inside the sentence). */
        @JvmStatic fun formatCountText(count: Int, prefix: String, suffix: String): String = prefix + count + suffix
        /** The start of a line that StringUtils.appendIntAndBuild finishes. */
        @JvmStatic fun formatRank(vararg parts: Any?): StringBuilder = StringBuilder(join(parts))
        @JvmStatic fun formatScore(vararg parts: Any?): String = join(parts)
        @JvmStatic fun formatLabeled(vararg parts: Any?): String = join(parts)
        @JvmStatic fun formatNote(vararg parts: Any?): String = join(parts)
        @JvmStatic fun formatSentence(vararg parts: Any?): String = join(parts)
        @JvmStatic fun concatPair(vararg parts: Any?): String = join(parts)
        @JvmStatic fun concatNumber(vararg parts: Any?): String = join(parts)
        @JvmStatic fun seatLabel(vararg parts: Any?): String = join(parts)
        @JvmStatic fun prefixed(vararg parts: Any?): String = join(parts)
        @JvmStatic fun startBuilder(vararg parts: Any?): StringBuilder = StringBuilder(join(parts))
    }
}

typealias Formatter = TextFormat.Formatter

object Texts {
    @JvmStatic fun join(vararg parts: Any?): String = TextFormat.format(*parts)
}

object StringConcat {
    @JvmStatic fun concat2(vararg parts: Any?): String = TextFormat.format(*parts)
    @JvmStatic fun concat3(vararg parts: Any?): String = TextFormat.format(*parts)
    @JvmStatic fun pair(vararg parts: Any?): String = TextFormat.format(*parts)
    @JvmStatic fun interleave(vararg parts: Any?): String = TextFormat.format(*parts)
}

object CountText {
    @JvmStatic fun wrap(vararg parts: Any?): String = TextFormat.format(*parts)
}
