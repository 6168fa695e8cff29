/*
 * Acts as a single callback for AccountScreen, with the branch number fixed at construction
 * picking which async result it handles. Branches 0 and 3 load system chat pages into the shared
 * DebugPages fields and clear sysLoading. Branches 1 and 2 pass typed text on to the send methods.
 * Branch 4 handles a sent request, branch 5 a user search, and any other branch reloads system
 * history after a send. Every failure path plays an error sound and speaks a prefixed description
 * of the exception.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

/**
 * The caller must pair branch with the value type of its operation, because invoke casts p1
 * without checking it.
 */
internal class ChatCallback2(
    private val host: AccountScreen,
    private val branch: Int,
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (branch) {
            0 -> run {
        val result = (p1 as Result<SysChatBatch>)
        val failure = result.exceptionOrNull()
        if (failure == null) {
            val batch = result.getOrThrow()
            val page = DebugPages.currentPage
            // Older messages go in front: an existing list [c, d] plus a batch [a, b] becomes [a,
            // b, c, d].
            DebugPages.sysMessages = batch.msgs + DebugPages.sysMessages
            DebugPages.sysHasPrevPage = batch.hasMore
            DebugPages.sysLoading = false
            host.acctSfx("focus")
            host.acctSpeak("又读到 ${batch.msgs.size} 条。")
            // The menu is rebuilt only if the user is still on the SYSCHAT page when the result
            // arrives.
            if (DebugPages.currentPage == FriendState.SYSCHAT) {
                DebugPages.refreshMenu(host, false)
            }
        } else {
            DebugPages.sysLoading = false
            host.acctSfx("GiveError")
            Feedback.playError()
            mu3bd_2.speakWithPrefix(host, "没读到更早的消息：", AccessibilityHelper.describe(failure))
        }
    }
            1 -> run {
                val text = (p1 as String)
                val page = DebugPages.currentPage
                val activity = host
                val message = text
                DebugPages.sendChatMessage(activity, message)
            }
            2 -> run {
                val text = (p1 as String)
                val page = DebugPages.currentPage
                val activity = host
                val message = text
                DebugPages.sendToAdmin(activity, message)
            }
            3 -> run {
        val result = (p1 as Result<SysChatBatch>)
        val failure = result.exceptionOrNull()
        if (failure == null) {
            val batch = result.getOrThrow()
            val page = DebugPages.currentPage
            // A first load replaces the list outright, unlike the prepend in branch 0.
            DebugPages.sysMessages = batch.msgs
            DebugPages.sysHasPrevPage = batch.hasMore
            DebugPages.sysLoading = false
            if (DebugPages.isSysMenu(host.acctMenu())) {
                // Messages are marked read only while the system menu is showing, and the result
                // of that call is ignored.
                HttpClient.runAsync(
                    fun() { HttpClient.syschatMarkRead() },
                    fun(_: Result<Unit>) {}
                )
            }
            if (DebugPages.currentPage == FriendState.SYSCHAT) {
                DebugPages.refreshMenu(host, false)
            }
            // A pending sysChatActive is cleared if the user has left SYSCHAT. Once the menu title
            // is 系统消息, it is cleared and selection moves to the last message.
            if (DebugPages.sysChatActive) {
                if (DebugPages.currentPage != FriendState.SYSCHAT) {
                    DebugPages.sysChatActive = false
                } else {
                    val lastMenu = host.acctMenu()
                    if (lastMenu.isCurrentTitle("系统消息")) {
                        DebugPages.sysChatActive = false
                        if (!DebugPages.sysMessages.isEmpty()) {
                            lastMenu.setSelectedIndex(DebugPages.sysMessages.size - 1)
                        }
                    }
                }
            }
        } else {
            val page = DebugPages.currentPage
            DebugPages.sysLoading = false
            // Both flags are cleared so that no load stays marked as running and no pending
            // selection move is left.
            DebugPages.sysChatActive = false
            host.acctSfx("GiveError")
            Feedback.playError()
            mu3bd_2.speakWithPrefix(host, "聊天记录读不到：", AccessibilityHelper.describe(failure))
            if (DebugPages.currentPage == FriendState.SYSCHAT) {
                DebugPages.refreshMenu(host, false)
            }
        }
    }
            4 -> run {
        val result = (p1 as Result<String>)
        val failure = result.exceptionOrNull()
        if (failure == null) {
            val spoken = result.getOrThrow()
            host.acctSfx("enter")
            Feedback.playConfirm()
            host.acctSpeak(spoken)
            // After a successful send, the friend list is reloaded and the MAIN page is shown.
            DebugPages.loadFriends(host, false, true)
            val activity = host
            val page = FriendState.MAIN
            DebugPages.showPage(activity, page)
        } else {
            host.acctSfx("error")
            mu3bd_2.speakWithPrefix(host, "没发出去：", AccessibilityHelper.describe(failure))
        }
    }
            5 -> run {
        val result = (p1 as Result<AdminHit>)
        val failure = result.exceptionOrNull()
        if (failure == null) {
            val found = result.getOrThrow()
            val page = DebugPages.currentPage
            // The hit is stored in shared state, then the RESULT page is shown.
            DebugPages.searchResult = found
            val activity = host
            val page2 = FriendState.RESULT
            DebugPages.showPage(activity, page2)
            host.acctSfx("focus")
            val onlineText = if (found.online) "在线" else "离线"
            val roomText = if (found.room.isNotBlank()) "，正在房间里" else ""
            // isFriend wins over requestReceived, which wins over requestSent, and no flag set
            // adds nothing.
            val stateText = when {
                found.isFriend -> "，已经是你的好友"
                found.requestReceived -> "，他申请加你，去社交页处理"
                found.requestSent -> "，已经申请过了，等他同意"
                else -> ""
            }
            // Worked example: nick "小明", uid "1024", online, no room and no request flags give
            // "找到了。小明，编号 1024，在线。".
            host.acctSay(listOf(TextMessage("找到了。" + found.nick + "，编号 " + found.uid + "，" + onlineText + roomText + "$stateText。")), true)
        } else {
            host.acctSfx("GiveError")
            Feedback.playError()
            mu3bd_2.speakWithPrefix(host, "没找到：", AccessibilityHelper.describe(failure))
        }
    }
            else -> run {
        // On success the value is only cast to Long. On failure it is logged under the 站内信 tag and
        // spoken, and either way the system history is then reloaded.
        val result = (p1 as Result<*>)
        val failure = result.exceptionOrNull()
        if (failure == null) {
            result.getOrThrow() as Long
        } else {
            Logger.error("站内信 | 发不出去：" + AccessibilityHelper.describe(failure))
            host.acctSfx("GiveError")
            Feedback.playError()
            mu3bd_2.speakWithPrefix(host, "没发出去：", AccessibilityHelper.describe(failure))
        }
        val page = DebugPages.currentPage
        val activity = host
        DebugPages.loadSysHistory(activity)
    }
        }
    }
}
