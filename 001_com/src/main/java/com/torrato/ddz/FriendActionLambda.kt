/*
 * Runs one action on one friend when it is invoked, chosen by a fixed index, so a menu item can
 * hold it as a plain callable. Each branch speaks through the host, opens a DebugPages page, or
 * starts an ApiClient request. Request results go to a FriendActionCallback carrying a
 * branch-specific code, except the default branch, which uses ChatCallback. Several indices repeat
 * others: 1, 5 and 10 read the ID; 2 and 6 confirm deletion; 4 and 11 open chat; 8 and 17 accept.
 */
package com.torrato.ddz

class FriendActionLambda(val host: AccountView, val friend: UserProfile2, val index: Int) : () -> Unit {

    /**
     * Same object as the primary constructor with the first two arguments swapped, so callers may
     * pass the friend first.
     */
    constructor(friend: UserProfile2, host: AccountView, index: Int) : this(host, friend, index)

    override fun invoke() {
        val f = friend
        when (index) {
            0 -> {
                // Steps the menu back first, then logs and announces the lookup. The reply arrives
                // later through callback code 4.
                host.acctMenu().goBack(true)
                GameLog.flow("好友 | 传送：问 ${f.nick}（${f.uid}）现在在哪间房")
                host.acctSay(listOf(SpeechLine("正在找 ${f.nick} 现在在哪个房间。")), true)
                ApiClient.instance.runAsync(ApiCallLambda(f.uid, 15), FriendActionCallback(host, friend, 4))
            }
            1 -> {
                GameLog.flow("好友 | 查看好友 ID，念了 ${f.nick} 的编号 ${f.uid}")
                // The ID is spelled out and its character count is spoken, so a uid of "10086" is
                // read with "一共 5 位".
                val spelled = InputValidator.spellOut(f.uid)
                val len = f.uid.length
                host.acctSpeak("${f.nick} 的编号是${spelled}，一共 ${len} 位。")
            }
            2 -> {
                DebugPages.confirmDeleteFriend(host, f)
            }
            3 -> {
                host.acctSay(listOf(SpeechLine("正在把 ${f.nick} 从好友里删掉。")), true)
                // Removal is sent at once, with no confirmation, unlike 2 and 6, which open the
                // confirm page.
                ApiClient.instance.runAsync(ApiCallLambda(f.uid, 3), FriendActionCallback(host, friend, 0))
            }
            4 -> {
                DebugPages.openChat(host, f.uid, f.nick, f.online)
            }
            5 -> {
                GameLog.flow("好友 | 查看好友 ID，念了 ${f.nick} 的编号 ${f.uid}")
                val spelled = InputValidator.spellOut(f.uid)
                val len = f.uid.length
                host.acctSpeak("${f.nick} 的编号是${spelled}，一共 ${len} 位。")
            }
            6 -> {
                // 删除
                DebugPages.confirmDeleteFriend(host, f)
            }
            7 -> {
                // Same reading as 1, but it says "他" instead of the nickname and logs nothing.
                host.acctSpeak("他的编号是${InputValidator.spellOut(f.uid)}，一共 ${f.uid.length} 位。")
            }
            8 -> {
                host.acctSay(listOf(SpeechLine("正在同意好友申请。")), true)
                // Index 17 accepts too, with callback code 3.
                ApiClient.instance.runAsync(ApiCallLambda(f.uid, 1), FriendActionCallback(host, friend, 1))
            }
            9 -> {
                host.acctSay(listOf(SpeechLine("正在拒绝。")), true)
                ApiClient.instance.runAsync(ApiCallLambda(f.uid, 2), FriendActionCallback(host, friend, 2))
            }
            10 -> {
                // 查看用户ID
                GameLog.flow("好友 | 查看用户 ID，念了 ${f.nick} 的编号 ${f.uid}")
                val spelled = InputValidator.spellOut(f.uid)
                val len = f.uid.length
                host.acctSpeak("${f.nick} 的编号是${spelled}，一共 ${len} 位。")
            }
            11 -> {
                DebugPages.openChat(host, f.uid, f.nick, f.online)
            }
            12 -> {
                // The friend is stored in shared DebugPages state before the RESULT page is shown,
                // because showPage receives only the screen.
                DebugPages.resultUser = f
                DebugPages.showPage(host, ChatScreen.RESULT)
            }
            13 -> {
                host.acctSpeak("昵称是 ${f.nick}。")
            }
            14 -> {
                host.acctSpeak("编号是${InputValidator.spellOut(f.uid)}。")
            }
            15 -> {
                // An offline friend also gets the lastSeenText phrase for lastSeen.
                val status = if (f.online) "现在在线。" else "现在不在线，${DebugPages.lastSeenText(f.lastSeen)}。"
                host.acctSpeak(status)
            }
            16 -> host.acctSpeak("${f.nick} 已经是你的好友了。")
            17 -> {
                host.acctSay(listOf(SpeechLine("正在同意。")), true)
                ApiClient.instance.runAsync(ApiCallLambda(f.uid, 1), FriendActionCallback(host, friend, 3))
            }
            else -> {
                host.acctSay(listOf(SpeechLine("正在发好友申请。")), true)
                // Any index outside 0 to 17, including negatives, sends a friend request. It
                // builds the call with ApiCall and reports through ChatCallback code 4.
                ApiClient.instance.runAsync(ApiCall(2, f.uid, ""), ChatCallback(host, 4))
            }
        }
    }
}
