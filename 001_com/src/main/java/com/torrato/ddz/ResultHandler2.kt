/*
 * A one-argument callback whose behaviour is chosen by mode, with key meaning something different
 * in each branch. Modes 0 to 2 join key and a string argument into a path. Mode 3 takes a regex
 * match found inside the text held in key and returns it as spoken Chinese. Mode 4 and every other
 * mode only log a Result, and the last one also drops key's unread count and triggers a refresh.
 */
package com.torrato.ddz

// 按 mode 分派的单参回调
class ResultHandler2(val key: String, val mode: Int) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? = when (mode) {
        // 0–2：拼成 "key/子路径"
        0 -> {
            arg as String
            "$key/$arg"
        }

        1 -> {
            arg as String
            "$key/$arg"
        }

        2 -> {
            arg as String
            "$key/$arg"
        }

        // 3：纯数字串在前面有编号类关键字、四位数后紧跟“年”、或至少 7 位时逐位读出，
        //    否则交给 numberToChineseText
        3 -> {
            val matchResult = arg as MatchResult
            ModelStore.rules
            val range = matchResult.range
            val value = matchResult.value
            val sb = StringBuilder()
            for (ch in value) {
                if (ch in '0'..'9') sb.append(ch)
            }
            val digits = sb.toString()
            // Any non-digit character, as in "3.5", sends the whole match to numberToChineseText.
            if (digits.length != value.length) {
                ModelStore.numberToChineseText(value)
            } else {
                // The prefix covers up to 8 characters before the match, and maxOf stops at 0. For
                // example, a match at index 3 gives substring(0, 3).
                val prefix = key.substring(maxOf(0, range.first - 8), range.first)
                val suffix = key.substring(minOf(key.length, range.first + value.length))
                if (ModelStore.idKeywordRegex.containsMatchIn(prefix) ||
                    (digits.length == 4 && suffix.startsWith("年")) ||
                    digits.length >= 7
                ) {
                    // Each digit indexes digitChars by its offset from '0', so "2024" followed by
                    // 年 is read as four separate digits.
                    digits.map { digit -> ModelStore.digitChars[digit.code - '0'.code] }.joinToString(separator = "")
                } else {
                    ModelStore.numberToChineseText(value)
                }
            }
        }

        // 4：房间背景档位同步结果
        4 -> {
            val result = arg as Result<*>
            val exception = result.exceptionOrNull()
            if (exception == null) {
                result.getOrNull() as Unit
                GameLog.i("房间背景 | 档位已经同步到服务器：$key")
            } else {
                GameLog.e("房间背景 | 档位没同步上：", AccessibilityHelper.describe(exception))
            }
            Unit
        }

        // 其余：私信标记已读的结果，成功时移除该会话的未读数并刷新
        else -> {
            val result = arg as Result<*>
            val exception = result.exceptionOrNull()
            if (exception == null) {
                val n = (result.getOrNull() as Number).toInt()
                // A new map is built and then assigned back, so the existing unreadCounts map is
                // never changed in place.
                val latest = LinkedHashMap(FriendsPage.unreadCounts)
                latest.remove(key)
                FriendsPage.unreadCounts = latest
                GameLog.flow("私信 | 把 " + key + " 的 " + n + " 条标成已读")
                FriendsPage.onRefresh?.invoke()
            } else {
                GameLog.e("标私信已读失败：", AccessibilityHelper.describe(exception))
            }
            Unit
        }
    }
}
