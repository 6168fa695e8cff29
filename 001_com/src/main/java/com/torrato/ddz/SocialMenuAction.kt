/*
 * Maps a social-menu index to a navigation step on the shared DebugPages state, as a plain
 * callable for the host's menu. Most indices just show a ChatScreen page, and several share one:
 * 0, 3, 4, 7, 10 and 12 show ADD, while 5 and 11 show MAIN. Indices 13 and 14 work on the admin
 * draft kept in DebugPages.draftText. The default branch pages back through system messages,
 * guarded by sysLoading, sysHasPrevPage and sysMessages.
 */
package com.torrato.ddz

class SocialMenuAction(val host: AccountView, val index: Int) : () -> Unit {

    override fun invoke() {
        when (index) {
            0 -> {
                DebugPages.showPage(host, ChatScreen.ADD)
            }
            1 -> {
                DebugPages.showPage(host, ChatScreen.REQS)
            }
            2 -> {
                // The flag is flipped before the page is rebuilt. The "全部好友" entry is then
                // reselected, and friends are loaded only when the list opens.
                DebugPages.friendsExpanded = !DebugPages.friendsExpanded
                val menu = host.acctMenu()
                menu.updatePage("社交", DebugPages.buildSocialItems(host), false)
                menu.selectItemByText("全部好友")
                if (DebugPages.friendsExpanded) {
                    DebugPages.loadFriends(host, false, false)
                }
            }
            3 -> {
                DebugPages.showPage(host, ChatScreen.ADD)
            }
            4 -> {
                DebugPages.showPage(host, ChatScreen.ADD)
            }
            5 -> {
                DebugPages.showPage(host, ChatScreen.MAIN)
            }
            6 -> {
                DebugPages.openMoreMenu(host)
            }
            7 -> {
                DebugPages.showPage(host, ChatScreen.ADD)
            }
            8 -> {
                // Friends are reloaded before REQS is shown; index 9 does exactly the same.
                DebugPages.loadFriends(host, true, true)
                DebugPages.showPage(host, ChatScreen.REQS)
            }
            9 -> {
                DebugPages.loadFriends(host, true, true)
                DebugPages.showPage(host, ChatScreen.REQS)
            }
            10 -> {
                DebugPages.showPage(host, ChatScreen.ADD)
            }
            11 -> {
                DebugPages.showPage(host, ChatScreen.MAIN)
            }
            12 -> {
                DebugPages.showPage(host, ChatScreen.ADD)
            }
            13 -> {
                // 发送消息给管理员
                val text = DebugPages.draftText.trim()
                // The draft is trimmed first, so whitespace-only input counts as blank. A blank
                // draft stays in place and gets the empty sound, an error haptic and a hint.
                if (text.isBlank()) {
                    host.acctSfx("empty")
                    Haptics.instance.playError()
                    host.acctSpeak("还没输入内容。先双击下面的输入框，打一句话。")
                } else {
                    // The draft is cleared before sending, so the trimmed text goes out once and
                    // the box starts empty.
                    DebugPages.draftText = ""
                    DebugPages.sendToAdmin(host, text)
                }
            }
            14 -> {
                // 编辑框
                AccessibilityHelper.show(host, "发给管理员", "", DebugPages.draftText, InputKind.CHAT, onResult = ChatCallback(host, 2))
            }
            15 -> host.acctSpeak("还在读，稍等一下。")
            16 -> host.acctSpeak("这里还没有消息。有想说的，在下面打一句话发给管理员。")
            else -> {
                // Any index outside 0 to 16 lands here. While a load is running, it only speaks a
                // wait message instead of starting a second request.
                if (DebugPages.sysLoading) {
                    host.acctSfx("position")
                    host.acctSpeak("还在读，稍等一下。")
                } else if (DebugPages.sysHasPrevPage && !DebugPages.sysMessages.isEmpty()) {
                    // The first message's timestamp is the paging anchor, and sysLoading is set
                    // before the request starts.
                    val oldestTs = DebugPages.sysMessages.first().timestamp
                    DebugPages.sysLoading = true
                    host.acctSay(listOf(SpeechLine("正在往前翻。")), true)
                    ApiClient.instance.runAsync(SysChatLoader(oldestTs, 0), ChatCallback(host, 0))
                } else {
                    // With no earlier page, or an empty message list, it plays the border sound
                    // and edge haptic.
                    host.acctSfx("border")
                    Haptics.instance.playEdge()
                    host.acctSpeak("到头了，没有更早的消息了。")
                }
            }
        }
    }
}
