package com.torrato.ddz

import org.junit.Assert.assertEquals
import org.junit.Test

/** The account fields' local checks, which decide what is refused before anything is sent. */
class AccountRulesTest {
    @Test
    fun fieldsAreNormalizedAndRefusedWithTheirReasons() {
        assertEquals("13800138000", AccountFormatter.normalizePhone("+86 138-0013-8000"))
        assertEquals(true to "", AccountFormatter.validatePhone("86 13800138000"))
        assertEquals(false to "手机号要填 11 位中国大陆号码，1 开头", AccountFormatter.validatePhone("12800138000"))
        assertEquals(false to "密码至少要 8 位", AccountFormatter.validatePassword("abc1234"))
        assertEquals(false to "密码里要有一个数字", AccountFormatter.validatePassword("abcdefgh"))
        assertEquals(false to "密码里有不支持的符号", AccountFormatter.validatePassword("abc12345中"))
        assertEquals(false to "邮箱域名不对，例如 qq.com", AccountFormatter.validateEmail("a@qq"))
        assertEquals(true to "", AccountFormatter.validateEmail("ａ@qq.com"))
        assertEquals(false to "昵称最多 16 个字", AccountFormatter.validateNickname("一二三四五六七八九十一二三四五六七"))
    }
}
