/*
 * Rewrites each run of ASCII letters in a text, with any trailing digits, as a spelling in Chinese
 * characters and leaves all other characters alone. A word found in the translations map, looked
 * up in lower case, is replaced by its mapped spelling. Any other word is spelled letter by letter
 * from LETTER_NAMES, with its digits copied through. An all-uppercase word longer than three
 * letters skips the map and is always spelled out. A typealias and two extension properties expose
 * the same object and data under other names.
 */
package com.torrato.ddz

object WordTransliterator {
    /**
     * Indexed by a letter's offset from 'a', so the array must keep exactly 26 entries in alphabet
     * order.
     */
    val LETTER_NAMES = arrayOf(
        "诶", "必", "西", "迪", "伊", "艾弗", "吉", "艾尺",
        "艾", "杰", "凯", "艾勒", "艾姆", "恩", "欧", "屁",
        "扣", "啊", "艾斯", "提", "优", "维", "达不溜",
        "艾克斯", "歪", "贼德"
    )

    // 单词 → 中文谐音。
    val translations = mapOf(
        // ── 操作系统 / 平台 ──
        "windows" to "温豆斯", "android" to "安卓", "ios" to "艾欧艾斯", "macos" to "麦克欧艾斯",
        "linux" to "李纳克斯", "iphone" to "艾凤", "ipad" to "艾派德", "mac" to "麦克",
        "pc" to "屁西", "tv" to "提维", "wps" to "达不溜屁艾斯",
        // ── 办公软件 / 浏览器 ──
        "office" to "欧菲斯", "excel" to "艾克赛尔", "word" to "沃德", "powerpoint" to "泡尔破因特",
        "chrome" to "克罗姆", "edge" to "艾吉", "safari" to "萨法瑞", "firefox" to "法尔福克斯",
        // ── 常用 App / 品牌 ──
        "qq" to "扣扣", "wechat" to "威信", "weixin" to "微信", "alipay" to "支付宝",
        "taobao" to "淘宝", "baidu" to "百度", "google" to "谷歌", "apple" to "苹果",
        "microsoft" to "微软", "youtube" to "优兔布", "tiktok" to "提克托克", "zoom" to "祖姆",
        "teams" to "提姆斯", "skype" to "斯凯普", "pocket" to "帕克特",
        // ── AI 工具 ──
        "chatgpt" to "恰特记屁提", "gpt" to "记屁提", "copilot" to "扣派勒特",
        // ── 网络 / 通信 ──
        "wifi" to "歪发", "wlan" to "达不溜兰", "bluetooth" to "布鲁图斯",
        "usb" to "优艾斯必", "otg" to "欧提吉", "sim" to "西姆",
        "gps" to "吉屁艾斯", "nfc" to "恩艾弗西", "vpn" to "维屁恩",
        "dns" to "迪恩艾斯", "ip" to "艾屁", "http" to "艾尺提提屁",
        "https" to "艾尺提提屁艾斯", "url" to "优啊艾勒", "api" to "诶屁艾",
        "lan" to "兰", "wan" to "万", "sms" to "艾斯艾姆艾斯", "mms" to "艾姆艾姆艾斯",
        // ── 安全 / 支付 ──
        "imei" to "艾姆伊艾", "pin" to "拼", "otp" to "欧提屁",
        // ── 文件格式 ──
        "pdf" to "屁迪艾弗", "doc" to "道克", "docx" to "道克艾克斯",
        "xls" to "艾克斯艾勒艾斯", "xlsx" to "艾克斯艾勒艾斯艾克斯", "ppt" to "屁屁提",
        "pptx" to "屁屁提艾克斯", "txt" to "提艾克斯提", "csv" to "西艾斯维",
        "json" to "杰森", "html" to "艾尺提艾姆艾勒", "css" to "西艾斯艾斯", "xml" to "艾克斯艾姆艾勒",
        "jpg" to "杰屁吉", "jpeg" to "杰屁吉", "png" to "屁恩吉", "gif" to "吉艾弗", "zip" to "贼普", "rar" to "啊啊",
        "mp3" to "艾姆屁三", "mp4" to "艾姆屁四", "exe" to "伊艾克斯伊", "apk" to "诶屁凯", "sdk" to "艾斯迪凯", "app" to "诶屁屁",
        // ── 硬件 / 存储 ──
        "cpu" to "西屁优", "gpu" to "吉屁优", "ram" to "啊艾姆", "rom" to "啊欧艾姆",
        "ssd" to "艾斯艾斯迪", "hdmi" to "艾尺迪艾姆艾", "led" to "艾勒伊迪", "lcd" to "艾勒西迪",
        "oled" to "欧艾勒伊迪",
        // ── 程序 / 缩写 ──
        "id" to "艾迪", "ai" to "诶艾", "vr" to "维啊", "ar" to "诶啊",
        // ── 日常词汇 ──
        "ok" to "欧克", "error" to "艾若", "null" to "闹", "true" to "出",
        "false" to "佛斯", "yes" to "叶斯", "no" to "弄", "on" to "昂",
        "off" to "奥弗", "hello" to "哈喽", "hi" to "嗨", "sorry" to "搜瑞",
        "thanks" to "三克斯", "bye" to "拜"
    )

    /**
     * Digits count only after letters: "mp3" matches whole, but in "3mp" only "mp" matches. Only
     * ASCII letters match, so the letter index computed below stays within 0..25.
     */
    val WORD_PATTERN = Regex("[A-Za-z]+[0-9]*")

    fun transliterate(text: String): String {
        // Returns the input itself when nothing would match, which skips building a new string.
        if (text.isEmpty() || !WORD_PATTERN.containsMatchIn(text)) return text

        return WORD_PATTERN.replace(text) { match ->
            val word = match.value

            // A word counts as all-uppercase when it contains no lowercase letter. Then the map
            // applies only up to three characters: "USB" maps to 优艾斯必, "WIFI" is spelled 达不溜艾艾弗艾,
            // and "Wifi" maps to 歪发.
            val allUpper = word !== word.lowercase() && !word.any { it.isLowerCase() }
            val applyMap = !allUpper || word.length <= 3
            // return@replace leaves only this lambda and uses the mapped text for the match.
            // Because the key is lowercased, every map key must be lowercase, and keys with digits
            // such as "mp3" must match the whole word.
            if (applyMap) translations[word.lowercase()]?.let { return@replace it }

            val sb = StringBuilder()
            for (ch in word) {
                // Digits are kept as they are, so "ABCD12" ends in "12" after its spelled letters.
                if (ch.isDigit()) {
                    sb.append(ch)
                } else {
                    sb.append(LETTER_NAMES[ch.lowercaseChar() - 'a'])
                }
            }

            sb.toString()
        }
    }
}

/** The name TextFormatter reaches it by. */
typealias Transliterator = WordTransliterator

/** The word map, under the name TextFormatter reads. */
val WordTransliterator.words: Map<String, String> get() = translations

/** The letter names, under the name TextFormatter reads. */
val WordTransliterator.letterNames: Array<String> get() = LETTER_NAMES
