package com.torrato.ddz

/** 账号 id 工具：只取纯数字。 */
object UidText {
    /** 只取纯数字。 */
    fun digits(raw: String): String = raw.filter { it in '0'..'9' }
    /**
     * True when at least one digit survives: "a1" passes, "abc" fails.
     */
    fun ok(raw: String): Boolean = digits(raw).isNotEmpty()
}
