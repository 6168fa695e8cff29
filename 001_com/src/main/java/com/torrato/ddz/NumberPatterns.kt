/*
 * Holds shared regular expressions and tables for turning numbers, units, currency and symbols
 * into spoken Chinese, plus formatNumber, which replaces a leading minus with 零下. Each number
 * pattern captures the signed number in group 1 and the sign alone in group 2, and group 1 is in
 * the form formatNumber expects.
 */
package com.torrato.ddz

import kotlin.text.Regex

object NumberPatterns {
    // 数字面前的 `-` / `－` 当符号「负」——但前面若紧贴数字或小数点，说明它是两数之间的减号
    // （「7-8」），不负。这个后顾断言把减号从负数里摘出来，交由后面的减法格式处理。
    val percentRegex = Regex("((?<![\\d.])(-|[−－＋+])?\\d+(?:\\.\\d+)?)\\s*[%％]")
    val permilleRegex = Regex("((?<![\\d.])(-|[−－＋+])?\\d+(?:\\.\\d+)?)\\s*[‰]")
    /**
     * Accepts ℃, or a degree sign followed by ASCII or fullwidth C, with spaces allowed after the
     * degree sign.
     */
    val celsiusRegex = Regex("((?<![\\d.])(-|[−－＋+])?\\d+(?:\\.\\d+)?)\\s*(?:℃|°\\s*[Cc\uFF23])")
    val fahrenheitRegex = Regex("((?<![\\d.])(-|[−－＋+])?\\d+(?:\\.\\d+)?)\\s*(?:℉|°\\s*[Ff\uFF26])")
    // 货币：符号在前（¥5/$3/€10）、符号在后（5¥/5$）。
    // 负号兼容半角减号/数学减号/全角减号。
    val yenPrefixRegex = Regex("[¥￥]\\s*((?<![\\d.])(-|[−－＋+])?\\d+(?:\\.\\d+)?)")
    val yenSuffixRegex = Regex("((?<![\\d.])(-|[−－＋+])?\\d+(?:\\.\\d+)?)\\s*[¥￥]")
    val dollarPrefixRegex = Regex("[$＄]\\s*((?<![\\d.])(-|[−－＋+])?\\d+(?:\\.\\d+)?)")
    val dollarSuffixRegex = Regex("((?<![\\d.])(-|[−－＋+])?\\d+(?:\\.\\d+)?)\\s*[$＄]")
    val euroRegex = Regex("[€]\\s*((?<![\\d.])(-|[−－＋+])?\\d+(?:\\.\\d+)?)")
    val poundRegex = Regex("[£]\\s*((?<![\\d.])(-|[−－＋+])?\\d+(?:\\.\\d+)?)")
    // 数学减号：数字紧贴着减号（「7-8」「7−8」「7－8」），且后面还有数字/等号才当减号读。
    val minusBeforeEqualsRegex = Regex("(?<=\\d)\\s*[-−－]\\s*(?=\\d+\\s*[=＝])")
    /**
     * The broader form has no = requirement, so "7 - 8" on its own also matches.
     */
    val minusBetweenDigitsRegex = Regex("(?<=\\d)\\s*[-−－]\\s*(?=\\d)")
    // 字母之间的连字符（type-ddz 之类）：覆盖 ASCII 连字符、真减（−）、全角（－）以及 U+2010 / U+2011，
    // 不含 en/em-dash。
    val hyphenBetweenLettersRegex = Regex("(?<=[A-Za-z])[-\\u2212\\uFF0D\\u2010\\u2011](?=[A-Za-z])")
    val dashRegex = Regex("[-−－]")
    /**
     * ™, ®, ©, · and • map to the empty string.
     */
    val symbolNames = listOf("×" to "乘", "✕" to "乘", "＊" to "乘", "÷" to "除以",
        "／" to "斜杠", "±" to "正负", "≈" to "约等于", "≒" to "约等于", "≠" to "不等于",
        "≤" to "小于等于", "≥" to "大于等于", "＜" to "小于", "＞" to "大于", "＝" to "等于",
        "√" to "根号", "∞" to "无穷大", "∑" to "求和", "∫" to "积分", "π" to "派", "‰" to "千分之", "→" to "到", "⇒" to "推出",
        "←" to "返回", "↑" to "上", "↓" to "下", "↔" to "双向", "@" to "艾特", "＆" to "和",
        "#" to "井号", "＃" to "井号", "*" to "星号", "_" to "下划线", "＼" to "反斜杠",
        "^" to "次方", "`" to "反引号", "¦" to "竖线", "｜" to "竖线", "™" to "", "®" to "", "©" to "",
        "·" to "", "•" to "", "℃" to "摄氏度", "℉" to "华氏度",
        "\u338F" to "千克", "\u339E" to "公里", "\u339D" to "厘米", "\u339C" to "毫米", "\u33A1" to "平方米", "\u33A5" to "立方米", "\u3396" to "毫升")
    /**
     * Indexed by digit value, so chineseDigits[3] is 三.
     */
    val chineseDigits = charArrayOf('零', '一', '二', '三', '四', '五', '六', '七', '八', '九')

    // 数值后接单位；开头是负号（-、−、－）时去掉负号并在前面加「零下」。
    fun formatNumber(matched: String, unit: String): String {
        // Only the three minus forms count; a leading + or ＋ stays in num, so ("-5", "摄氏度") gives
        // 零下5摄氏度 while ("+5", "%") gives +5%.
        val negative = matched.startsWith('-') || matched.startsWith('−') || matched.startsWith('－')
        val num = if (negative) matched.substring(1) else matched
        val prefix = if (negative) "零下" else ""
        return "$prefix$num$unit"
    }

}
