package com.torrato.ddz

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.AccountArea
import stubserver.StubServer

/** The account jobs from 我的账号 against the stand-in server: register, log out, log in, refusals. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class])
class AccountJobsTest {
    private val srv = StubServer.launch(0).apply { quiet = true }

    @Before
    fun clear() = EchoTextToSpeech.heard.clear()

    @After
    fun stop() {
        ApiClient.setSession("")
        AppSettings.clearAccount()
        srv.stop()
    }

    /** Double taps the row of the page on screen whose label starts with [label]. */
    private fun AppDriver.row(label: String) {
        val i = activity.menu.currentPage.items.indexOfFirst { it.label.startsWith(label) }
        assertTrue("no row $label", i >= 0)
        open(i)
    }

    private fun AppDriver.fill(label: String, text: String) {
        row(label)
        type(text)
        enter()
    }

    @Test
    fun registerLogOutAndLogInAgainSurvivingARestart() {
        val d = AppDriver(srv)
        d.row("我的账号")
        d.row("注册")
        d.fill("昵称", "xiaoming")
        d.fill("手机号", "13812345678")
        d.fill("密码", "abc12345")
        d.fill("确认密码", "abc12345")
        d.fill("邮箱", "xm@example.com")
        var m = d.mark
        d.row("获取验证码")
        d.hear("验证码已经发到", m)
        val code = srv.area(AccountArea::class.java).mail.getValue("register:xm@example.com").code
        d.fill("验证码", code)
        m = d.mark
        d.row("确认注册")
        assertTrue(d.hear("注册成功", m).contains("编号是1、0、0、0、1"))

        d.row("我的账号")
        m = d.mark
        d.row("退出登录")
        assertTrue(d.hear("已经退出登录", m).contains("已经退出登录"))
        assertEquals("", AppSettings.getApiToken())

        d.row("登录")
        d.fill("用户名或者手机号", "13812345678")
        d.fill("密码", "abc12345")
        m = d.mark
        d.row("登录")
        d.hear("登录成功", m).let { assertTrue(it, it.contains("你的编号是1、0、0、0、1")) }
        assertTrue(d.waitFor { srv.realtime.links.any { it.user.uid == "10001" } })

        // The app started again (its link gone, a new activity) keeps the login and goes online with it.
        ApiClient.disconnect("restart")
        assertTrue(d.waitFor { srv.realtime.links.isEmpty() })
        val again = AppDriver(srv)
        assertTrue(again.waitFor { srv.realtime.links.any { it.user.uid == "10001" } })
        m = again.mark
        again.row("我的账号")
        assertTrue(again.hear("我的编号 10001", m).contains("我的编号 10001"))
    }

    @Test
    fun anEmptyFieldAndAWrongPasswordAreRefusedWithTheirReasons() {
        srv.users.create("u13800000000", "abc12345", "amy", phone = "13800000000")
        val d = AppDriver(srv)
        d.row("我的账号")
        d.row("登录")
        var m = d.mark
        d.row("登录")
        assertTrue(d.hear("还没填账号", m).contains("还没填账号。填用户名、邮箱或者手机号都行。"))
        d.fill("用户名或者手机号", "13800000000")
        d.fill("密码", "wrong1234")
        m = d.mark
        d.row("登录")
        assertTrue(d.hear("登录失败", m).contains("登录失败：账号或密码不对。密码已清空"))
        assertEquals("", AppSettings.getApiToken())
    }
}
