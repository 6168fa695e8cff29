/*
 * Runs one account-screen action picked by a fixed integer index, so one class can serve as many
 * different no-argument callbacks. Most branches open a prompt, move to a router stage, or check
 * values held in AuthFlow before starting an ApiClient.runAsync call. Prompt branches pass another
 * AccountActionLambda with its own index as the follow-up. The submitting branch later reads the
 * typed value through AuthFlow.storedOr, using the same label the prompt used. Any index outside 0
 * to 28, including a negative one, falls through to going back in the menu.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Lambda

// Account screen actions; caseIndex selects which one runs.
class AccountActionLambda3(val host: AccountScreen, val caseIndex: Int) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        when (caseIndex) {
            0 -> {
                // A blank stored address is spoken as a placeholder word rather than as an empty
                // gap in the sentence.
                val current = AppSettings.accountEmail.ifBlank { "空" }
                host.acctSay(listOf(TextPayload("你现在的邮箱是 $current。"), TextPayload("要换的话，在下面「新邮箱」那一项里填新的地址。")), true)
            }
            // This title is the label case 4 passes to storedOr when it reads the new address
            // back.
            1 -> ErrorText.showTextInput(host, "新邮箱", "例如 name@example.com", AuthFlow.newEmail, InputKind.EMAIL, placeholder = "输入完成后，按回车键确认", back = AccountActionLambda(host, 8))
            2 -> AuthFlow.sendEmailCode(host, "change_email", AuthFlow.storedOr(AuthFlow.newEmail, "新邮箱").trim())
            3 -> host.acctDigits("新邮箱验证码", "新邮箱邮件里那 ${ApiClient.settings.digitCount} 位数字", AuthFlow.newEmailCode, ApiClient.settings.digitCount, null, AccountActionLambda(host, 9))
            4 -> {
                val email = AuthFlow.storedOr(AuthFlow.newEmail, "新邮箱").trim()
                val code = AuthFlow.storedOr(AuthFlow.newEmailCode, "新邮箱验证码")
                val (ok, err) = InputValidator.validateEmail(email)
                when {
                    !ok -> AuthFlow.showError(host, "新邮箱不行：$err")
                    email.equals(AppSettings.accountEmail, ignoreCase = true) -> AuthFlow.showError(host, "这就是你现在的邮箱，不用换。")
                    code.isBlank() -> AuthFlow.showError(host, "还没填验证码。先点「获取验证码」，把新邮箱收到的那 6 位数字填进来。")
                    else -> {
                        host.acctSay(listOf(TextPayload("正在更换邮箱，请稍等。")), true)
                        // Only the email and code go into the work item, and its result is handed
                        // to AccountActionLambda index 1.
                        ApiClient.runAsync(ActionLambda4(caseIndex = 1, firstCapture = null, secondCapture = email, thirdCapture = null, fourthCapture = code), AccountActionLambda(host, 1))
                    }
                }
            }
            5 -> AuthFlow.navigateTo(host, ActivityRouterState.ME)
            6 -> AuthFlow.navigateTo(host, ActivityRouterState.SIGNIN)
            7 -> {
                AuthFlow.ensureServerConnected(host)
                AuthFlow.navigateTo(host, ActivityRouterState.REGISTER)
            }
            8 -> {
                // Guest login starts only when a host and port can be parsed from settings.
                // Otherwise only the error is shown and no request is made.
                if (AppSettings.parseHostPort() == null) {
                    AuthFlow.showError(host, "服务器地址没配好。把软件更新到最新版再试一次。")
                } else {
                    host.acctSay(listOf(TextPayload("正在用游客身份进去，请稍等。")), true)
                    ApiClient.runAsync(P2pRateLimiter.guestLogin, AccountActionLambda(host, 2))
                }
            }
            9 -> {
                host.acctSfx("enter")
                host.acctSay(listOf(TextPayload("正在打开软件的语音设置。改完按返回键回到这一页。")), true)
                host.acctOpenVoiceSettings()
            }
            10 -> {
                // target is the new reader-off value. If the reader is currently on, target is
                // true and this branch turns it off, and the reverse also holds.
                val target = !AppSettings.isReaderOff
                if (target) {
                    host.acctSfx("disable_dim")
                    host.acctSay(listOf(TextPayload("读屏已关闭。所有按钮单击就能用，再双指长按一次可以重新打开。")), true)
                    AppSettings.isReaderOff = true
                } else {
                    AppSettings.isReaderOff = false
                    host.acctSfx("enable_dim")
                    host.acctSay(listOf(TextPayload("读屏已打开。摸到哪一项念哪一项，双击确认。")), true)
                }
                // The vibration length tells the two directions apart: 16 ms when the reader is
                // switched off and 30 ms when it is switched on.
                Feedback.vibrateFor(if (target) 16L else 30L)
                val readerState = host.acctMenu()
                // The login page is rebuilt only while it is both the current stage and the
                // visible page, so its items match the new reader state.
                if (AuthFlow.currentStage === ActivityRouterState.LOGIN && readerState.currentTitle == "登录") {
                    readerState.updatePage("登录", AuthFlow.buildLoginItems(host), false)
                }
            }
            11 -> ErrorText.showTextInput(host, "用户名或者手机号", "填你的手机号或者用户名", AuthFlow.account, InputKind.IDENT, placeholder = "输入完成后，按回车键确认", back = AccountActionLambda(host, 11))
            12 -> ErrorText.showTextInput(host, "登录密码", "输入你的密码", "", InputKind.PASS, placeholder = "输入完成后，按回车键确认", back = AccountActionLambda(host, 12))
            13 -> {
                if (AppSettings.parseHostPort() == null) {
                    AuthFlow.showError(host, "服务器地址没配好。把软件更新到最新版再试一次。")
                } else {
                    // These labels match the prompt titles of cases 11 and 12. The account is
                    // tested with isBlank but the password with isEmpty, so a password made only
                    // of spaces passes this check.
                    val account = AuthFlow.storedOr(AuthFlow.account, "用户名或者手机号")
                    val pass = AuthFlow.storedOr(AuthFlow.password, "登录密码")
                    when {
                        account.isBlank() -> AuthFlow.showError(host, "还没填账号。填用户名、邮箱或者手机号都行。")
                        pass.isEmpty() -> AuthFlow.showError(host, "还没填密码。")
                        else -> {
                            host.acctSay(listOf(TextPayload("正在登录，请稍等。")), true)
                            ApiClient.runAsync(ApiCall(3, account, pass), AccountActionLambda(host, 3))
                        }
                    }
                }
            }
            14 -> {
                // The connect attempt runs only when nothing is cached, and the cache is read
                // again afterwards. If settings are still missing, the condition is false and the
                // reset page opens.
                val hasSettings = ApiClient.cachedSettings !== null
                if (!hasSettings) AuthFlow.ensureServerConnected(host)
                if (ApiClient.cachedSettings !== null && !ApiClient.settings.emailCodeEnabled) {
                    host.acctSay(listOf(TextPayload("这台服务器暂时没有开通邮箱验证码，所以不能自助找回密码。"), TextPayload("如果密码忘了，可以换一个手机号重新注册；"), TextPayload("或者联系管理员，让他在服务器上帮你重置。")), true)
                } else {
                    // ѵт keeps its earlier value, or takes AuthFlow.account when blank. The other
                    // three fields are cleared before navigating.
                    AuthFlow.resetForm.ѵт = AuthFlow.resetForm.ѵт.ifBlank { AuthFlow.account }
                    AuthFlow.resetForm.еϳк = ""
                    AuthFlow.resetForm.ьуχ = ""
                    AuthFlow.resetForm.κсһ = ""
                    AuthFlow.navigateTo(host, ActivityRouterState.RESET)
                }
            }
            15 -> host.acctClearAvatar()
            16 -> {
                // With the change_email feature on, the new address and code are cleared so the
                // verification flow starts empty. Otherwise the current address is edited directly
                // in a single prompt.
                if (ApiClient.settings.isFeatureOn("change_email")) {
                    AuthFlow.newEmail = ""
                    AuthFlow.newEmailCode = ""
                    AuthFlow.ensureServerConnected(host)
                    AuthFlow.navigateTo(host, ActivityRouterState.EMAIL)
                } else {
                    ErrorText.showTextInput(host, "修改邮箱", "例如 name@example.com", AppSettings.accountEmail, InputKind.EMAIL, placeholder = "输入完成后，按回车键确认", back = AccountActionLambda(host, 5))
                }
            }
            // 11 is passed as the digit count, in line with the hint text.
            17 -> host.acctDigits("修改手机号", "11 位中国大陆手机号，1 开头", AppSettings.accountPhone, 11, null, AccountActionLambda(host, 7))
            18 -> {
                // These are the three draft fields case 28 reads, so clearing them keeps entries
                // from an earlier attempt out of the new one.
                val form = AuthFlow.draftForm
                form.delegate = ""
                form.source = ""
                form.state = ""
                AuthFlow.navigateTo(host, ActivityRouterState.PASSWORD)
            }
            // The two logout cases differ only in the everywhere flag.
            19 -> AuthFlow.logout(host, everywhere = false)
            20 -> AuthFlow.logout(host, everywhere = true)
            21 -> host.acctSay(listOf(TextPayload("你现在是游客身份。"), TextPayload("游客账号是服务器随机生成的：没有密码，也没有绑定邮箱和手机号。"), TextPayload("所以换一台手机、或者把软件卸载重装，这个账号就再也登不回来了。"), TextPayload("昵称照样能改；想长期用，退出登录之后在登录页选「注册新账号」。")), true)
            22 -> {
                val currentNick = AppSettings.accountNick
                ErrorText.showTextInput(host, "修改昵称", "最多 16 个字，别人在房间里看到的就是它", currentNick, InputKind.NICK, back = AccountActionLambda(host, 6))
            }
            23 -> {
                // Any value other than MALE switches to MALE.
                val next = if (AppSettings.voiceKind === Gender.MALE) Gender.FEMALE else Gender.MALE
                AppSettings.voiceKind = next
                host.acctSay(listOf(TextPayload("已改成${next.label}。讲牌的声音跟着换了。")), true)
                AuthFlow.selectMenuStage(host, false)
            }
            24 -> host.acctPickAvatar()
            // The sixth argument is the label case 28 later reads back through storedOr, and the
            // same pairing holds for cases 26 and 27.
            25 -> host.acctText("原密码", "现在用的密码", "", InputKind.PASS, "输入完成后，按回车键确认", "原密码", AccountActionLambda(host, 13))
            26 -> host.acctText("新密码", "8 到 64 位，要有英文字母和数字", "", InputKind.PASS, "输入完成后，按回车键确认", "修改密码·新密码", AccountActionLambda(host, 14))
            27 -> host.acctText("再输一遍新密码", "和新密码一模一样", "", InputKind.PASS, "输入完成后，按回车键确认", "修改密码·再输一遍", AccountActionLambda(host, 15))
            28 -> {
                val form = AuthFlow.draftForm
                val old = AuthFlow.storedOr(form.delegate, "原密码")
                val next = AuthFlow.storedOr(form.source, "修改密码·新密码")
                val repeat = AuthFlow.storedOr(form.state, "修改密码·再输一遍")
                // The checks run in order: empty old password, validator result, mismatch with the
                // repeat, then equality with the old password. For example, old "abc12345" with
                // new and repeat both "abc12345" passes the first three checks and is refused only
                // at the last.
                if (old.isEmpty()) {
                    AuthFlow.showError(host, "还没填原密码。")
                } else {
                    val (valid, message) = InputValidator.validatePassword(next)
                    when {
                        !valid -> AuthFlow.showError(host, "新密码不行：$message")
                        next != repeat -> AuthFlow.showError(host, "两遍新密码不一样，请重新输一遍。")
                        next == old -> AuthFlow.showError(host, "新密码和原密码一样，等于没改。")
                        else -> {
                            host.acctSpeak("正在修改密码。")
                            // ApiCall kind 0 carries the old and new passwords, and its result
                            // goes to AccountActionLambda index 0, just as the login call uses
                            // kind 3 and index 3.
                            ApiClient.runAsync(ApiCall(0, old, next), AccountActionLambda(host, 0))
                        }
                    }
                }
            }
            else -> host.acctMenu().goBack()
        }
    }
}
