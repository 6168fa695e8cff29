/*
 * Builds the account menu pages (login chooser, sign-in, registration, account page, password
 * change, email change, password reset and voice preview) as lists of ActionItem rows and shows
 * them on the host AccountView's menu. Form input lives in the singleton's mutable fields, and
 * each page reads a field through storedOr, which returns a TextPrefs value saved under the row's
 * scoped title when one exists. buildItems maps an ActivityRouterState to its page builder.
 * navigateTo, selectMenuStage and resetToLogin choose a stage, record it in currentStage and
 * update the menu. submitRegister, sendEmailCode, logout and syncProfile check input where they
 * need to, then pass a call object and a host-bound callback to ApiClient.runAsync and return.
 */
package com.torrato.ddz

import com.google.protobuf.u3f3u435_2

/**
 * Account screens: the login chooser, sign-in, registration, the account page and
 * the password / email change and password reset forms.
 */
object AuthFlow {
    /**
     * Written by navigateTo, selectMenuStage and resetToLogin. refreshLoginMenu reads it and
     * rebuilds only while it is LOGIN.
     */
    @JvmField
    var currentStage: ActivityRouterState = ActivityRouterState.LOGIN
    // Menu depth of the login root; sub-pages are popped back down to it.
    @JvmField
    var baseDepth = 1
    /**
     * Fallback for the sign-in page's "用户名或者手机号" row.
     */
    @JvmField
    var account = ""
    /**
     * Shared by the sign-in page (prefs title 登录密码) and the registration page (prefs title 设置密码).
     * storedOr looks each title up separately, so a saved prefs value on one page does not appear
     * on the other.
     */
    @JvmField
    var password = ""
    @JvmField
    var email = ""
    @JvmField
    var phone = ""
    @JvmField
    var nickname = ""
    @JvmField
    var confirmPassword = ""
    /**
     * The registration code, also exposed as registerCode.
     */
    @JvmField
    var emailCode = ""
    // Address the last email code was sent to.
    @JvmField
    var sentEmail = ""
    /**
     * newEmail and newEmailCode back the email change page.
     */
    @JvmField
    var newEmail = ""
    @JvmField
    var newEmailCode = ""
    /**
     * Read by buildChangePasswordItems: delegate holds the current password, source the new one
     * and state the repeat.
     */
    @JvmField
    val draftForm = EditDraft("", "", "")
    /**
     * Read by buildResetPasswordItems: ѵт holds the registration email, еϳк the code, ьуχ the new
     * password and κсһ the repeat.
     */
    @JvmField
    val resetForm = u3f3u435_2("", "", "", "")

    // ---- The names other callers use for the members above ----

    @JvmStatic
    var stage: ActivityRouterState
        get() = currentStage
        set(v) { currentStage = v }

    /** The registration email code. */
    @JvmStatic
    var registerCode: String
        get() = emailCode
        set(v) { emailCode = v }

    /** The change-password form. */
    @JvmStatic
    val passwordChange: EditDraft get() = draftForm

    /**
     * Both refreshMenu and redrawAccountMenu are aliases of selectMenuStage.
     */
    @JvmStatic
    fun refreshMenu(host: AccountView, append: Boolean) = selectMenuStage(host, append)

    @JvmStatic
    fun redrawAccountMenu(host: AccountView, append: Boolean) = selectMenuStage(host, append)

    @JvmStatic
    fun passwordItems(host: AccountView): List<ActionItem> = buildChangePasswordItems(host)

    @JvmStatic
    fun resetFlow() = resetFields()

    /**
     * Registers in two passes. The first pass checks the form locally and speaks the first
     * failure. The second pass requires an email and server support, then checks the code and the
     * sent-to address before sending RegisterCall. Each branch either speaks one error or starts
     * one async call and returns.
     */
    @JvmStatic
    fun submitRegister(host: AccountView) {
        // Nothing is read or sent until the server address parses.
        if (AppSettings.parseHostPort() == null) {
            showError(host, "服务器地址没配好。把软件更新到最新版再试一次。")
            return
        }
        // Every field goes through storedOr, so a saved prefs value wins over the in-memory field.
        val nick = storedOr(nickname, "昵称").trim()
        val form = InputValidator.normalizePhone(storedOr(phone, "输入手机号"))
        val pw = storedOr(password, "设置密码")
        val pw2 = storedOr(confirmPassword, "确认密码")
        val email2 = storedOr(email, "邮箱").trim()
        val code = storedOr(emailCode, "邮箱验证码").trim()
        val body: String
        if (InputValidator.normalizeText(nick).isEmpty()) {
            body = "昵称不能为空"
        } else {
            // Each validator returns a (passed, message) pair. Later checks run only while the
            // earlier ones passed, so the message kept is that of the first failure.
            var check = InputValidator.validateNickname(nick)
            if (check.first) check = InputValidator.validatePhone(form)
            if (check.first) check = InputValidator.validatePassword(pw)
            body = if (!check.first) {
                check.second
            } else if (pw != pw2) {
                "两遍密码不一样，请重新输一遍密码"
            } else if (InputValidator.normalizeText(email2).isNotEmpty()) {
                val emailCheck = InputValidator.validateEmail(email2)
                if (!emailCheck.first) emailCheck.second else ""
            } else {
                ""
            }
        }
        if (body.isNotEmpty()) { showError(host, body); return }
        val complaint: String
        // The second pass makes the email mandatory, even when the first pass accepted an empty
        // one.
        if (email2.isEmpty()) {
            complaint = "先填邮箱。注册要用邮箱收验证码，以后找回密码也靠它。"
        } else {
            val (emailOk, emailMsg) = InputValidator.validateEmail(email2)
            if (!emailOk) {
                complaint = "邮箱不行：$emailMsg"
            } else if (ApiClient.cachedSettings == null) {
                host.acctSay(listOf(TextPayload("正在确认服务器状态，马上就好。")), true)
                val cb = InputCallback(host, 4)
                ApiClient.runAsync(ServerCallLambda.mailStatus, CallbackAdapter(1, cb))
                return
            } else if (!ApiClient.getSettings().isFeatureOn("register")) {
                complaint = "这台服务器现在没开邮箱验证，而注册必须要验证码。请联系管理员在服务器上打开邮箱验证（tools/mail_switch.py on），再回来注册。"
            } else {
                // The code must be exactly codeLength digits. With a length of 6, "123456" goes
                // on, while "12345a" and "1234567" get the length message.
                val len = ApiClient.getSettings().codeLength
                if (code.isEmpty()) {
                    complaint = "还没填邮箱验证码。先点「获取验证码」，把邮件里那 $len 位数字填进来。"
                } else if (code.length == len && code.all { it.isDigit() }) {
                    if (sentEmail.isNotBlank() && !sentEmail.equals(email2, ignoreCase = true)) {
                        complaint = "这条验证码是发给 $sentEmail 的，不是现在这个邮箱。请重新点「获取验证码」。"
                    } else {
                        // The account name is "u" followed by the normalized phone number.
                        val digits = InputValidator.normalizePhone(form)
                        // A normalized phone of 13800000000 that matches phonePattern gives the
                        // username u13800000000. A non-matching value gives an empty name, and the
                        // user is asked to fix the phone.
                        val username = if (InputValidator.phonePattern.matches(digits)) "u$digits" else ""
                        if (username.isEmpty()) {
                            complaint = "手机号没填好，先回去把手机号填对。"
                        } else {
                            host.acctSay(listOf(TextPayload("正在注册，请稍等。")), true)
                            // The server gets the normalized email, while the result handler is
                            // given the trimmed form value.
                            val emailN = InputValidator.normalizeText(email2)
                            val cb = ServerResultHandler(host, email2, 0)
                            ApiClient.runAsync(RegisterCall(username, emailN, form, pw, nick, code), cb)
                            return
                        }
                    }
                } else {
                    complaint = "验证码是 $len 位数字，请对照邮件再填一遍。"
                }
            }
        }
        showError(host, complaint)
    }

    /**
     * The key comes from TextPrefs.scopedTitle, so the same title can map to a different key per
     * scope. Example: if a value is saved under "昵称", storedOr(nickname, "昵称") returns it even
     * when nickname is "".
     */
    @JvmStatic
    fun storedOr(value: String, displayTitle: String): String {
        val key = TextPrefs.scopedTitle(displayTitle)
        return if (TextPrefs.hasValue(key)) TextPrefs.get(key) else value
    }

    /**
     * Rows follow the order in which the form is filled. Each ClickHandler2 index (2 to 7, then 0
     * and 1) picks the row's action. Password rows show only the length and strength, never the
     * text.
     */
    @JvmStatic
    fun buildRegisterItems(host: AccountView): ArrayList<ActionItem> {
        val items = ArrayList<ActionItem>()
        val nicknameStored = storedOr(nickname, "昵称")
        items.add(ActionItem("昵称", "别人看到的名字", 'N',
        ClickHandler2(host, 2), nicknameStored.ifBlank { "还没填" }))
        val phoneStored = storedOr(phone, "输入手机号")
        items.add(ActionItem("手机号", "11 位手机号", 'S',
        ClickHandler2(host, 3), phoneStored.ifBlank { "还没填" }))
        val passwordStored = storedOr(password, "设置密码")
        val passwordText = if (passwordStored.isEmpty()) "还没填"
        else "${passwordStored.length} 位，${InputValidator.passwordStrength(storedOr(password, "设置密码"))}"
        items.add(ActionItem("密码", "8 位以上，字母加数字",
        'M', ClickHandler2(host, 4),
        passwordText
        ))
        val confirmText = if (storedOr(confirmPassword, "确认密码").isEmpty()) "还没填"
            else "${storedOr(confirmPassword, "确认密码" ).length} 位"
        items.add(ActionItem("确认密码", "再输一遍密码",
        'C',
        ClickHandler2(host, 5),
        confirmText))
        val registerEmailStored = storedOr(email, "邮箱")
        items.add(ActionItem("邮箱", "必填。注册要用它收验证码，以后找回密码也靠它",
        'E',
        ClickHandler2(host, 6),
        registerEmailStored.ifBlank { "还没填" }))
        // codeLength is read from the settings on every build, so the hint follows the server's
        // current value.
        val registerCodeHint = "把 ${ApiClient.getSettings().codeLength} 位验证码发到上面那个邮箱"
        items.add(ActionItem("获取验证码", registerCodeHint,'V', ClickHandler2(host, 7)))
        val registerCodeHint2 = "必填。邮件里那 ${ApiClient.getSettings().codeLength} 位数字"
        val registerCodeValue = storedOr(emailCode, "邮箱验证码")
        val registerCodeText = describeEmailCode(registerCodeValue)
        items.add(ActionItem("验证码",registerCodeHint2,
        'K', ClickHandler2(host, 0),
        registerCodeText))
        items.add(ActionItem("确认注册",
            "上面都填好了就双击这里",
            'Q',
            ClickHandler2(host, 1),
            buttonStyle = ButtonStyle.ACTION))
        return items
    }

    /**
     * Finds the stage for the top page title: first by an enum entry with that exact title, then
     * through stageForTitle's aliases. An unknown title leaves currentStage and the page
     * untouched.
     */
    @JvmStatic
    fun selectMenuStage(host: AccountView, append: Boolean) {
        val activatedScreen = host.acctMenu()
        val title = activatedScreen.topTitle()
        val stage = ActivityRouterState.entries.firstOrNull { it.title == title } ?: stageForTitle(title) ?: return
        currentStage = stage
        activatedScreen.updatePage(
            title,
            buildItems(host, stage),
            append,
        )
    }

    // Same title: update in place. Login or account page: pop back to the root
    // and update it. Any other stage: push it as a sub-page.
    @JvmStatic
    fun navigateTo(host: AccountView, stage: ActivityRouterState) {
        val screen = host.acctMenu()
        currentStage = stage
        val title = screen.topTitle()
        // The stage already on top is rebuilt in place under its existing title, and nothing is
        // pushed or popped.
        if (stageForTitle(title) == stage) {
            screen.updatePageLite(
                title,
                buildItems(host, stage),
                withBack = stage != ActivityRouterState.LOGIN,
                diagnosis = stage == ActivityRouterState.SIGNIN || stage == ActivityRouterState.REGISTER,
            )
            return
        }
        if (stage != ActivityRouterState.LOGIN && stage != ActivityRouterState.ME) {
            // Keep the stack shallow: pop back to the root once it grows too deep.
            if (screen.depth >= baseDepth + 4) {
                val panel = host.acctMenu()
                var i = 0
                // The pop loop stops at 8 iterations, even if the depth is still above baseDepth.
                while (panel.depth > baseDepth && i < 8) {
                    panel.goBack(true)
                    i++
                }
            }
            screen.updatePageLite(
                stage.title,
                buildItems(host, stage),
                withBack = stage != ActivityRouterState.LOGIN,
                diagnosis = stage == ActivityRouterState.SIGNIN || stage == ActivityRouterState.REGISTER,
            )
            return
        }
        val panel = host.acctMenu()
        var i = 0
        while (panel.depth > baseDepth && i < 8) {
            panel.goBack(true)
            i++
        }
        val currentTitle = screen.topTitle()
        // The root keeps its title if that title already maps to the target stage. Otherwise it
        // takes the stage's own title, for example turning "登录或注册" into the LOGIN title.
        screen.updatePageLite(
            if (stageForTitle(currentTitle) != stage) stage.title else currentTitle,
            buildItems(host, stage),
            withBack = stage != ActivityRouterState.LOGIN,
            diagnosis = stage == ActivityRouterState.SIGNIN || stage == ActivityRouterState.REGISTER,
        )
    }

    /**
     * Clears every form field and both draft objects. sentEmail, currentStage and baseDepth are
     * not cleared. Only the password-related prefs keys are removed, so saved nickname, phone,
     * email and code values still come back through storedOr.
     */
    @JvmStatic
    fun resetFields() {
        account = ""
        password = ""
        email = ""
        phone = ""
        nickname = ""
        confirmPassword = ""
        emailCode = ""
        newEmail = ""
        newEmailCode = ""
        val draft = draftForm
        draft.delegate = ""
        draft.source = ""
        draft.state = ""
        val reset = resetForm
        reset.ѵт = ""
        reset.еϳк = ""
        reset.ьуχ = ""
        reset.κсһ = ""
        TextPrefs.remove(TextPrefs.scopedTitle("登录密码"))
        TextPrefs.remove(TextPrefs.scopedTitle("设置密码"))
        TextPrefs.remove(TextPrefs.scopedTitle("确认密码"))
        TextPrefs.remove(TextPrefs.scopedTitle("找回密码·新密码"))
        TextPrefs.remove(TextPrefs.scopedTitle("找回密码·再输一遍"))
        TextPrefs.remove(TextPrefs.scopedTitle("原密码"))
        TextPrefs.remove(TextPrefs.scopedTitle("修改密码·新密码"))
        TextPrefs.remove(TextPrefs.scopedTitle("修改密码·再输一遍"))
    }

    /**
     * The null arguments are passed on unchanged inside ActionLambda4 (case 1), and its fourth
     * capture is "".
     */
    @JvmStatic
    fun syncProfile(host: AccountView, nickname: String?, email: String?, phone: String?) {
        host.acctSpeak("正在同步到服务器。")
        val cb = InputCallback(host, 26)
        ApiClient.runAsync(ActionLambda4(caseIndex = 1, firstCapture = nickname, secondCapture = email, thirdCapture = phone, fourthCapture = ""), cb)
    }

    /**
     * Uses isBlank, while describeFilled uses isEmpty. So "   " reads 还没填 here, but "已填 3 位" in
     * describeFilled.
     */
    @JvmStatic
    fun describeEmailCode(value: String): String = if (value.isBlank()) "还没填" else "已填 ${value.length} 位"

    /**
     * Does nothing once settings are cached. Otherwise it starts the same mail status fetch as
     * submitRegister, with callback case 10.
     */
    @JvmStatic
    fun ensureServerConnected(host: AccountView) {
        if (ApiClient.cachedSettings != null) return
        val cb = InputCallback(host, 10)
        ApiClient.runAsync(ServerCallLambda.mailStatus, CallbackAdapter(1, cb))
    }

    @JvmStatic
    fun describeFilled(value: String): String =
        if (value.isEmpty()) "还没填" else "已填 ${value.length} 位"

    // Rebuilds the login page in place when it is the one showing.
    @JvmStatic
    fun refreshLoginMenu(host: AccountView) {
        if (currentStage != ActivityRouterState.LOGIN) return
        val activatedScreen = host.acctMenu()
        if (activatedScreen.currentTitle != "登录") return
        activatedScreen.updatePage("登录", buildLoginItems(host), false)
    }

    /**
     * Returns the host home, installs the login page as the root and focuses its first row. It
     * then records the root depth. In drawer mode a menu depth of 3 gives a baseDepth of 2,
     * otherwise 3.
     */
    @JvmStatic
    fun resetToLogin(host: AccountView) {
        val stage = ActivityRouterState.LOGIN
        host.acctHome(false)
        currentStage = stage
        val screen = host.acctMenu()
        screen.updatePageLite("登录", buildItems(host, stage), withBack = false, asRoot = true)
        // A fresh login root: the focus starts on its first row (登录).
        screen.selectItem(0, true)
        baseDepth = if (AppSettings.isDrawerMode()) screen.depth - 1 else screen.depth
    }

    /**
     * Plays the error sound, then the feedback error, then speaks the message.
     */
    @JvmStatic
    fun showError(host: AccountView, message: String) {
        host.acctSfx("error")
        Feedback.instance.playError()
        host.acctSpeak(message)
    }

    /**
     * Actions 25 to 29 go in row order: current, new and repeat password, the confirm button, then
     * back to the account page.
     */
    @JvmStatic
    fun buildChangePasswordItems(host: AccountView): List<ActionItem> {
        val draftState = draftForm
        val getCurrentPassword = describeFilled(storedOr(draftState.delegate, "原密码"))
        val action0 = AccountActionLambda3(host, 25)
        val getCurrentPasswordItem = ActionItem("原密码",
            "现在用的那个",
            'Z',
            action0,
            getCurrentPassword)
        val getPasswordLengthDescription =
            if (storedOr(draftState.source, "修改密码·新密码").isEmpty()) "还没填"
            else "${storedOr(draftState.source, "修改密码·新密码").length} 位，${
                InputValidator.passwordStrength(storedOr(draftState.source, "修改密码·新密码"))
            }"
        val action = AccountActionLambda3(host, 26)
        val getNewPasswordItem = ActionItem("新密码", "8 到 64 位，要有字母和数字", 'X', action,
            getPasswordLengthDescription)
        val getPasswordLengthDescription2 =
            if (storedOr(draftState.state, "修改密码·再输一遍").isEmpty()) "还没填"
            else "${storedOr(draftState.state, "修改密码·再输一遍").length} 位"
        val action2 = AccountActionLambda3(host, 27)
        val getConfirmNewPasswordItem = ActionItem("再输一遍新密码",
            "两次要一样",
            'C',
            action2,
            getPasswordLengthDescription2)
        val changeLabel = "确定修改"
        val changeHint = "改完其他设备会被踢下线"
        val action3 = AccountActionLambda3(host, 28)
        val changeItem = ActionItem(changeLabel, changeHint, 'D', action3,
            buttonStyle = ButtonStyle.ACTION)
        val backItem = ActionItem("返回我的账号", "", 'B', AccountActionLambda3(host, 29))
        val items = listOf(getCurrentPasswordItem, getNewPasswordItem, getConfirmNewPasswordItem,
            changeItem, backItem)
        return items
    }

    /**
     * The guest row appears only when the settings allow guests. The reader row's label and hint
     * flip with AppSettings.isReaderOff at build time.
     */
    @JvmStatic
    fun buildLoginItems(host: AccountView): ArrayList<ActionItem> {
        val items = ArrayList<ActionItem>()
        items.add(ActionItem("登录","已经有账号了，填账号和密码进来",'D',AccountActionLambda3(host, 6)))
        val registerHint = if (ApiClient.getSettings().hasEmailVerify) "新用户在这里创建一个正式账号，能用邮箱找回密码" else "新用户在这里创建一个正式账号"
        items.add(ActionItem("注册", registerHint,'R',AccountActionLambda3(host, 7)))
        if (ApiClient.getSettings().allowGuest)
            items.add(ActionItem("游客登录","不用注册，直接进来试玩。换手机或者重装软件就找不回来了",
            'Y',AccountActionLambda3(host, 8)))
        items.add(ActionItem("读屏设置","进入软件的语音设置：换语音库、调语速、调音量，改完马上生效", 'S',
        AccountActionLambda3(host, 9)))
        val onOff = if (AppSettings.isReaderOff()) "打开读屏" else "关闭读屏"
        val secondary = if (AppSettings.isReaderOff()) "恢复软件朗读，摸到哪一项念哪一项" else "给视力正常的人用：不再朗读提示，单击直接操作。再双指长按也能开回来"
        items.add(ActionItem(onOff, secondary,'C',AccountActionLambda3(host, 10)))
        return items
    }

    /**
     * Used by buildItems for the SIGNIN stage. It builds the account and password rows, the login
     * button, and a forgot-password row.
     */
    @JvmStatic
    fun buildForgotPasswordItems(host: AccountView): ArrayList<ActionItem> {
        val items = ArrayList<ActionItem>()
        val identityStored = storedOr(account, "用户名或者手机号")
        val identityText = identityStored.ifBlank { "还没填" }
        items.add(ActionItem("用户名或者手机号",
            "手机号或用户名",
            'Z',
            AccountActionLambda3(host, 11),
            identityText,
        )
        )
        val passwordStored = storedOr(password, "登录密码")
        items.add(ActionItem("密码","密码",'M',
        AccountActionLambda3(host, 12), describeFilled(passwordStored)))
        items.add(ActionItem("登录","",'D',
        AccountActionLambda3(host, 13),
        buttonStyle = ButtonStyle.ACTION))
        // Three hints: email reset available; settings cached but no email verification; or
        // settings not yet fetched.
        val forgotHint = if (ApiClient.getSettings().hasEmailVerify) "用注册时填的邮箱收验证码，重设一个新密码"
            else if (ApiClient.cachedSettings != null) "暂时不能自助找回，双击听原因"
            else "怎么找回"
        items.add(ActionItem("忘记密码", forgotHint, 'W',
        AccountActionLambda3(host, 14), activatable = true))
        return items
    }

    /**
     * The spoken label doubles as the result handler's argument, and everywhere chooses logoutAll
     * over logout.
     */
    @JvmStatic
    fun logout(host: AccountView, everywhere: Boolean) {
        val s3 = if (everywhere) "退出所有设备" else "退出登录"
        host.acctSay(listOf(TextPayload("正在$s3。")), true)
        val cb = ServerResultHandler(host, s3, 1)
        if (everywhere) ApiClient.runAsync(ServerCallLambda.logoutAll, cb)
        else ApiClient.runAsync(ServerCallLambda.logout, cb)
    }

    /**
     * Several titles map to each stage. Any title not listed gives null, which selectMenuStage
     * treats as "leave the page".
     */
    @JvmStatic
    fun stageForTitle(title: String): ActivityRouterState? = when (title) {
        "登录或注册" -> ActivityRouterState.LOGIN
        "注册" -> ActivityRouterState.REGISTER
        "登录" -> ActivityRouterState.LOGIN
        "换邮箱" -> ActivityRouterState.EMAIL
        "改密码" -> ActivityRouterState.PASSWORD
        "注册新账号" -> ActivityRouterState.REGISTER
        "修改密码" -> ActivityRouterState.PASSWORD
        "修改邮箱" -> ActivityRouterState.EMAIL
        "忘记密码" -> ActivityRouterState.RESET
        "找回密码" -> ActivityRouterState.RESET
        "我的账号" -> ActivityRouterState.ME
        "更换邮箱" -> ActivityRouterState.EMAIL
        "注册账号" -> ActivityRouterState.REGISTER
        "登录信息" -> ActivityRouterState.SIGNIN
        "登录账号" -> ActivityRouterState.SIGNIN
        "账号登录" -> ActivityRouterState.SIGNIN
        "账户信息" -> ActivityRouterState.ME
        "重置密码" -> ActivityRouterState.RESET
        else -> null
    }

    /**
     * Only "reset" and "change_email" get their own wording. Any other usage is described as
     * registration. A failed email check stops the call before anything is sent.
     */
    @JvmStatic
    fun sendEmailCode(host: AccountView, usage: String, email: String) {
        val ok = InputValidator.validateEmail(email)
        val (valid, msg) = ok
        if (!valid) { showError(host, "先填邮箱，再要验证码。$msg"); return }
        val what = if (usage == "reset") "找回密码"
            else if (usage == "change_email") "更换邮箱" else "注册"
        host.acctSay(listOf(TextPayload("正在往 $email 发${what}用的验证码，请稍等。")), true)
        val cb = ResultHandler(host, usage, email, 0)
        ApiClient.runAsync(EmailCodeCall(7, email, usage), cb)
    }

    /**
     * Rows use ClickHandler2 actions 8 to 14, in order.
     */
    private fun buildResetPasswordItems(host: AccountView): List<ActionItem> {
        val registerEmailStored = storedOr(resetForm.ѵт, "注册邮箱")
        val registerEmailText = registerEmailStored.ifBlank { "还没填" }
        val registerEmailItem = ActionItem("注册邮箱","必填。注册这个账号时填的那个邮箱地址",
            'Z',ClickHandler2(host, 8),registerEmailText)
        val getCodeItem = ActionItem("获取验证码","把验证码发到上面的邮箱。收不到就说明这个邮箱没注册过账号",
            'V',ClickHandler2(host, 9))
        val verificationCodeHint = "必填。邮件里的 ${ApiClient.getSettings().codeLength} 位数字"
        val verificationCodeStored = storedOr(resetForm.еϳк, "找回密码·验证码")
        val verificationCodeText = describeEmailCode(verificationCodeStored)
        val verificationCodeItem = ActionItem("验证码",verificationCodeHint,
            'K',ClickHandler2(host, 10),verificationCodeText)
        val newPasswordStored = storedOr(resetForm.ьуχ, "找回密码·新密码")
        val newPasswordText =
            if (newPasswordStored.isEmpty()) "还没填"
            else "${storedOr(resetForm.ьуχ, 
                "找回密码·新密码").length} 位，${
                    InputValidator.passwordStrength(storedOr(resetForm.ьуχ, "找回密码·新密码"))}"
        val newPasswordItem = ActionItem("新密码","8 到 64 位，要有字母和数字",
            'X',ClickHandler2(host, 11),newPasswordText)
        val confirmedPasswordStored = storedOr(resetForm.κсһ, "找回密码·再输一遍")
        val confirmedPasswordText =
                if (confirmedPasswordStored.isEmpty()) "还没填"
                else "${storedOr(resetForm.κсһ, "找回密码·再输一遍").length} 位"
        val confirmedPasswordItem = ActionItem("再输一遍新密码","两次要一样",
            'C',ClickHandler2(host, 12),confirmedPasswordText)
        val resetFinishDetail = "重置之后所有设备都要用新密码重新登录"
        val resetFinishItem = ActionItem("确定重置密码",resetFinishDetail,
            'D',ClickHandler2(host, 13),buttonStyle = ButtonStyle.ACTION)
        val resetFinishDescription = "不改了，回去登录"
        val backItem = ActionItem("返回登录",resetFinishDescription,'B',ClickHandler2(host, 14))
        return listOf(registerEmailItem, getCodeItem, verificationCodeItem, newPasswordItem,
            confirmedPasswordItem, resetFinishItem, backItem)
    }

    /**
     * The current email row shows AppSettings data, not a form field. The new email and its code
     * come from newEmail and newEmailCode through storedOr.
     */
    private fun buildEmailChangeItems(host: AccountView): List<ActionItem> {
        val currentEmailDetail =
                if (ApiClient.getSettings().hasEmailVerify)
             "改了之后就用新的那个找回账号"
        else "你注册时填的那个地址"
        val currentEmail = AppSettings.getAccountEmail()
        val currentEmailText = currentEmail.ifBlank { "还没填" }
        val currentEmailItem = ActionItem("现在的邮箱",
            currentEmailDetail,
            'Z',
            AccountActionLambda3(host, 0),
            currentEmailText)
        val newEmailStored = storedOr(newEmail, "新邮箱")
        val newEmailText = newEmailStored.ifBlank { "还没填" }
        val newEmailItem = ActionItem("新邮箱","必填。要换成的那个邮箱地址",
            'X',AccountActionLambda3(host, 1),newEmailText)
        val getCodeHint = "把验证码发到上面的新邮箱。必须能收到，才能证明这个邮箱是你的"
        val getCodeItem = ActionItem("获取验证码",getCodeHint,
            'V',AccountActionLambda3(host, 2))
        val newEmailCodeHint = "必填。新邮箱收到的 ${ApiClient.getSettings().codeLength} 位数字"
        val newEmailCodeStored = storedOr(newEmailCode, "新邮箱验证码")
        val newEmailCodeText = describeEmailCode(newEmailCodeStored)
        val newEmailCodeItem = ActionItem("验证码",newEmailCodeHint,
            'K',AccountActionLambda3(host, 3),newEmailCodeText)
        val confirmItem = ActionItem("确定更换",
            "填好新邮箱和验证码之后双击这里",
            'D',
            AccountActionLambda3(host, 4),
            buttonStyle = ButtonStyle.ACTION)
        val backItem = ActionItem("返回账户信息",
            "不改了",'B',
            AccountActionLambda3(host, 5))
        return listOf(currentEmailItem, newEmailItem, getCodeItem, newEmailCodeItem, confirmItem, backItem)
    }

    /**
     * One row per emote, numbered from 1. With 10 emotes, the first detail reads "第 1 句，共 10 句"
     * followed by the current voice's title.
     */
    private fun buildVoicePreviewItems(host: AccountView): ArrayList<ActionItem> {
        val currentVoice = AppSettings.getVoiceKind()
        val items = ArrayList<ActionItem>()
        for (index in EmoteVoice.emotes.indices) {
            val emote = EmoteVoice.emotes[index]
            val label = emote.cn
            val detail = "双击播放第 ${index + 1} 句，共 ${EmoteVoice.emotes.size} 句。${currentVoice.title}声"
            items.add(ActionItem(label,detail,
                'V',EmoteAction(emote,currentVoice,host,0)))
        }
        return items
    }

    /**
     * Builds the account page. Guest accounts get a warning row and lose the email, phone and
     * password rows. The connection text comes from the ordinal of ApiClient.connectionState.
     */
    private fun buildAccountItems(host: AccountView): ArrayList<ActionItem> {
        var uid = AppSettings.getAccountUid()
        if (uid.isBlank()) {
            uid = "还不知道"
        }
        val linkText = when (ApiClient.connectionState.ordinal) {
            0 -> "没连服务器"
            1, 3 -> "正在连服务器"
            2 -> "已连上服务器"
            else -> throw NoWhenBranchMatchedException()
        }
        val guestLogin = AppSettings.sp.getBoolean("acctGuest", false)
        val items = ArrayList<ActionItem>()
        val nick = AppSettings.getAccountNickname()
        // The value shows the nickname, or the username when the nickname is blank. The action
        // gets uid with case 1.
        items += ActionItem("我的编号 $uid","别人加你好友，就是搜这串数字。双击复制这个编号",'U',AccountActionLambda2(host, uid, 1),
            if (nick.isBlank()) AppSettings.getAccountUsername() else nick)
        if (guestLogin) {
            items += ActionItem("游客账号","没有密码、没有邮箱手机号，换手机或重装软件就登不回来了。双击听清",
                'V',AccountActionLambda3(host, 21))
        }
        val nickValue = AppSettings.getAccountNickname()
        items += ActionItem("昵称","别人在房间里看到的名字。双击改成新的，改完立刻同步到服务器",
            'N',AccountActionLambda3(host, 22),
            if (nickValue.isBlank()) "没填，用的用户名" else nickValue)
        items += ActionItem("性别","双击切换：男的用男声、女的用女声，讲牌的声音跟着换",'G',
            AccountActionLambda3(host, 23), valueSource = { AppSettings.voiceKind.title })
        var baseName = AppSettings.getAccountNickname()
        if (baseName.isBlank()) {
            baseName = AppSettings.getAccountUsername()
        }
        // Takes the first code point, so a surrogate-pair character stays whole. Example: "小明"
        // gives "小", and an empty name falls back to "我".
        val avatarChar = String(Character.toChars((if (baseName.isBlank()) "我" else baseName).codePointAt(0)))
        items += ActionItem("修改头像","从相册里挑一张图，自动裁成圆形。传上去要等管理员审核通过才会换上",'A',
            AccountActionLambda3(host, 24), valueSource = { ServerCallLambda.pendingStatusText().toString() }, emoji = avatarChar,
            avatarUser = "me", showAvatar = true, roundAvatar = true)
        // The reset-avatar row is shown only when an own avatar is cached or an avatar state is
        // recorded.
        if (AvatarCache.hasOwnAvatar() || AppSettings.getAvatarState().isNotEmpty()) {
            items += ActionItem("用回默认头像","退回昵称第一个字的圆形头像。等审核的那张也一起撤掉",'A',
                AccountActionLambda3(host, 15))
        }
        if (!guestLogin) {
            val emailHint = if (ApiClient.getSettings().isFeatureOn("change_email"))
                "换邮箱要先用新邮箱收一条验证码。只有你自己看得到"
            else "只有你自己看得到，别人看到的是掩码"
            val emailText = AppSettings.getAccountEmail().ifBlank { "还没填" }
            items += ActionItem("邮箱", emailHint,'Y',AccountActionLambda3(host, 16), emailText)
            var phoneText = "还没填"
            if (AppSettings.getAccountPhone().isNotBlank()) {
                phoneText = InputValidator.spellOut(AppSettings.getAccountPhone())
            }
            items += ActionItem("手机号","只有你自己看得到，别人看到的是掩码",'S',AccountActionLambda3(host, 17),
                phoneText)
            items += ActionItem("修改密码","改完其他设备会被踢下线",'M',AccountActionLambda3(host, 18))
        }
        items += ActionItem("连接状态","和服务器连没连上",'L',AccountActionLambda2(host, linkText, 0), linkText)
        items += ActionItem("退出登录","只退出这台设备",'T',AccountActionLambda3(host, 19))
        items += ActionItem("退出所有设备","怀疑被盗号时用它",'W',AccountActionLambda3(host, 20))
        return items
    }

    /**
     * The when covers every ActivityRouterState, and each stage has exactly one builder.
     */
    @JvmStatic
    fun buildItems(host: AccountView, stage: ActivityRouterState): List<ActionItem> = when (stage) {
        ActivityRouterState.LOGIN -> buildLoginItems(host)
        ActivityRouterState.SIGNIN -> buildForgotPasswordItems(host)
        ActivityRouterState.REGISTER -> buildRegisterItems(host)
        ActivityRouterState.ME -> buildAccountItems(host)
        ActivityRouterState.PASSWORD -> buildChangePasswordItems(host)
        ActivityRouterState.RESET -> buildResetPasswordItems(host)
        ActivityRouterState.EMAIL -> buildEmailChangeItems(host)
        ActivityRouterState.VOICE -> buildVoicePreviewItems(host)
    }
}
