/*
 * Normalizes and validates account input such as email, phone, password and nickname, and builds
 * short spoken texts from it. Each validator returns a pair of a pass flag and a Chinese message
 * that is empty on success. Its checks run in order, so the first rule that fails picks the
 * message. Email, phone and nickname first go through normalizeText (NFKC, then trim), while the
 * password is checked exactly as typed. passwordStrength calls validatePassword before it scores
 * anything, and the object keeps no state besides its precompiled regexes.
 */
package com.torrato.ddz

import java.text.Normalizer

/**
 * 账号输入（邮箱、手机号、密码、昵称）的规范化与校验。
 *
 * 纯函数、无副作用。
 */
internal object AccountFormatter {
    private val USERNAME_REGEX = "[A-Za-z][A-Za-z0-9_]*".toRegex()
    // 整体的邮箱格式：本地部分 @ 至少带一个点的域名。
    private val EMAIL_REGEX = (
        """[A-Za-z0-9](?:[A-Za-z0-9._%+-]{0,62}[A-Za-z0-9])?@[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)+"""
    ).toRegex()
    /**
     * matches() must cover the whole string: "13812345678" passes, while "12812345678" fails on
     * its second digit and a 12-digit string fails on length.
     */
    private val PHONE_REGEX = """1[3-9]\d{9}""".toRegex()
    /**
     * One to twelve ASCII digits with nothing else, because callers use matches() through
     * numericIdPattern.
     */
    internal val NUMERIC_ID_REGEX = """\d{1,12}""".toRegex()
    // 控制符、零宽字符、LRM/RLM 与双向覆盖；制表符和换行不算在内。
    internal val INVISIBLE_CHARS_REGEX = (
        """[\u0000-\u0008\u000B-\u001F\u007F\u200B-\u200F\u202A-\u202E\u2066-\u2069\uFEFF]"""
    ).toRegex()
    // 同上，但连制表符和换行也算在内。
    private val ALL_CONTROL_CHARS_REGEX = (
        """[\u0000-\u001F\u007F\u200B-\u200F\u202A-\u202E\u2066-\u2069\uFEFF]"""
    ).toRegex()

    /** The same checks under the names their callers use. */
    internal val phonePattern: Regex get() = PHONE_REGEX
    internal val numericIdPattern: Regex get() = NUMERIC_ID_REGEX
    /**
     * Delegates to spellDigits, so an empty input also gives the "还没输入" placeholder here.
     */
    internal fun spellOut(s: String): String = spellDigits(s)

    // NFKC 规范化（如全角转半角）后去掉首尾空白；规范化失败时用原串。
    internal fun normalizeText(s: String): String =
        runCatching { Normalizer.normalize(s, Normalizer.Form.NFKC) }
            .getOrDefault(s).trim()

    // 把一串字符逐个用顿号隔开，便于逐位朗读。
    internal fun spellDigits(s: String): String {
        // Empty input returns a placeholder to be spoken instead of an empty string.
        if (s.isEmpty()) {
            return "还没输入"
        }
        // Each UTF-16 char becomes one item, so "138" becomes "1、3、8".
        return ArrayList<String>(s.length).apply { s.forEach { add(it.toString()) } }.joinToString("、")
    }

    // 邮箱：先拦下缺 @、缺域名等常见错误，再套整体格式。
    internal fun validateEmail(raw: String): Pair<Boolean, String> {
        val email = normalizeText(raw)
        return when {
            email.isEmpty() -> false to "邮箱不能为空"
            // The length is measured after NFKC and trimming, so surrounding spaces do not count.
            email.length > 120 -> false to "邮箱太长了"
            email.count { it == '@' } != 1 -> false to "邮箱里要有且只有一个 at 符号"
            email.substringBefore('@').isEmpty() -> false to "at 符号前面不能是空的"
            // "a@localhost" has no dot after the at sign, so it gets the domain hint instead of
            // the generic format message.
            email.substringAfter('@').let { it.isEmpty() || !it.contains('.') } ->
                false to "邮箱域名不对，例如 qq.com"
            // The regex limits the local part to 64 chars that start and end alphanumeric, and it
            // limits each domain label to 63 chars.
            !EMAIL_REGEX.matches(email) -> false to "邮箱格式不对，例如 name@example.com"
            else -> true to ""
        }
    }

    // 手机号：去掉 +86/86 前缀后须为 11 位，1 开头、第二位 3-9。
    internal fun validatePhone(raw: String): Pair<Boolean, String> {
        val phone = normalizeText(raw)
        if (phone.isEmpty()) {
            return false to "手机号不能为空"
        }
        // Phone text is normalized again and stripped of spaces, dashes and the country prefix
        // before the regex runs.
        val local = normalizePhone(phone)
        if (!PHONE_REGEX.matches(local)) {
            return false to "手机号要填 11 位中国大陆号码，1 开头"
        }
        return true to ""
    }

    // 去掉空格、横线和 +86/86 前缀。
    internal fun normalizePhone(raw: String): String {
        // "+86 138-1234-5678" becomes "+8613812345678" here, then "13812345678" once "+86" is
        // removed.
        var p = normalizeText(raw).replace(" ", "").replace("-", "")
        if (p.startsWith("+86")) {
            p = p.substring(3)
        }
        // A bare "86" is stripped only at exactly 13 chars, so "8613812345678" becomes
        // "13812345678" and other inputs keep their digits.
        if (p.startsWith("86") && p.length == 13) {
            return p.substring(2)
        }
        return p
    }

    // 密码：8 到 64 位，要有字母和数字，只能用字母、数字和常见符号。
    internal fun validatePassword(raw: String): Pair<Boolean, String> = when {
        // The password is not normalized or trimmed, so a space is kept and later rejected by the
        // allowed-character check.
        raw.isEmpty() -> false to "密码不能为空"
        raw.length < 8 -> false to "密码至少要 8 位"
        raw.length > 64 -> false to "密码最多 64 位"
        // Only ASCII letters count, so a password of full-width letters plus digits fails this
        // rule.
        !raw.any { it in 'a'..'z' || it in 'A'..'Z' } -> false to "密码里要有一个英文字母"
        !raw.any { it in '0'..'9' } -> false to "密码里要有一个数字"
        !raw.all { it in "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#\$%^&*()_+-=[]{};:,.?/~`|\\<>'\"" } ->
            false to "密码里有不支持的符号"
        else -> true to ""
    }

    // 粗略的密码强度，纯文字，只看长度和字符种类。
    internal fun passwordStrength(p: String): String {
        if (p.isEmpty()) {
            return "还没设置"
        }
        if (!validatePassword(p).first) {
            return "还不符合要求"
        }
        // Worked example: "abc12345" is valid and scores 1 + 1 = 2, which gives "一般".
        // "abc12345!xyz" adds one for the symbol and one for reaching 12 chars, giving 4 and "很强".
        var variety = 1
        if (p.any { it in 'a'..'z' || it in 'A'..'Z' } && p.any { it in '0'..'9' }) {
            variety += 1
        }
        // Validation admits only ASCII letters, digits and the listed symbols, so any
        // non-alphanumeric char here is one of those symbols.
        if (p.any { !it.isLetterOrDigit() }) {
            // 包含其余符号（校验已放行的集合）
            variety += 1
        }
        if (p.length >= 12) {
            variety += 1
        }
        return when (variety) {
            1 -> "偏弱"
            2 -> "一般"
            3 -> "比较强"
            else -> "很强"
        }
    }

    // 昵称可空；最多 16 个字，不能含不可见字符，其余原样保留。
    internal fun validateNickname(raw: String): Pair<Boolean, String> {
        // An empty nickname is allowed, and the 16-char limit counts UTF-16 chars after NFKC and
        // trimming.
        val nick = normalizeText(raw)
        if (nick.isEmpty()) {
            return true to ""
        }
        if (nick.length > 16) {
            return true.not() to "昵称最多 16 个字"
        }
        // Tabs and newlines are outside this set, so after trimming an inner tab still passes.
        if (INVISIBLE_CHARS_REGEX.containsMatchIn(nick)) {
            return false to "昵称里有不可见的特殊字符"
        }
        return true to ""
    }

}
