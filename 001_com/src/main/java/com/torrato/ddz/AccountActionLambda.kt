/*
 * Runs one account-screen callback, chosen by the fixed actionId, each time the instance is
 * invoked. Server replies arrive as a Result: on success a branch plays the confirm sound, speaks,
 * clears finished form data and may navigate; on failure it plays an error sound and speaks a
 * prefixed error description. Text-input branches store the typed value in the shared AccountState
 * singleton, or in its passwordChange or resetForm objects, then refresh the menu and speak
 * validation feedback. Refreshing after each write keeps the menu in step with AccountState.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2
import com.torrato.ddz.Formatter

// Callbacks of the account screen; actionId picks which one runs.
class AccountActionLambda(private val page: AccountScreen, private val actionId: Int) : (Any?) -> Unit {
    /**
     * The argument type depends on actionId. Branches 0–4, 10 and 26 expect a Result, 28 expects a
     * Number, the else branch a Boolean, and the rest a String; any other type throws
     * ClassCastException. Because run is inline, a return inside any branch leaves invoke at once.
     */
    override fun invoke(it: Any?) {
        when (actionId) {
            0 -> run {
            // The inner it shadows the parameter with the success value, which is null when the
            // call failed.
            val res = it as Result<String>
            val it: Any? = res.getOrNull()
            val ex0 = res.exceptionOrNull()
            // The call counts as successful exactly when the Result holds no exception.
            if (ex0 == null) {
                val msg: String = it as String
                page.acctSfx("enter")
                Feedback.instance.playConfirm()
                page.acctSay(listOf(TextPayload(Formatter.concat(msg, "。")), TextPayload("其他设备上的登录已经失效，这台设备不用重新登录。")), true)
                // passwordChange holds the old password in delegate (branch 13), the new one in
                // source (14) and the repeat in state (15). All three are blanked so the next
                // change starts empty.
                val change = AccountState.passwordChange
                change.source = ""
                change.delegate = ""
                change.state = ""
                // The stored text entries under the same labels are cleared too, so the old inputs
                // are not kept.
                TextPrefs.clear(TextPrefs.entry(TextPrefs.instance, "原密码"))
                TextPrefs.clear(TextPrefs.entry(TextPrefs.instance, "修改密码·新密码"))
                TextPrefs.clear(TextPrefs.entry(TextPrefs.instance, "修改密码·再输一遍"))
                // The current page is popped before navigating to the ME stage.
                page.acctMenu().popPage(true)
                AccountState.navigateTo(page, ActivityRouterState.ME)
            } else {
                page.acctSfx("error")
                mu3bd_2.speakWithPrefix(page, "改密码失败：", ErrorText.describe(ex0))
            }
            Unit
            }
            1 -> run {
            val res = it as Result<String>
            val it: Any? = res.getOrNull()
            val ex0 = res.exceptionOrNull()
            if (ex0 == null) {
                val msg: String = it as String
                page.acctSfx("enter")
                Feedback.instance.playConfirm()
                // The pending new address and its code are done with once the server accepts them.
                AccountState.newEmail = ""
                AccountState.newEmailCode = ""
                TextPrefs.clear(TextPrefs.entry(TextPrefs.instance, "新邮箱"))
                TextPrefs.clear(TextPrefs.entry(TextPrefs.instance, "新邮箱验证码"))
                // The second sentence depends on ApiClient.settings().enabled. Both variants read
                // the address back from AppSettings.
                page.acctSay(listOf(TextPayload(Formatter.joinTwo(msg, "已同步到服务器")), TextPayload(if (ApiClient.settings().enabled) Formatter.joinThree("以后找回密码、收验证码，都会发到 ", AppSettings.getAccountEmail(), "。") else Formatter.joinThree("这个邮箱已经记下了，现在是 ", AppSettings.getAccountEmail(), "。"))), true)
                AccountState.navigateTo(page, ActivityRouterState.ME)
            } else {
                page.acctSfx("GiveError")
                Feedback.instance.playError()
                mu3bd_2.speakWithPrefix(page, "换不了：", ErrorText.describe(ex0))
            }
            Unit
            }
            2 -> run {
            val res = it as Result<UserProfile>
            val it: Any? = res.getOrNull()
            val ex0 = res.exceptionOrNull()
            if (ex0 == null) {
                val profile: UserProfile = it as UserProfile
                page.acctSfx("enter")
                Feedback.instance.playConfirm()
                // The typed password is dropped before the other fields are reset and the stage is
                // set to ME.
                AccountState.password = ""
                AccountState.resetFields()
                AccountState.currentStage = ActivityRouterState.ME
                page.acctAfterAuth(true, profile.nick)
                page.acctHome(false)
                // The uid is spelled out so it is read aloud as separate characters.
                val number = Validation.spellOut(profile.uid)
                page.acctSay(listOf(TextPayload("已经用游客身份进来了。你的昵称是" + profile.nick + "，编号是" + number + "。"), TextPayload("游客账号没有密码，也没有绑定邮箱和手机号，"), TextPayload("所以换一台手机、或者把软件卸载重装，这个账号就登不回来了。"), TextPayload("只想先玩玩没关系；想长期用，退出登录之后在登录页点「注册」建一个正式的。"), TextPayload(page.acctHomeSummary())), true)
                // Depth is reset only after the home screen is built and the greeting queued.
                AccountState.baseDepth = 0
            } else {
                page.acctSfx("GiveError")
                Feedback.instance.playError()
                mu3bd_2.speakWithPrefix(page, "游客登录没成功：", ErrorText.describe(ex0))
            }
            Unit
            }
            3 -> run {
            val res = it as Result<UserProfile>
            val it: Any? = res.getOrNull()
            val ex0 = res.exceptionOrNull()
            if (ex0 == null) {
                val profile: UserProfile = it as UserProfile
                page.acctSfx("enter")
                Feedback.instance.playConfirm()
                AccountState.password = ""
                AccountState.resetFields()
                AccountState.currentStage = ActivityRouterState.ME
                page.acctAfterAuth(true, profile.nick)
                page.acctHome(false)
                page.acctSay(listOf(TextPayload(StringUtils.appendAndBuild(StringBuilder("登录成功。欢迎你，"), profile.nick, "。")), TextPayload(Formatter.joinThree("你的编号是", Validation.spellOut(profile.uid), "。")), TextPayload(page.acctHomeSummary()), TextPayload("左右滑动挑一项，双击确认。")), true)
                AccountState.baseDepth = 0
            } else {
                page.acctSfx("GiveError")
                Feedback.instance.playError()
                // The safe cast yields null for other exception types, so only an AuthFailure with
                // code BAD_CRED clears the password. Every other error leaves it in place.
                if ((ex0 as? AuthFailure)?.errorCode == "BAD_CRED") {
                    AccountState.password = ""
                    TextPrefs.clear(TextPrefs.entry(TextPrefs.instance, "登录密码"))
                    // The refresh makes the menu show the now-empty password field.
                    AccountState.refreshMenu(page, false)
                    page.acctSpeak("登录失败：" + ErrorText.describe(ex0) + "密码已清空，请重新输一遍。")
                } else {
                    mu3bd_2.speakWithPrefix(page, "登录失败：", ErrorText.describe(ex0))
                }
            }
            Unit
            }
            4 -> run {
            // Any failure means the check could not be made. On success the Boolean value itself
            // is not inspected: the menu is refreshed and registration is submitted either way.
            if ((it as Result<Boolean>).isFailure) {
                AccountState.showError(page, "连不上服务器，确认不了要不要验证码。请检查网络再试一次。")
            } else {
                AccountState.refreshMenu(page, false)
                AccountState.submitRegister(page)
            }
            Unit
            }
            5 -> run {
            val it = it as String
            // The trimmed text is used both for validation and as the value sent.
            val q0 = mu3bd_2.checkParamAndTrim(it, "v", it)
            // validateEmail returns a pair of (valid, reason).
            val v = Validation.validateEmail(q0)
            val ok = v.first
            val err = v.second
            if (!ok) {
                AccountState.showError(page, "邮箱不行：" + err)
                return
            }
            if (q0.equals(AppSettings.getAccountEmail(), ignoreCase = true)) {
                page.acctSpeak("邮箱没变。")
                return
            }
            // Only the email slot is filled; the nickname and phone arguments are null.
            AccountState.syncProfile(page, null, q0, null)
            Unit
            }
            6 -> run {
            val it = it as String
            val q1 = mu3bd_2.checkParamAndTrim(it, "v", it)
            // An empty nickname gets its own message before validateNickname runs.
            if (q1.length == 0) {
                AccountState.showError(page, "昵称不能是空的。")
                return
            }
            val vv = Validation.validateNickname(q1)
            val r = vv.second
            // Here validity is judged by a non-empty reason string, not by the pair's first
            // element.
            if (r.length > 0) {
                AccountState.showError(page, "昵称不行：" + r)
                return
            }
            // Unlike the email check, this comparison is case-sensitive.
            if (q1 == AppSettings.getAccountNick()) {
                page.acctSpeak("昵称没变，还是 " + q1 + "。")
                return
            }
            AccountState.syncProfile(page, q1, null, null)
            Unit
            }
            7 -> run {
            val it = it as String
            val q2 = it
            // The phone is normalized first, so both validation and the unchanged check work on
            // the normalized form.
            val p = Validation.normalizePhone(q2)
            val v2 = Validation.validatePhone(p)
            val ok2 = v2.first
            val e2 = v2.second
            if (!ok2) {
                AccountState.showError(page, "手机号不行：" + e2)
                return
            }
            if (p == AppSettings.getAccountPhone()) {
                page.acctSpeak("手机号没变。")
                return
            }
            AccountState.syncProfile(page, null, null, p)
            Unit
            }
            8 -> run {
            val it = it as String
            // A code that is not blank is cleared whenever the new address is re-entered, even if
            // the address is the same.
            AccountState.newEmail = it.trim().toString()
            if (!AccountState.newEmailCode.isBlank()) {
                AccountState.newEmailCode = ""
            }
            AccountState.refreshMenu(page, false)
            val v3 = Validation.validateEmail(AccountState.newEmail)
            val ok3 = v3.first
            val e3 = v3.second
            page.acctSpeak(if (ok3) "新邮箱填好了。接着点「获取验证码」。" else Formatter.joinTwo("邮箱不行：", e3))
            Unit
            }
            9 -> run {
            val it = it as String
            AccountState.newEmailCode = it.trim().toString()
            AccountState.refreshMenu(page, false)
            // For a six-character code, joinCount receives 6 and the two text pieces around it.
            page.acctSpeak(if (AccountState.newEmailCode.isBlank()) "还没填验证码。" else Formatter.joinCount(AccountState.newEmailCode.length, "验证码已填，", " 位。"))
            Unit
            }
            10 -> run {
            // A failed Result is ignored. On success the menu is refreshed only if one of the five
            // listed pages is showing.
            if ((it as Result<Boolean>).isSuccess) {
                val cur = page.acctMenu().title
                if (cur == "注册" || cur == "更换邮箱" || cur == "找回密码" || cur == "我的账号" || cur == "登录") {
                    AccountState.refreshMenu(page, false)
                }
            }
            Unit
            }
            11 -> run {
            val it = it as String
            // The account is trimmed, while the password in branch 12 is stored as typed, so
            // spaces count toward its length.
            AccountState.account = it.trim().toString()
            AccountState.refreshMenu(page, false)
            page.acctSpeak(if (AccountState.account.isBlank()) "还没有填账号。" else "账号是 " + AccountState.account + "。接着填密码。")
            Unit
            }
            12 -> run {
            val it = it as String
            AccountState.password = it
            AccountState.refreshMenu(page, false)
            page.acctSpeak(if (AccountState.password.length == 0) "还没有填密码。" else Formatter.joinCount(AccountState.password.length, "密码已填，", " 位。"))
            Unit
            }
            13 -> run {
            val it = it as String
            AccountState.passwordChange.delegate = it
            // The password page is redrawn only while the stage is PASSWORD; otherwise the value
            // is just stored.
            if (AccountState.currentStage == ActivityRouterState.PASSWORD) {
                page.acctMenu().showPage("修改密码", AccountState.passwordItems(page))
            }
            page.acctSpeak("原密码已填。")
            Unit
            }
            14 -> run {
            val it = it as String
            AccountState.passwordChange.source = it
            if (AccountState.currentStage == ActivityRouterState.PASSWORD) {
                page.acctMenu().showPage("修改密码", AccountState.passwordItems(page))
            }
            // Validation feedback is spoken even when the page is not redrawn.
            val v4 = Validation.validatePassword(it)
            val ok4 = v4.first
            val e4 = v4.second
            page.acctSpeak(if (ok4) "新密码填好了。" else Formatter.joinTwo("新密码不行：", e4))
            Unit
            }
            15 -> run {
            val it = it as String
            val change = AccountState.passwordChange
            change.state = it
            if (AccountState.currentStage == ActivityRouterState.PASSWORD) {
                page.acctMenu().showPage("修改密码", AccountState.passwordItems(page))
            }
            // The repeat is compared with source. If it is typed before the new password, it is
            // checked against whatever source holds then.
            page.acctSpeak(if (it == change.source) "两遍一样。" else "两遍不一样，请再输一遍。")
            Unit
            }
            16 -> run {
            val it = it as String
            AccountState.registerCode = it.trim().toString()
            AccountState.refreshMenu(page, false)
            page.acctSpeak(if (AccountState.registerCode.isBlank()) "还没填验证码。" else Formatter.joinCount(AccountState.registerCode.length, "验证码已填，", " 位。"))
            Unit
            }
            17 -> run {
            val it = it as String
            AccountState.nickname = it.trim().toString()
            AccountState.refreshMenu(page, false)
            val p3 = Validation.validateNickname(AccountState.nickname).second
            page.acctSpeak(if (p3.length == 0) "昵称填好了。" else "昵称不行：" + p3)
            Unit
            }
            18 -> run {
            val it = it as String
            // The normalized number is what gets stored, validated and spelled out.
            AccountState.phone = Validation.normalizePhone(it)
            AccountState.refreshMenu(page, false)
            val v5 = Validation.validatePhone(AccountState.phone)
            val ok5 = v5.first
            val e5 = v5.second
            page.acctSpeak(if (ok5) Formatter.joinThree("手机号是", Validation.spellOut(AccountState.phone), "。") else Formatter.joinTwo("手机号不行：", e5))
            Unit
            }
            19 -> run {
            val it = it as String
            AccountState.password = it
            AccountState.refreshMenu(page, false)
            val v6 = Validation.validatePassword(AccountState.password)
            val ok6 = v6.first
            val e6 = v6.second
            // The strength label is computed and spoken only for a valid password.
            page.acctSpeak(if (ok6) Formatter.joinThree("密码设置好了，强度", Validation.passwordStrength(AccountState.password), "。") else Formatter.joinTwo("密码不行：", e6))
            Unit
            }
            20 -> run {
            val it = it as String
            AccountState.confirmPassword = it
            AccountState.refreshMenu(page, false)
            // The match is checked only when the repeat is entered. Changing the password
            // afterwards does not re-check it.
            page.acctSpeak(if (AccountState.confirmPassword == AccountState.password) "两遍密码一样。" else "两遍密码不一样，请再输一遍。")
            Unit
            }
            21 -> run {
            val it = it as String
            // The previous address is kept so the message below can tell a first entry from a
            // change.
            val oldEmail = AccountState.email
            AccountState.email = it.trim().toString()
            // A code sent to another address no longer fits the new one
            if (AccountState.registerCode.length > 0 && !AccountState.email.equals(AccountState.sentEmail, ignoreCase = true)) {
                AccountState.registerCode = ""
            }
            AccountState.refreshMenu(page, false)
            val v7 = Validation.validateEmail(AccountState.email)
            val ok7 = v7.first
            val e7 = v7.second
            // There are three outcomes: an invalid address speaks the reason; a previously
            // non-blank address that differs ignoring case asks for a new code; anything else is
            // treated as a first fill.
            page.acctSpeak(if (!ok7) Formatter.joinTwo("邮箱不行：", e7) else if (!oldEmail.isBlank() && !oldEmail.equals(AccountState.email, ignoreCase = true)) "邮箱改好了。要重新点「获取验证码」。" else "邮箱填好了。接着点「获取验证码」。")
            Unit
            }
            22 -> run {
            val it = it as String
            val form = AccountState.resetForm
            // In resetForm, the code uses ѵт for the address, еϳк for the code, ьуχ for the new
            // password and κсһ for its repeat; each is cast to String when read.
            form.ѵт = it.trim().toString()
            // Re-entering the address drops any code already typed for it.
            if (!(form.еϳк as String).isBlank()) {
                form.еϳк = ""
            }
            AccountState.refreshMenu(page, false)
            val v8 = Validation.validateEmail(form.ѵт as String)
            val ok8 = v8.first
            val e8 = v8.second
            page.acctSpeak(if (ok8) "邮箱填好了。接着点「获取验证码」。" else Formatter.joinTwo("邮箱不行：", e8))
            Unit
            }
            23 -> run {
            val it = it as String
            val form = AccountState.resetForm
            form.еϳк = it.trim().toString()
            AccountState.refreshMenu(page, false)
            // The stored trimmed code is spoken back by length, or as missing when blank.
            val rcp = form.еϳк as String
            page.acctSpeak(if (rcp.isBlank()) "还没填验证码。" else Formatter.joinCount(rcp.length, "验证码已填，", " 位。"))
            Unit
            }
            24 -> run {
            val it = it as String
            // The new password is stored untrimmed, the same as in the other password branches.
            AccountState.resetForm.ьуχ = it
            AccountState.refreshMenu(page, false)
            val v9 = Validation.validatePassword(it)
            val ok9 = v9.first
            val e9 = v9.second
            page.acctSpeak(if (ok9) "新密码填好了。" else Formatter.joinTwo("新密码不行：", e9))
            Unit
            }
            25 -> run {
            val it = it as String
            val form = AccountState.resetForm
            form.κсһ = it
            AccountState.refreshMenu(page, false)
            // The repeat is compared with ьуχ as it stands when the repeat is entered.
            page.acctSpeak(if (it == form.ьуχ as String) "两遍一样。" else "两遍不一样，请再输一遍。")
            Unit
            }
            26 -> run {
            val res = it as Result<String>
            val ex0 = res.exceptionOrNull()
            if (ex0 == null) {
                // The server's success message is spoken after the menu refresh.
                val msg = res.getOrNull() as String
                page.acctSfx("enter")
                Feedback.instance.playConfirm()
                AccountState.refreshMenu(page, false)
                page.acctSpeak(Formatter.joinTwo(msg, ""))
            } else {
                page.acctSfx("GiveError")
                Feedback.instance.playError()
                mu3bd_2.speakWithPrefix(page, "改不了：", ErrorText.describe(ex0))
            }
            Unit
            }
            27 -> run {
            val it = it as String
            // The trimmed input decides the search path below.
            val raw = mu3bd_2.checkParamAndTrim(it, "raw", it)
            if (raw.length == 0) {
                page.acctSfx("error")
                page.acctSpeak("还没输入就按了确定。想找谁，先把他的编号或昵称打进去。")
                return
            }
            // Anything but digits is searched as part of a nickname
            if (raw.any { c -> !c.isDigit() }) {
                page.acctSay(listOf(TextPayload(Formatter.joinThree("正在找昵称里带「", raw, "」的人。"))), true)
                // The nickname branch returns here, so the ID checks below apply only to all-digit
                // input.
                val handler = ServerResultHandler(page, raw, 4)
                ApiClient.serverTalk(ApiCallLambda(raw, 12), handler)
                return
            }
            // The all-digit text is normalized and then checked again for emptiness and against
            // numericIdPattern.
            val numVal = Validation.normalizeText(raw)
            val v = if (numVal.length == 0) {
                false to "用户编号不能为空"
            } else if (Validation.numericIdPattern.matches(numVal)) {
                true to ""
            } else {
                false to "用户编号只能是数字"
            }
            val ok = v.first
            val err = v.second
            if (!ok) {
                page.acctSfx("error")
                page.acctSpeak(err)
                return
            }
            // A user's own uid is rejected before any server request is made.
            if (numVal == AppSettings.getAccountUid()) {
                page.acctSfx("error")
                page.acctSpeak("这是你自己的编号。要加好友得输别人的。")
                return
            }
            // The raw text is spelled out for speech, while the normalized numVal is what is sent.
            page.acctSay(listOf(TextPayload(Formatter.joinThree("正在找编号", Validation.spellOut(raw), "。"))), true)
            ApiClient.serverTalk<Any?>(ApiCallLambda(numVal, 13), ChatCallback2(page, 5))
            Unit
            }
            // A numeric movement value is converted to Float before being passed to the page.
            28 -> { page.acctTalkMove((it as Number).toFloat()); Unit }
            else -> { page.acctTalkEnd(it as Boolean); Unit }
        }
    }
}
