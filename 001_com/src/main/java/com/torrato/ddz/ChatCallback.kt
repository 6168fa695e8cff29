package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

/**
 * Results of the DM requests of the chat page, by branch:
 * 2 an older history page (put in front), 3 the newest history page (replaces the list),
 * 5 a sent text message. The two-argument form hands the system-chat branches to ChatCallback2.
 */
internal class ChatCallback private constructor(
    private val host: AccountView,
    private val uid: String,
    private val text: String,
    private val branch: Int,
) : (Any?) -> Unit {

    /** History of the chat with [uid]. */
    constructor(uid: String, host: AccountView, branch: Int) : this(host, uid, "", branch)

    /** Result of sending [text]. */
    constructor(host: AccountView, text: String, branch: Int) : this(host, "", text, branch)

    /** The system-chat and friend-request results (see ChatCallback2). */
    constructor(host: AccountView, branch: Int) : this(host, "", "", -1 - branch)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?) {
        if (branch < 0) {
            ChatCallback2(host, -1 - branch).invoke(p1)
            return
        }
        val result = p1 as Result<Any?>
        val failure = result.exceptionOrNull()
        when (branch) {
            2, 3 -> {
                // A reply for a chat that was left (or changed) meanwhile is dropped.
                if (uid != DebugPages.chatUid) return
                DebugPages.chatLoading = false
                if (failure != null) {
                    host.acctSfx("GiveError")
                    Haptics.playError()
                    mu3bd_2.speakWithPrefix(host, "聊天记录读不到：", AccessibilityHelper.describe(failure))
                    DebugPages.refreshMenu(host, false)
                    return
                }
                val page = result.getOrNull() as List<ChatMessage2>
                // The server sends at most 50 a page: a full page means there may be older ones.
                DebugPages.hasPrevPage = page.size >= 50
                if (branch == 3) {
                    DebugPages.chatMessages = page
                    // Opening the chat reads it: the server clears this thread's unread count.
                    DebugPages.unreadCounts = DebugPages.unreadCounts - uid
                    ApiClient.runAsync(ApiCallLambda(uid, 0)) { _: Result<Any?> -> }
                    DebugPages.refreshMenu(host, false)
                    // Focus goes to the newest message.
                    if (page.isNotEmpty() && DebugPages.isChatPage(host.acctMenu())) {
                        host.acctMenu().setSelectedIndex(page.size - 1)
                    }
                } else {
                    DebugPages.chatMessages = page + DebugPages.chatMessages
                    DebugPages.refreshMenu(host, false)
                    if (page.isEmpty()) {
                        host.acctSfx("border")
                        host.acctSpeak("到头了，没有更早的消息了。")
                    } else {
                        host.acctSfx("focus")
                        host.acctSpeak("又读到 ${page.size} 条。")
                        if (DebugPages.isChatPage(host.acctMenu())) host.acctMenu().setSelectedIndex(0)
                    }
                }
            }
            else -> {
                if (failure == null) {
                    host.acctSfx("send")
                    Haptics.playConfirm()
                    GameLog.op("私信 | 发给 ${DebugPages.chatUid}：${text.length} 字")
                    DebugPages.loadChatHistory(host)
                } else {
                    // The text goes back into the draft, so it can be sent again.
                    if (DebugPages.draftChat.isBlank()) DebugPages.draftChat = text
                    host.acctSfx("GiveError")
                    Haptics.playError()
                    mu3bd_2.speakWithPrefix(host, "没发出去：", AccessibilityHelper.describe(failure))
                    DebugPages.refreshMenu(host, false)
                }
            }
        }
    }
}
