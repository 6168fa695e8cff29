package com.torrato.ddz

/*
 * How the built-in voice reads numbers: its models only read Chinese characters, so digits, signs
 * and units in the text are turned into words first (ResultHandler2 kind 3 picks digit-by-digit or
 * a full reading for each number).
 */

/** The unit rules: each NumberPatterns regex with the TextFormatter2 kind that words its match. */
private val numberRules: List<Pair<Regex, (MatchResult) -> String>> = listOf(
    NumberPatterns.percentRegex to TextFormatter2.THOUSAND_FORMATTER,
    NumberPatterns.permilleRegex to TextFormatter2.MATCH_FORMATTER,
    NumberPatterns.celsiusRegex to TextFormatter2.CURRENCY_FORMATTER,
    NumberPatterns.fahrenheitRegex to TextFormatter2.CURRENCY_YUAN_FORMATTER,
    NumberPatterns.yenPrefixRegex to TextFormatter2.DOLLAR_FORMATTER,
    NumberPatterns.yenSuffixRegex to TextFormatter2.DOLLAR_SUFFIX_FORMATTER,
    NumberPatterns.dollarPrefixRegex to TextFormatter2.EURO_FORMATTER,
    NumberPatterns.dollarSuffixRegex to TextFormatter2.EURO_SUFFIX_FORMATTER,
    NumberPatterns.euroRegex to TextFormatter2.POUND_FORMATTER,
    NumberPatterns.poundRegex to TextFormatter2.SIGNED_PERCENT_FORMATTER,
).map { (regex, f) -> regex to { m: MatchResult -> f(m).toString() } }

val BuiltinTtsEngine.rules: List<Pair<Regex, (MatchResult) -> String>> get() = numberRules

/** Words that mark the number after them as an id or code, read digit by digit. */
val BuiltinTtsEngine.idKeywordRegex: Regex get() = idKeywords

private val idKeywords = Regex("(?i)(编号|号码|电话|手机|尾号|验证码|工号|学号|房间|房号|卡号|账号|帐号|单号|密码|代码|QQ|UID|ID|No\\.?)")

/** Chinese digit for each digit value 0-9. */
val BuiltinTtsEngine.digitChars: CharArray get() = NumberPatterns.chineseDigits

private val numberShape = Regex("([-−－+＋]?)(\\d+)(?:\\.(\\d+))?")

/**
 * Reads a number as words: "-12.5" gives "负十二点五", "10086" gives "一万零八十六". Anything that is
 * not a plain signed decimal keeps its other characters and has its digits read one by one.
 */
fun BuiltinTtsEngine.numberToChineseText(text: String): String {
    val digits = NumberPatterns.chineseDigits
    val m = numberShape.matchEntire(text)
        ?: return text.map { c -> if (c in '0'..'9') digits[c - '0'] else c }.joinToString("")
    val sb = StringBuilder()
    val sign = m.groupValues[1]
    if (sign.isNotEmpty() && sign != "+" && sign != "＋") sb.append('负')
    sb.append(readInteger(m.groupValues[2]))
    val frac = m.groupValues[3]
    if (frac.isNotEmpty()) {
        sb.append('点')
        for (c in frac) sb.append(digits[c - '0'])
    }
    return sb.toString()
}

/** An integer in groups of four digits (万, 亿); longer than 16 digits it is read digit by digit. */
private fun readInteger(raw: String): String {
    val digits = NumberPatterns.chineseDigits
    val s = raw.trimStart('0')
    if (s.isEmpty()) return "零"
    if (s.length > 16) return s.map { digits[it - '0'] }.joinToString("")
    val groupUnits = arrayOf("", "万", "亿", "万亿")
    val sb = StringBuilder()
    var zeroPending = false
    val groups = (s.length + 3) / 4
    for (g in groups - 1 downTo 0) {
        val end = s.length - g * 4
        val part = s.substring(maxOf(0, end - 4), end).toInt()
        if (part == 0) {
            if (sb.isNotEmpty()) zeroPending = true
            continue
        }
        if (sb.isNotEmpty() && (zeroPending || part < 1000)) sb.append('零')
        readGroup(part, sb)
        sb.append(groupUnits[g])
        zeroPending = false
    }
    // 10-19 at the start read as 十, 十五.
    return if (sb.startsWith("一十")) sb.substring(1) else sb.toString()
}

/** 1..9999 with 千百十, a skipped place read as one 零. */
private fun readGroup(n: Int, sb: StringBuilder) {
    val digits = NumberPatterns.chineseDigits
    val units = arrayOf("千", "百", "十", "")
    val places = intArrayOf(n / 1000, n / 100 % 10, n / 10 % 10, n % 10)
    var started = false
    var zero = false
    for (i in 0..3) {
        val v = places[i]
        if (v == 0) {
            if (started) zero = true
            continue
        }
        if (zero) sb.append('零')
        zero = false
        started = true
        sb.append(digits[v]).append(units[i])
    }
}
