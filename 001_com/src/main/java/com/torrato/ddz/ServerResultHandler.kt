/*
 * Turns the outcome of a server call into spoken, audible and haptic feedback, with the tag fixed
 * at construction choosing one of six branches. Tag 0 handles registration, 1 returns the user to
 * the login stage, 2 prepends an older chat page, 3 reloads a chat, 4 handles a nickname search,
 * and any other tag a sent message. Each branch decides success by the Result's exception alone,
 * casts the value to the type it expects, then updates shared state in AccountState or FriendsPage
 * and speaks through the AccountView. The query string means something different per tag: a code
 * destination, an action label, a chat uid, a search term or the sent text.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

// 服务器回包的处理：按 tag 分六路
class ServerResultHandler(
    @JvmField val screen: AccountView,
    @JvmField val query: String,
    @JvmField val tag: Int
) : (Result<Any?>) -> Unit {

    /**
     * Same handler with the first two arguments swapped, delegating to the primary constructor.
     */
    constructor(query: String, screen: AccountView, tag: Int) : this(screen, query, tag)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: Result<Any?>) {
        // A successful Result can still carry null here, so branches use err, not value, to decide
        // success.
        val value = result.getOrNull()
        val err = result.exceptionOrNull()
        when (tag) {
            // ── 注册 ──
            0 -> if (err == null) {
                val profile = value as UserProfile
                screen.acctSfx("enter")
                Haptics.playConfirm()
                AccountState.resetFlow()
                AccountState.currentStage = ActivityRouterState.ME
                screen.acctAfterAuth(true, profile.nick)
                screen.acctHome(false)
                screen.acctSay(listOf(
                    SpokenLine("注册成功，已经自动登录。"),
                    SpokenLine("你的昵称是 ${profile.nick}。"),
                    SpokenLine("编号是" + AccountFormatter.spellOut(profile.uid) + "。这个编号一定要记住，朋友加你要靠它。"),
                    SpokenLine("以后用手机号、编号或者邮箱，都能登录。"),
                    SpokenLine("忘了密码就点「忘记密码」，验证码会发到 $query。"),
                    SpokenLine("现在在大厅了。")
                ), true)
                AccountState.baseDepth = 0
            } else {
                screen.acctSfx("GiveError")
                Haptics.playError()
                val api = err as? ApiException
                // Only an ApiException with errorCode EMAIL_CODE starts a MAIL_STATUS follow-up
                // call, which carries the original error along; every other failure, including
                // non-ApiException errors, is spoken with the registration prefix.
                if (api?.errorCode == "EMAIL_CODE") {
                    ApiClient.call(ApiRequests.MAIL_STATUS, CallbackAdapter(1, AccountCallback(0, screen, err)))
                } else {
                    mu3bd_2.speakWithPrefix(screen, "注册失败：", AccessibilityHelper.describeError(err))
                }
            }
            // ── 发送验证码 ──
            1 -> if (err == null) {
                (value as Boolean).javaClass
                screen.acctSfx("cd")
                Haptics.playBack()
                AccountState.currentStage = ActivityRouterState.LOGIN
                // query is spoken as an action label after the word meaning "already", so callers
                // pass a verb phrase here.
                screen.acctSpeak("已经" + query + "。想再玩就重新登录。")
                screen.acctAfterAuth(false, "")
                AccountState.resetToLogin(screen)
            } else {
                screen.acctSfx("error")
                screen.acctSpeak("$query 失败：${AccessibilityHelper.describeError(err)}")
            }
            // ── 翻更早的消息 ──
            2 -> {
                if (err == null) {
                    // The whole branch is skipped if the user switched to another chat before the
                    // reply arrived.
                    val msgs = value as List<ChatMessage2>
                    // 回包时聊天对象可能已经换了，只处理仍是同一人的情况
                    if (FriendsPage.chatUid == query) {
                        // 更早的一页排在已有消息前面
                        FriendsPage.chatMessages = msgs + FriendsPage.chatMessages
                        // 满页说明可能还有更早的
                        FriendsPage.hasPrevPage = msgs.size >= 50
                        FriendsPage.chatLoading = false
                        screen.acctSfx("focus")
                        screen.acctSpeak("又读到 ${msgs.size} 条。")
                        // State is updated whatever the page, but the menu is only redrawn while
                        // the chat page is showing.
                        if (FriendsPage.currentPage == ChatScreen.CHAT) {
                            FriendsPage.refreshMenu(screen, true)
                        }
                    }
                } else {
                    // A failure for a chat that is no longer open is dropped silently, and its
                    // loading flag is left untouched.
                    if (FriendsPage.chatUid == query) {
                        FriendsPage.chatLoading = false
                        screen.acctSfx("GiveError")
                        Haptics.playError()
                        mu3bd_2.speakWithPrefix(screen, "没读到更早的消息：", AccessibilityHelper.describeError(err))
                    }
                }
            }
            // ── 刷新聊天记录 ──
            3 -> {
                if (err == null) {
                    val msgs = value as List<ChatMessage2>
                    if (FriendsPage.chatUid == query) {
                        // Unlike tag 2, this replaces the list wholesale.
                        FriendsPage.chatMessages = msgs
                        FriendsPage.hasPrevPage = msgs.size >= 50
                        FriendsPage.chatLoading = false
                        // 还有未读就通知服务端标记已读
                        if (FriendsPage.isCurrentChatMenu(screen.acctMenu())) {
                            // A uid missing from unreadCounts counts as zero, so no mark-read call
                            // is made; the call is also skipped unless the current menu belongs to
                            // this chat.
                            val unread = FriendsPage.unreadCounts[query] ?: 0
                            if (unread > 0) {
                                // The mark-read reply goes to ResultHandler2 with tag 5.
                                ApiClient.call<Any?>(ApiCallLambda(query, 0)) { ResultHandler2(query, 5)(it) }
                            }
                        }
                        if (FriendsPage.currentPage == ChatScreen.CHAT) {
                            FriendsPage.refreshMenu(screen, true)
                        }
                    }
                } else {
                    if (FriendsPage.chatUid == query) {
                        FriendsPage.chatLoading = false
                        screen.acctSfx("GiveError")
                        Haptics.playError()
                        mu3bd_2.speakWithPrefix(screen, "聊天记录读不到：", AccessibilityHelper.describeError(err))
                        if (FriendsPage.currentPage == ChatScreen.CHAT) {
                            FriendsPage.refreshMenu(screen, true)
                        }
                    }
                }
            }
            // ── 按昵称搜人 ──
            4 -> if (err == null) {
                val results = value as List<AdminHit>
                // Stored even when empty, so an earlier result list is always replaced.
                FriendsPage.searchResults = results
                if (results.isEmpty()) {
                    screen.acctSfx("GiveError")
                    Haptics.playError()
                    screen.acctSpeak("没找到昵称里带「$query」的人。")
                } else {
                    // Only a non-empty result switches to the people page; an empty one is spoken
                    // and leaves the page as it is.
                    FriendsPage.showPage(screen, ChatScreen.PEOPLE)
                    screen.acctSfx("focus")
                }
            } else {
                screen.acctSfx("GiveError")
                Haptics.playError()
                mu3bd_2.speakWithPrefix(screen, "没找到：", AccessibilityHelper.describeError(err))
            }
            // ── 发私信 ──
            else -> if (err == null) {
                (value as Number).toInt()
                screen.acctSfx("enter")
                // Logs only the length of the sent text, not its content.
                mu3bd_2.ta("私信 | 已发出一条文字，", query.length, " 个字", GameLog)
                // On success the whole chat history is reloaded rather than appending the sent
                // message locally.
                FriendsPage.loadChatHistory(screen)
            } else {
                screen.acctSfx("GiveError")
                Haptics.playError()
                mu3bd_2.speakWithPrefix(screen, "没发出去：", AccessibilityHelper.describeError(err))
            }
        }
    }
}
