/*
 * Runs the action for one tapped cell on the account, friend and chat pages, chosen by the
 * switchId fixed at construction; any id outside 0 to 28 opens the system chat. Most branches open
 * an input dialog whose InputCallback carries its own number, so the callback can tell which field
 * was filled. The other branches send requests, switch pages or speak a prompt. The result is Unit
 * except for id 20.
 */
package com.torrato.ddz

// ---- 帐号、好友和聊天页上各格按下去要做的事，按 switchId 分派 ----
class HeadIcon(val owner: AccountScreen, val switchId: Int) : () -> Any? {
override fun invoke(): Any? { when (switchId) {
// The configured digit count feeds both the hint text and the length argument, so the two always
// match.
0 -> owner.acctDigits("邮箱验证码", "邮件里那 " + HttpClient.config().digitCount + " 位数字", AccountState.storedOr(AccountState.emailCode, "邮箱验证码"), HttpClient.config().digitCount, null, InputCallback(owner, 16))
1 -> AccountState.submitRegister(owner)
2 -> ErrorText.showInput(owner, "昵称", "昵称", AccountState.nickname, InputKind.NICK, "输入完成后，按回车键确认", callback = InputCallback(owner, 17))
3 -> owner.acctDigits("输入手机号", "手机号", AccountState.phone, 11, null, InputCallback(owner, 18))
4 -> ErrorText.showInput(owner, "设置密码", "密码", AccountState.storedOr(AccountState.password, "设置密码"), InputKind.PASS, "输入完成后，按回车键确认", callback = InputCallback(owner, 19))
5 -> ErrorText.showInput(owner, "确认密码", "再输一遍", AccountState.storedOr(AccountState.confirmPassword, "确认密码"), InputKind.PASS, "输入完成后，按回车键确认", callback = InputCallback(owner, 20))
6 -> ErrorText.showInput(owner, "邮箱", "例如 name@example.com", AccountState.storedOr(AccountState.email, "邮箱"), InputKind.EMAIL, "输入完成后，按回车键确认", callback = InputCallback(owner, 21))
// Ids 7 and 9 send the trimmed stored email, tagged "register" or "reset" respectively.
7 -> AccountState.sendEmailCode(owner, "register", AccountState.storedOr(AccountState.email, "邮箱").trim())
8 -> ErrorText.showInput(owner, "注册邮箱", "注册时填的那个邮箱", AccountState.resetForm.ѵт, InputKind.EMAIL, "输入完成后，按回车键确认", callback = InputCallback(owner, 22))
9 -> AccountState.sendEmailCode(owner, "reset", AccountState.storedOr(AccountState.resetForm.ѵт, "注册邮箱").trim())
// 找回密码填表里点谁，就弹谁自己的窗；只有第四步的完成键才真正下单
10 -> owner.acctDigits("邮箱验证码", "邮件里那 " + HttpClient.config().digitCount + " 位数字", AccountState.resetForm.еϳк, HttpClient.config().digitCount, "找回密码·验证码", InputCallback(owner, 23))
// Unlike the other fields, both new-password dialogs start empty instead of showing a stored
// value.
11 -> owner.acctText("新密码", "8 到 64 位，要有英文字母和数字", "", InputKind.PASS, "输入完成后，按回车键确认", "找回密码·新密码", InputCallback(owner, 24))
12 -> owner.acctText("再输一遍新密码", "和新密码一模一样", "", InputKind.PASS, "输入完成后，按回车键确认", "找回密码·再输一遍", InputCallback(owner, 25))
// The checks run in the order email, code, password rule, then match. The first failure shows its
// error and stops. Only when all of them pass is the reset request sent, with a spoken wait notice
// before it.
13 -> {
val f = AccountState.resetForm
val mail = AccountState.storedOr(f.ѵт, "注册邮箱").trim()
val code = AccountState.storedOr(f.еϳк, "找回密码·验证码")
val np = AccountState.storedOr(f.ьуχ, "找回密码·新密码")
val again = AccountState.storedOr(f.κсһ, "找回密码·再输一遍")
val mailCheck = AccountFormatter.validateEmail(mail)
if (!mailCheck.first) AccountState.showError(owner, "先填注册时用的邮箱。" + mailCheck.second)
else if (code.isBlank()) AccountState.showError(owner, "还没填验证码。先点「获取验证码」。")
else {
val pwCheck = AccountFormatter.validatePassword(np)
if (!pwCheck.first) AccountState.showError(owner, "新密码不行：" + pwCheck.second)
else if (np != again) AccountState.showError(owner, "两遍新密码不一样，请重新输一遍。")
else {
owner.acctSay(listOf(TextMessage("正在重置密码，请稍等。")), true)
// The reply goes to RequestCallback together with the reset form f.
HttpClient.runAsync<Any?>(EmailAction(mail, code, np, 1)) { r -> RequestCallback(1, owner, f)(r) }
}
}
}
14 -> AccountState.navigateTo(owner, AccountFields.LOGIN)
15 -> ErrorText.showInput(owner, "搜用户", "输对方的编号或昵称，输入完成后，按回车键确认", "", InputKind.IDENT, "输入完成后，按回车键确认", callback = InputCallback(owner, 27))
16 -> owner.acctSay(listOf(TextMessage("你的编号是" + AccountFormatter.spellOut(AppSettings.accountUid) + "。")), true)
17 -> DebugPages.showPage(owner, FriendState.MAIN)
18 -> {
val text = DebugPages.draftChat.trim()
// The text is trimmed first, so "  hi " sends "hi", while input made only of spaces counts as
// empty and keeps the draft.
if (text.isBlank()) {
owner.acctSfx("empty")
Feedback.playError()
owner.acctSpeak("还没输入内容。先双击下面的输入框，打一句话。")
} else {
DebugPages.draftChat = ""
DebugPages.sendChatMessage(owner, text)
}
}
19 -> {
DebugPages.voiceMode = !DebugPages.voiceMode
owner.acctSay(listOf(if (DebugPages.voiceMode) TextMessage("语音模式。按住下面那格说话，松手就发出去。") else TextMessage("键盘模式。双击输入框打字。")), true)
DebugPages.refreshMenu(owner, false)
// The menu is forced visible only on entering voice mode, after refreshMenu has run.
if (DebugPages.voiceMode) owner.acctMenu().visibility = android.view.View.VISIBLE
}
// Returns acctTalkBegin's result directly, skipping the Unit return at the end.
20 -> return owner.acctTalkBegin()
21 -> if (DebugPages.voiceMode) {
owner.acctSfx("focus")
owner.acctSpeak("按住这一格说话，松手就发出去。按住以后往上滑可以取消。")
} else {
ErrorText.showInput(owner, "发给 " + DebugPages.chatPeerName(), "", DebugPages.draftChat, InputKind.CHAT, "", callback = ChatInputCallback(owner, 1))
}
22 -> owner.acctSpeak("还在读，稍等一下。")
23 -> DebugPages.scrollBack(owner)
24, 25 -> DebugPages.showPage(owner, FriendState.MAIN)
26 -> owner.acctSpeak("还在读好友列表，稍等一下。")
27 -> DebugPages.showPage(owner, FriendState.ADD)
28 -> DebugPages.openMoreMenu(owner)
else -> DebugPages.openSystemChat(owner)
}
return Unit
}
}
