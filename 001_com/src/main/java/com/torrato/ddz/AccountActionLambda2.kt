/*
 * Runs one of three account-screen actions, picked by type, and gives its feedback through the
 * captured AccountView. Type 0 speaks the connection state held in text, with the socket's
 * reconnect count. Type 1 copies the user number in text to the clipboard and answers with sound,
 * haptics and speech. Any other type speaks that no chat with text exists yet.
 */
package com.torrato.ddz

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

class AccountActionLambda2(private val account: AccountView, private val text: String, private val type: Int) : () -> Unit {
    override fun invoke() {
        when (type) {
            0 -> {
                val account = account
                // With no socket, the reconnect count is spoken as 0.
                account.acctSay(listOf(
                    TextMessage("当前状态：$text。"),
                    TextMessage("已经连上过 ${HttpClient.socket?.reconnects?.get() ?: 0} 次。"),
                    TextMessage("连不上就检查一下手机的网络。")
                ), true)
            }
            1 -> {
                // A blank text or the "还不知道" placeholder means the number is not known yet, so
                // nothing is copied.
                if (text.isBlank() || text == "还不知道") {
                    account.acctSfx("empty")
                    Haptics.playError()
                    account.acctSpeak("现在还不知道你的编号，等连上服务器再来复制。")
                    return
                }
                // The clipboard service is reached through the context of the account menu view.
                val cm = account.acctMenu().context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                // copied is false when the service is missing or setPrimaryClip throws, because
                // runCatching turns the exception into false.
                val copied = cm != null &&
                    runCatching { cm.setPrimaryClip(ClipData.newPlainText("用户编号", text)); true }.getOrDefault(false)
                if (copied) {
                    account.acctSfx("enter")
                    Haptics.playConfirm()
                    Logger.flow("我的账号 | 已复制编号 $text")
                    account.acctSay(listOf(
                        TextMessage("编号${InputValidator.spellOut(text)}，已经复制。"),
                        TextMessage("到要用的地方，长按输入框，选「粘贴」就行。")
                    ), true)
                } else {
                    account.acctSfx("error")
                    Haptics.playError()
                    account.acctSpeak("这台手机不让复制。编号是${InputValidator.spellOut(text)}，请你手动记一下。")
                }
            }
            else -> account.acctSpeak("你和 $text 还没有聊过天。")
        }
    }
}
