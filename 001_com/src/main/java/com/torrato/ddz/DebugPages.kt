/*
 * DebugPages keeps the whole social feature's state in one shared object and turns that state into
 * MenuItem lists for the host's menu stack. The shared state covers friends, friend requests,
 * search results, the chat with one user, the chat with the server admin, and the typed drafts.
 * showPage and refreshMenu work out which ChatScreen is current and clear the state that belongs
 * to the other screens. They then rebuild the page through buildPageItems, either updating the top
 * page in place or pushing a new one. Network loads only queue requests on ApiClient, passing
 * callback objects. Page titles are derived from chatTarget and selectedFriend, so those fields
 * must be set before a page is shown or matched.
 */
package com.torrato.ddz

import java.util.Calendar

object DebugPages {

    /**
     * The screen this object treats as current; refreshMenu overwrites it whenever the top page
     * title matches a ChatScreen title.
     */
    var currentPage = ChatScreen.MAIN
    var onRefresh: (() -> Unit)? = null
    var replyHandler: ((AccountView) -> Unit)? = null

    // 社交状态
    var friends: List<UserProfile2> = emptyList()
    /**
     * Pending requests in both directions; isIncoming splits them into the counts shown on the
     * social page and the wording on the requests page.
     */
    var friendRequests: List<UserNote> = emptyList()
    /**
     * The single profile shown on the RESULT page; when it is null, that page shows only a back
     * item.
     */
    var searchResult: UserProfile2? = null
    var searchResults: List<UserProfile2> = emptyList() // 多个匹配
    /**
     * Drives the FRIEND detail page and friendTitle(); when it is null, the detail page shows only
     * a "profile gone" item.
     */
    var selectedFriend: UserProfile2? = null
    /**
     * Stays false until a load completes; while false, the friend section shows a "loading" row
     * instead of the friend list.
     */
    var friendsLoaded: Boolean = false
    var roomId: String = ""
    var friendsExpanded: Boolean = true
    // 菜单栈基线：社交入口页的深度，高于此值才需要回退
    var menuBaseDepth: Int = 1
    /**
     * Shown as the system-message badge only while an API token exists; otherwise the badge is 0.
     */
    var unreadSysCount: Int = 0
    var lastSeenIndex: Int = -1
    /**
     * Unread chat counts keyed by friend uid; a missing key counts as 0, and the values are summed
     * for the total on the "all friends" row.
     */
    var unreadCounts: Map<String, Int> = emptyMap()

    // 聊天状态
    var chatUid: String = ""
    /**
     * openChat fills this with a profile built from only the uid, nick and online flag; the chat
     * title and peer name read its nick first.
     */
    var chatTarget: UserProfile2? = null
    /**
     * The first element's sequence is sent as the cursor when paging back, so earlier pages are
     * requested relative to the front of this list.
     */
    var chatMessages: List<ChatMessage2> = emptyList()
    /**
     * While true, loadPrevChatPage refuses to start another request, and an empty chat shows a
     * loading row.
     */
    var chatLoading = false

    // 置位后不再读取好友列表
    @Volatile var stopRequested = false
    /**
     * Controls the "previous page" row in the chat list and in the more menu, and gates
     * loadPrevChatPage.
     */
    var hasPrevPage = false

    // 系统消息聊天状态
    internal var sysMessages: List<SystemNotice> = emptyList()
    var sysLoading = false
    var sysHasPrevPage = false
    var sysChatActive = false  // 是否正在系统消息页

    /**
     * The trimmed draft for the admin chat input; it is cleared whenever a page other than SYSCHAT
     * is shown.
     */
    var draftText = ""
    /**
     * The trimmed draft for the user chat input; the send button appears only when this is
     * non-blank and voice mode is off.
     */
    var draftChat = ""

    /** 语音消息模式：true 时显示按住说话按钮，false 显示普通输入框 */
    var voiceMode = false

    // 上次播放好友申请提示音的时间
    var lastFriendReqSfxAt = 0L

    // ---- The names other callers use for the members below ----

    fun openSocialPage(host: AccountView) = openSocial(host)

    /**
     * Each of these aliases forwards its arguments unchanged to the named method below and adds no
     * logic of its own.
     */
    fun openSocialMenu(host: AccountView) = ensureSocialMenu(host)

    fun sendChatMessage(host: AccountView, text: String) = sendChatText(host, text)

    fun scrollBack(host: AccountView) = loadPrevChatPage(host)

    fun dismissRequest(host: AccountView, uid: String) = onFriendRequestHandled(host, uid)

    fun isSysMenu(m: MenuStackView): Boolean = isSysChatPage(m)

    fun isCurrentChatMenu(m: MenuStackView): Boolean = isChatPage(m)

    fun chatTitle(): String = buildChatTitle()

    /**
     * A property alias over searchResult, so reading or writing either name touches the same
     * field.
     */
    var resultUser: UserProfile2?
        get() = searchResult
        set(v) { searchResult = v }

    /** 清空社交页状态 */
    fun reset() {
        // Clears the friend, search and user-chat state. The admin-chat fields, draftText,
        // voiceMode, stopRequested, menuBaseDepth and the sound timestamp are not touched.
        currentPage = ChatScreen.MAIN
        friends = emptyList()
        friendRequests = emptyList()
        searchResult = null
        searchResults = emptyList()
        selectedFriend = null
        friendsLoaded = false
        roomId = ""
        friendsExpanded = true
        unreadSysCount = 0
        lastSeenIndex = -1
        unreadCounts = emptyMap()
        chatUid = ""
        chatTarget = null
        chatMessages = emptyList()
        chatLoading = false
        hasPrevPage = false
        draftChat = ""
    }

    fun setTextInput(host: AccountView, v: String) {
        // Trims the input before storing it, so whitespace-only input is rejected with the empty
        // sound, an error haptic and a spoken hint. In both outcomes the menu is rebuilt without
        // moving focus, so the input row shows the new draft or the placeholder again.
        draftText = v.trim()
        if (draftText.isBlank()) {
            draftText = ""
            host.acctSfx("empty")
            Haptics.playError()
            host.acctSpeak("没有内容。")
            refreshMenu(host, false)
            return
        }
        host.acctSfx("focus")
        refreshMenu(host, false)
        host.acctSpeak("内容已填好。点输入框右边的发送按钮发出去。")
    }

    fun setChatTextInput(host: AccountView, v: String) {
        // Same flow as setTextInput, but it stores the text into draftChat, which feeds the user
        // chat input row instead of the admin one.
        draftChat = v.trim()
        if (draftChat.isBlank()) {
            draftChat = ""
            host.acctSfx("empty")
            Haptics.playError()
            host.acctSpeak("没有内容。")
            refreshMenu(host, false)
            return
        }
        host.acctSfx("focus")
        refreshMenu(host, false)
        host.acctSpeak("内容已填好。点输入框右边的发送按钮发出去。")
    }

    fun refreshMenu(host: AccountView, reFocus: Boolean) {
        // Looks up the ChatScreen whose title equals the top page title. A title that matches no
        // screen falls through to the chat check and then to the friend-detail check, because
        // those titles are built from chatTarget and selectedFriend. If none of the three cases
        // matches, nothing is redrawn.
        val stack = host.acctMenu()
        val title = stack.topTitle()
        val screen = ChatScreen.entries.firstOrNull { it.title == title }
        when {
            screen != null -> {
                // 同步 currentPage，防止页面内操作后状态错位
                currentPage = screen
                // This mirrors showPage: leaving a screen drops the state that belongs to it, so a
                // later visit starts empty rather than showing stale messages.
                if (screen != ChatScreen.CHAT) {
                    chatUid = ""; chatTarget = null; chatMessages = emptyList()
                    chatLoading = false; hasPrevPage = false; draftChat = ""
                }
                if (screen != ChatScreen.SYSCHAT) {
                    sysMessages = emptyList(); sysLoading = false
                    sysHasPrevPage = false; draftText = ""
                }
                if (screen == ChatScreen.SYSCHAT) {
                    // The admin chat is drawn in chat mode with a fixed admin label; no action
                    // handler is passed on this path.
                    stack.updatePage(screen.title, buildSysChatItems(host), reFocus, chatMode = true, accountButtonLabel = "管理员")
                } else {
                    stack.updatePage(screen.title, buildPageItems(host, screen), reFocus)
                }
            }
            // The chat page always updates with reFocus false, whatever the caller passed, so the
            // focus stays on the message the user is reading.
            currentPage == ChatScreen.CHAT && chatUid.isNotBlank() && title == buildChatTitle() -> {
                stack.updatePage(buildChatTitle(), buildChatItems(host), false,
                    chatMode = true, accountButtonLabel = chatPeerName(),
                    actionHandler = SocialMenuAction(host, 6))
            }
            currentPage == ChatScreen.FRIEND && selectedFriend != null && title == friendTitle() -> {
                stack.updatePage(friendTitle(), buildFriendDetail(host), false)
            }
        }
    }

    fun showPage(host: AccountView, screen: ChatScreen) {
        // Screen-specific state is cleared before anything is drawn. After that there are three
        // ways to show the page: update the top page in place when its title already matches, pop
        // back to the base and refill it for MAIN, or push a new page.
        val stack = host.acctMenu()
        // 切到非聊天页：聊天专属状态归位
        if (screen != ChatScreen.CHAT) {
            chatUid = ""; chatTarget = null; chatMessages = emptyList()
            chatLoading = false; hasPrevPage = false; draftChat = ""
        }
        if (screen != ChatScreen.SYSCHAT) {
            sysMessages = emptyList(); sysLoading = false
            sysHasPrevPage = false; draftText = ""
        }
        // Showing any page other than SYSCHAT marks the admin chat as inactive.
        if (screen != ChatScreen.SYSCHAT) sysChatActive = false

        currentPage = screen
        val contextTitle = when (screen) {
            ChatScreen.FRIEND -> friendTitle()
            ChatScreen.CHAT -> buildChatTitle()
            else -> screen.title
        }
        val isChat = screen == ChatScreen.CHAT
        val isChatLike = isChat || screen == ChatScreen.SYSCHAT
        val allLabel = when (screen) {
            ChatScreen.CHAT -> chatPeerName()
            ChatScreen.SYSCHAT -> "管理员"
            else -> ""
        }
        // Only the user chat page gets an extra action handler on its page; the admin chat gets
        // none here.
        val plusHandler = if (isChat) ClickHandler2(host, 28) else null
        // Chat-like pages are drawn with reFocus false, so opening or refreshing a conversation
        // does not jump the focus.
        if (stack.topTitle() == contextTitle) {
            stack.updatePage(
                contextTitle, buildPageItems(host, screen), !isChatLike,
                chatMode = isChatLike,
                accountButtonLabel = allLabel,
                actionHandler = plusHandler
            )
            if (isChat) announceEnterChat(host, stack)
        } else if (screen == ChatScreen.MAIN) {
            // 回到主页：一次清空回基线，最多退 8 层
            val menu = host.acctMenu()
            // The pop loop is capped at 8 steps. With base 1 and depth 4 it pops three times, and
            // the top page is then relabelled as MAIN and refilled.
            var g1 = 0
            while (menu.depth > menuBaseDepth && g1++ < 8) menu.goBack(true)
            stack.updatePage(screen.title, buildPageItems(host, screen), chatMode = false)
        } else {
            // 菜单栈过深时先退回基线，最多退 8 层
            if (stack.depth >= menuBaseDepth + 5) {
                val menu = host.acctMenu()
                var g = 0
                while (menu.depth > menuBaseDepth && g++ < 8) menu.goBack(true)
            }
            stack.pushPage(
                contextTitle,
                buildPageItems(host, screen),
                !isChatLike,
                chatMode = isChatLike,
                accountButtonLabel = allLabel,
                actionHandler = plusHandler
            )
            if (isChat) announceEnterChat(host, stack)
        }
    }

    /** 进入社交：已在社交页时原地刷新，否则压入社交首页 */
    fun openSocial(host: AccountView) {
        // Without a token, it explains in speech how to log in and does not touch the stack.
        // Otherwise it refreshes in place if any social page is already on top, or pushes the "社交"
        // page and records its depth as the base. In both cases it then starts a spoken friend
        // load.
        if (!AppSettings.hasApiToken()) {
            host.acctSfx("error")
            host.acctSay(listOf(
                TextPayload("社交要用账号，现在还没有登录。"),
                TextPayload("先到账号页登录或者注册一个，再回来用社交。")
            ), true)
            return
        }
        currentPage = ChatScreen.MAIN
        val stack = host.acctMenu()
        if (ChatScreen.entries.any { it.title == stack.topTitle() }) {
            showPage(host, ChatScreen.MAIN)
            loadFriends(host, true, true)
            return
        }
        stack.pushPage("社交", buildSocialItems(host))
        menuBaseDepth = stack.depth
        loadFriends(host, true, true)
    }

    /** 当前不在社交页时压入社交首页 */
    fun ensureSocialMenu(host: AccountView) {
        // Works like openSocial, but without the login check and without loading, so it only
        // guarantees that a social page exists on the stack.
        val stack = host.acctMenu()
        if (ChatScreen.entries.any { it.title == stack.topTitle() }) return
        stack.pushPage("社交", buildSocialItems(host))
        menuBaseDepth = stack.depth
    }

    fun announceEnterChat(host: AccountView, stack: MenuStackView) {
        // The spoken text mentions the voice/text switch only when the stack reports that toggle
        // as available.
        val voiceSwitch = stack.isVoiceToggleAvailable()
        val name = chatPeerName()
        host.acctSay(listOf(TextPayload("和 $name" + if (voiceSwitch) " 聊天。语音文字切换。" else " 聊天。")), true)
    }

    fun buildChatTitle(): String {
        // 优先用 chatTarget，fallback 到 friends 列表
        val nick = chatTarget?.nick?.takeIf { it.isNotBlank() }
            ?: friends.find { it.uid == chatUid }?.nick ?: chatUid
        return "和 $nick 聊天"
    }

    // 取聊天对象显示称呼：优先 chatTarget 的昵称，否则回退 uid
    fun chatPeerName(): String {
        // Unlike buildChatTitle, this does not look in the friends list, so the label falls
        // straight back to the uid.
        return chatTarget?.nick?.takeIf { it.isNotBlank() } ?: chatUid
    }

    fun friendTitle(): String {
        // The prefix depends on isFriend. refreshMenu and isPageMenu compare the top title against
        // this exact string, so renaming the selected friend changes which page matches.
        val friend = selectedFriend ?: return "好友"
        val name = friend.nick.takeIf { it.isNotBlank() } ?: friend.uid
        return (if (friend.isFriend) "好友 " else "用户 ") + name
    }

    fun openChat(host: AccountView, uid: String, nick: String, online: Boolean) {
        // A blank uid is refused before any state changes. Otherwise the chat state is set first,
        // because showPage builds the page title from chatUid and chatTarget. chatLoading is set
        // to true so that the page shows the loading row until loadChatHistory's callback runs.
        if (uid.isBlank()) {
            host.acctSfx("error")
            host.acctSpeak("不知道要跟谁聊，回好友列表再进一次。")
            return
        }
        chatUid = uid
        chatTarget = UserProfile2(0, uid, "", nick, "", "", online, 0L, "", true, false, false)
        chatMessages = emptyList()
        hasPrevPage = false
        chatLoading = true
        host.acctSfx("enter")
        Haptics.playConfirm()
        host.acctSay(listOf(TextPayload("正在读取和 $nick 的聊天记录。")), true)

        showPage(host, ChatScreen.CHAT)
        loadChatHistory(host)
    }

    /** 聊天页输入项：按住说话按钮 / 键盘输入。 */
    fun buildVoiceInputItem(host: AccountView): MenuItem {
        // In voice mode the row shows the hold-to-talk label. Otherwise it shows the draft, or a
        // placeholder when the draft is blank; the send button needs a non-blank draft.
        return MenuItem(
            label = if (voiceMode) "按住 说话" else (if (draftChat.isBlank()) "说点什么……" else draftChat),
            speakDetail = if (voiceMode) "按住说话，松手发出去；按住往上滑取消" else "双击打字，打完点右边的发送发出去",
            buttonStyle = ButtonStyle.INPUT,
            editHandler = ClickHandler2(host, 18),
            showSendButton = !voiceMode && draftChat.isNotBlank(),
            toggleLabel = if (voiceMode) "键盘" else "语音",
            voiceMode = voiceMode,
            pressActionHandler = ClickHandler2(host, 19),
            releaseActionHandler = ClickHandler2(host, 20),
            cancelHandler = VoiceInputAction(host, 28),
            toggleHandler = VoiceInputAction(host, 29),
            actionHandler = ClickHandler2(host, 21),
        )
    }

    /**
     * The when covers every ChatScreen value, so each screen maps to exactly one builder. CHAT,
     * SYSCHAT, FRIEND and FRIEND_REQUESTS delegate to their own builders.
     */
    fun buildPageItems(host: AccountView, screen: ChatScreen): List<MenuItem> {
        return when (screen) {
            ChatScreen.MAIN -> buildSocialItems(host)

            ChatScreen.INPUT -> {
                buildList {
                    add(MenuItem(
                        label = "输入编号或昵称",
                        speakDetail = "记得编号就打编号，记得名字就打昵称；用手机自己的输入法，打完按回车",
                        keyHint = 'S',
                        actionHandler = ClickHandler2(host, 15),
                    ))
                    add(MenuItem(
                        label = "我的编号",
                        speakDetail = "别人加你要用它",
                        openValue = AppSettings.accountUid,
                        keyHint = 'U',
                        actionHandler = ClickHandler2(host, 16),
                    ))
                    add(MenuItem(
                        label = "返回社交",
                        speakDetail = "",
                        keyHint = 'B',
                        actionHandler = ClickHandler2(host, 17),
                    ))
                }
            }

            ChatScreen.RESULT -> {
                // With no search result, the page holds only a single back row.
                val profile = searchResult ?: return listOf(
                    MenuItem(
                        label = "没有搜索结果",
                        speakDetail = "返回重新搜",
                        keyHint = 'B',
                        actionHandler = SocialMenuAction(host, 12),
                    )
                )
                buildList {
                    add(MenuItem(
                        label = "昵称",
                        speakDetail = "",
                        openValue = profile.nick,
                        keyHint = 'N',
                        actionHandler = FriendActionLambda(host, profile, 13),
                    ))
                    add(MenuItem(
                        label = "编号",
                        speakDetail = "",
                        openValue = profile.uid,
                        keyHint = 'U',
                        actionHandler = FriendActionLambda(host, profile, 14),
                    ))
                    add(MenuItem(
                        label = "在线情况",
                        speakDetail = "",
                        openValue = if (profile.isOnline) "在线" else lastSeenText(profile.lastSeenMs),
                        keyHint = 'L',
                        actionHandler = FriendActionLambda(host, profile, 15),
                    ))
                    // Only one relationship row is added, checked in this order: already a friend,
                    // then an incoming request, then an offer to send a request.
                    if (profile.isFriend) {
                        add(MenuItem(
                            label = "已经是好友了",
                            speakDetail = "不用再加一次",
                            openValue = "已是好友",
                            keyHint = 'A',
                            actionHandler = FriendActionLambda(host, profile, 16),
                        ))
                    } else if (profile.requestReceived) {
                        add(MenuItem(
                            label = "他申请加过你",
                            speakDetail = "同意就互相成为好友",
                            keyHint = 'T',
                            actionHandler = FriendActionLambda(host, profile, 17),
                        ))
                    } else {
                        add(MenuItem(
                            label = "加为好友",
                            speakDetail = "给他发一条好友申请",
                            keyHint = 'A',
                            actionHandler = FriendActionLambda(host, profile, 18),
                        ))
                    }
                    add(MenuItem(
                        label = "再搜一个",
                        speakDetail = "回到输入编号或昵称那一页",
                        keyHint = 'S',
                        actionHandler = SocialMenuAction(host, 10),
                    ))
                    add(MenuItem(
                        label = "返回社交",
                        speakDetail = "",
                        keyHint = 'B',
                        actionHandler = SocialMenuAction(host, 11),
                    ))
                }
            }

            ChatScreen.FRIENDS -> {
                // An empty search result list gives a single back row; otherwise there is one row
                // per match, followed by "search again" and "back".
                if (searchResults.isEmpty()) {
                    listOf(
                        MenuItem(
                            label = "没有找到人",
                            speakDetail = "返回重新搜",
                            keyHint = 'B',
                            actionHandler = SocialMenuAction(host, 3),
                        )
                    )
                } else {
                    buildList {
                        for (su in searchResults) {
                            // The first matching state wins. A user with both requestReceived and
                            // requestSent gets "，他申请加你".
                            val statusPart = when {
                                su.isFriend -> "，已经是好友"
                                su.requestReceived -> "，他申请加你"
                                su.requestSent -> "，你申请过他"
                                else -> ""
                            }
                            val desc = describeFriend(su) + statusPart
                            val status = if (su.isOnline) "在线" else "离线"
                            add(MenuItem(
                                label = su.nick,
                                speakDetail = desc,
                                openValue = status,
                                keyHint = 'U',
                                actionHandler = FriendActionLambda(su, host, 12),
                            ))
                        }
                        add(MenuItem(
                            label = "重新输入", speakDetail = "换个编号或昵称再搜",
                            keyHint = 'S',
                            actionHandler = SocialMenuAction(host, 4),
                        ))
                        add(MenuItem(
                            label = "返回社交", speakDetail = "",
                            keyHint = 'B',
                            actionHandler = SocialMenuAction(host, 5),
                        ))
                    }
                }
            }

            ChatScreen.FRIEND -> buildFriendDetail(host)

            ChatScreen.CHAT -> buildChatItems(host)

            ChatScreen.SYSCHAT -> buildSysChatItems(host)

            ChatScreen.FRIEND_REQUESTS -> buildFriendRequestItems(host)
        }
    }

    fun buildSocialItems(host: AccountView): ArrayList<MenuItem> {
        // Fixed row order: system messages, add friend, friend requests, the collapsible "all
        // friends" row, and then, only while expanded, either a placeholder or one row per friend.
        return ArrayList<MenuItem>().apply {
            // 系统消息（带未读提示）
            run {
                // Not being logged in takes priority over any unread count; without a token the
                // badge is forced to 0 below.
                val unreadText = when {
                    !AppSettings.hasApiToken() -> "要先登录"
                    unreadSysCount > 0 -> "${unreadSysCount} 条没看"
                    else -> "没有新的"
                }
                add(MenuItem(
                    label = "系统消息",
                    speakDetail = "和服务器管理员对话，有通知也会发到这里",
                    keyHint = 'M',
                    openValue = unreadText,
                    unreadBadge = if (AppSettings.hasApiToken()) unreadSysCount else 0,
                    actionHandler = ClickHandler2(host, 29),
                ))
            }
            // 添加好友 → 跳输入编号或昵称页
            add(MenuItem(
                label = "添加好友",
                speakDetail = "记得编号就打编号，只记得名字就打昵称",
                keyHint = 'J',
                actionHandler = SocialMenuAction(host, 0),
            ))
            // 好友申请
            run {
                // Incoming requests take priority in the text. With 2 incoming and 3 outgoing, the
                // row shows "2 条待处理", and the badge counts only the 2 incoming.
                val in_ = friendRequests.count { it.isIncoming }
                val out_ = friendRequests.count { !it.isIncoming }
                val speak = when {
                    in_ > 0 -> "有 ${in_} 条别人申请加你，双击进去同意或拒绝"
                    out_ > 0 -> "${out_} 条是你申请出去的，等对方同意，双击进去看"
                    else -> "现在没有待处理的申请，双击进去看一眼也成"
                }
                val opened = when {
                    in_ > 0 -> "${in_} 条待处理"
                    out_ > 0 -> "${out_} 条等他同意"
                    else -> "没有待处理"
                }
                add(MenuItem(
                    label = "好友申请",
                    speakDetail = speak,
                    keyHint = 'S',
                    openValue = opened,
                    unreadBadge = in_,
                    actionHandler = SocialMenuAction(host, 1),
                ))
            }
            // 全部好友（折叠入口：双击切换展开/收起）
            run {
                val speak = if (friendsExpanded) "再双击一下就把列表收起来" else "双击展开，在线的好友排在前面"
                val opened = when {
                    !friendsLoaded -> "正在读取"
                    else -> {
                        // The total sums every uid's count. With counts 2 and 3, two friends and
                        // one online, the text reads "有 5 条好友消息没看，共 2 人，在线 1 人", followed by the
                        // expand hint.
                        val totalUnread = unreadCounts.values.sum()
                        val unreadPart = if (totalUnread > 0) "有 $totalUnread 条好友消息没看，" else ""
                        "${unreadPart}共 ${friends.size} 人，在线 ${friends.count { it.isOnline }} 人" +
                            (if (friendsExpanded) "，已展开" else "，双击展开")
                    }
                }
                add(MenuItem(
                    label = "全部好友",
                    speakDetail = speak,
                    keyHint = 'Q',
                    openValue = opened,
                    actionHandler = SocialMenuAction(host, 2),
                ))
            }
            if (friendsExpanded) {
                if (!friendsLoaded) {
                    add(MenuItem(
                        label = "正在读取好友列表", speakDetail = "稍等一下",
                        openValue = "读取中", keyHint = 'X',
                        actionHandler = ClickHandler2(host, 26),
                    ))
                } else if (friends.isEmpty()) {
                    add(MenuItem(
                        label = "还没有好友", speakDetail = "双击去搜编号加一个",
                        openValue = "0 人", keyHint = 'J',
                        actionHandler = ClickHandler2(host, 27),
                    ))
                } else {
                    // 预取好友头像；没有头像时用昵称首字
                    AvatarCache.prefetchAvatars(friends.map { it.uid }, false)
                    friends.forEach { f ->
                        val online = f.isOnline
                        var status = if (online) "在线" else "离线"
                        val unread = unreadCounts[f.uid] ?: 0
                        if (unread > 0) status = "$status，$unread 条新消息"
                        // The icon letter comes from the nick, or from the username when the nick
                        // is blank. It takes a whole code point, so a surrogate-pair character is
                        // not split. For example, "  Amy " gives "A", and if both names are blank
                        // the letter is "友".
                        val rawNick = f.nick.trim().ifBlank { f.username.trim() }
                        val iconLetter = if (rawNick.isEmpty()) "友" else {
                            try { String(Character.toChars(rawNick.codePointAt(0))) } catch (e: Throwable) { rawNick.take(1) }
                        }
                        val iconHasRef = AvatarCache.iconRefFor(f.uid)
                        add(MenuItem(
                            label = f.nick,
                            speakDetail = describeFriend(f),
                            keyHint = 'H',
                            openValue = status,
                            actionHandler = FriendActionLambda(host, f, 11),
                            isOnline = online,
                            rgIconLetter = iconLetter,
                            rgIcon = iconHasRef,
                            unreadBadge = unreadCounts[f.uid] ?: 0,
                        ))
                    }
                }
            }
        }
    }

    fun buildChatItems(host: AccountView): ArrayList<MenuItem> {
        val items = ArrayList<MenuItem>()
        val peerNick = chatTarget?.nick?.takeIf { it.isNotBlank() } ?: chatUid
        // While the first load is still running, only the loading row and the input row are shown;
        // no message rows and no previous-page row.
        if (chatLoading && chatMessages.isEmpty()) {
            items.add(MenuItem(
                label = "正在读取聊天记录", speakDetail = "稍等一下", openValue = "读取中", keyHint = 'X',
                actionHandler = ClickHandler2(host, 22),
            ))
            // 加载中也显示输入项
            items.add(buildVoiceInputItem(host))
            return items
        }

        if (chatMessages.isEmpty()) {
            items.add(MenuItem(
                label = "你俩还没聊过", speakDetail = "下面就是输入框，双击打字", openValue = "0 条", keyHint = 'X',
                actionHandler = FirstChatAction(host, peerNick, 2),
            ))
        } else {
            chatMessages.forEach { msg ->
                val isVoice = msg.isVoice
                val isMe = msg.fromSelf
                val seconds = msg.voiceSeconds
                // Voice messages show their length rounded with %.0f, so 3.6 seconds reads "语音 4
                // 秒". Text messages get a "你：" or "对方：" prefix depending on fromSelf.
                val preview = if (isVoice) "语音 %.0f 秒".format(seconds)
                    else "${if (isMe) "你：" else "对方："}${msg.body}"
                items.add(MenuItem(
                    label = preview,
                    speakDetail = if (isVoice) "" else "双击再念一遍",
                    keyHint = if (isMe) 'W' else 'D',
                    openValue = if (isVoice) "" else formatRelativeTime(msg.timestamp * 1000L),
                    buttonStyle = if (isMe) ButtonStyle.BUBBLE_ME else ButtonStyle.BUBBLE_PEER,
                    bubbleText = if (isVoice) "语音 %.0f 秒".format(seconds) else msg.body,
                    voiceDurationSec = if (isVoice) Math.round(seconds) else 0,
                    actionHandler = SwitchLambda(18, host, msg),
                ))
            }
        }

        // The previous-page row sits after the messages and before the input row, which is always
        // last.
        if (hasPrevPage) {
            items.add(MenuItem(
                label = "往前翻一页", speakDetail = "看看更早的消息",
                keyHint = 'P',
                actionHandler = ClickHandler2(host, 23),
            ))
        }

        // 输入项：按住说话按钮 / 键盘输入
        items.add(buildVoiceInputItem(host))

        return items
    }

    fun lastSeenText(ms: Long): String {
        // Zero or a negative value means the last-online time is unknown.
        if (ms <= 0L) return "还不知道上次什么时候在线"
        return "${formatRelativeTime(ms)}在线"
    }

    fun formatRelativeTime(ms: Long): String {
        if (ms <= 0L) return ""
        // Buckets by whole minutes. A 150-minute gap gives 150/60 = "2 小时前". Gaps of 30 days
        // (43200 minutes) or more fall back to the month and day in the device calendar, and times
        // in the future read as "刚刚".
        val diff = System.currentTimeMillis() - ms
        if (diff < 0L) return "刚刚"
        val minutes = diff / 60000
        if (minutes < 1L) return "刚刚"
        return when {
            minutes < 60L -> "$minutes 分钟前"
            minutes < 1440L -> "${minutes / 60} 小时前"
            minutes < 43200L -> "${minutes / 1440} 天前"
            else -> {
                val cal = Calendar.getInstance()
                cal.timeInMillis = ms
                "${cal.get(Calendar.MONTH) + 1} 月 ${cal.get(Calendar.DAY_OF_MONTH)} 日"
            }
        }
    }

    fun describeFriend(user: UserProfile2): String {
        // Appends the in-room note only when room is non-blank; the room name itself is never
        // spoken.
        val sb = StringBuilder("编号 ${user.uid}")
        if (user.room.isNotBlank()) {
            sb.append("，正在房间里")
        }
        return sb.toString()
    }

    fun buildFriendDetail(host: AccountView): List<MenuItem> {
        // The detail page has three variants: full friend actions, accept or reject for an
        // incoming request, or only the ID for anyone else. Every variant ends with the back row.
        val friend = selectedFriend ?: return listOf(
            MenuItem(
                label = "这个人的资料没有了",
                speakDetail = "返回社交页重新进一次",
                keyHint = 'B',
                actionHandler = ClickHandler2(host, 25),
            )
        )

        val items = mutableListOf<MenuItem>()
        if (friend.isFriend) {
            val unread = unreadCounts[friend.uid] ?: 0
            val base = "和 ${friend.nick} 发消息，或者按住说语音"
            val unreadNote = if (unread > 0) "$unread 条新消息" else ""
            items.add(MenuItem(
                label = "查看消息",
                speakDetail = base,
                openValue = unreadNote,
                keyHint = 'M',
                actionHandler = FriendActionLambda(host, friend, 4),
            ))
            items.add(MenuItem(
                label = "查看好友 ID",
                speakDetail = "报给别人的时候要一位一位念",
                openValue = friend.uid,
                keyHint = 'U',
                actionHandler = FriendActionLambda(friend, host, 5),
            ))
            items.add(MenuItem(
                label = "删除好友",
                speakDetail = "删掉之后就互相看不到在线状态了，双击会再问一次",
                keyHint = 'D',
                actionHandler = FriendActionLambda(host, friend, 6),
            ))
        } else if (friend.requestReceived) {
            items.add(MenuItem(
                label = "查看好友 ID",
                speakDetail = "报给别人的时候要一位一位念",
                openValue = friend.uid,
                keyHint = 'U',
                actionHandler = FriendActionLambda(host, friend, 7),
            ))
            items.add(MenuItem(
                label = "同意加为好友",
                speakDetail = "他申请过加你",
                keyHint = 'T',
                actionHandler = FriendActionLambda(host, friend, 8),
            ))
            items.add(MenuItem(
                label = "拒绝这条申请",
                speakDetail = "拒绝之后他还能再申请一次",
                keyHint = 'R',
                actionHandler = FriendActionLambda(host, friend, 9),
            ))
        } else {
            items.add(MenuItem(
                label = "查看用户 ID",
                speakDetail = "报给别人的时候要一位一位念",
                openValue = friend.uid,
                keyHint = 'U',
                actionHandler = FriendActionLambda(friend, host, 10),
            ))
        }

        items.add(MenuItem(
            label = "返回社交",
            speakDetail = "回到社交首页",
            keyHint = 'B',
            actionHandler = ClickHandler2(host, 24),
        ))
        return items
    }

    fun buildFriendRequestItems(host: AccountView): List<MenuItem> {
        // Even with no requests, a refresh row is offered next to the "go add a friend" row.
        if (friendRequests.isEmpty()) {
            return listOf(
                MenuItem(
                    label = "现在没有好友申请", speakDetail = "双击去加好友",
                    keyHint = 'J',
                    actionHandler = SocialMenuAction(host, 7),
                ),
                MenuItem(
                    label = "刷新", speakDetail = "重新读一遍",
                    keyHint = 'S',
                    actionHandler = SocialMenuAction(host, 8),
                ),
            )
        }
        return buildList {
            for (req in friendRequests) {
                val nick = req.user.nick
                val uid = req.user.uid
                val note = req.note
                val incoming = req.isIncoming
                // Incoming requests include the note only when it is non-blank; outgoing requests
                // never show a note.
                val speak = if (incoming) {
                    "$nick（编号 $uid）申请加你为好友" + if (note.isNotBlank()) "，留言：$note" else ""
                } else {
                    "你申请加 $nick（编号 $uid）为好友，还没被处理"
                }
                val openValue = if (incoming) "待你处理" else "等他同意"
                add(MenuItem(
                    label = if (incoming) "$nick 想加你" else "你申请加 $nick",
                    speakDetail = speak,
                    openValue = openValue,
                    keyHint = 'Q',
                    actionHandler = SwitchLambda(19, req, host),
                ))
            }
            add(MenuItem(
                label = "刷新", speakDetail = "重新读一遍",
                keyHint = 'S',
                actionHandler = SocialMenuAction(host, 9),
            ))
        }
    }

    /** 好友申请处理完：移除该 uid 的申请，退回基线并刷新 */
    fun onFriendRequestHandled(host: AccountView, uid: String) {
        // The handled uid is dropped locally first, and a blank uid leaves the list unchanged. The
        // stack then pops one level, but never below the base. If the requests page is now on top
        // it is rebuilt; otherwise the social main page is shown. Finally the friends are reloaded
        // without speech.
        val stack = host.acctMenu()
        if (uid.isNotBlank()) {
            friendRequests = friendRequests.filter { it.user.uid != uid }
        }
        if (stack.depth > menuBaseDepth) {
            stack.goBack(true)
        }
        if (stack.topTitle() == "好友申请") {
            stack.updatePage("好友申请", buildFriendRequestItems(host))
        } else {
            showPage(host, ChatScreen.MAIN)
        }
        loadFriends(host, false, false)
    }

    fun confirmDeleteFriend(host: AccountView, friend: UserProfile2) {
        val stack = host.acctMenu()
        GameLog.flow("好友 | 打开删除确认窗口：${friend.nick}（${friend.uid}）")
        // The confirmation is a popup pushed over the current page, so cancelling goes back to the
        // friend page underneath.
        stack.pushPopup(
            "确定要删掉 ${friend.nick} 吗",
            listOf(
                MenuItem(
                    label = "确定删除", speakDetail = "删掉之后就互相看不到在线状态了", keyHint = 'Y',
                    actionHandler = FriendActionLambda(host, friend, 3),
                ),
                MenuItem(
                    label = "先不删", speakDetail = "回到 ${friend.nick} 那一页", keyHint = 'B',
                    actionHandler = SettingsAction(stack, 20),
                ),
            ),
        )
    }

    fun openMoreMenu(host: AccountView) {
        val stack = host.acctMenu()
        val target = chatTarget
        // Refresh and "back to chat" are always present. Paging back needs hasPrevPage, and the
        // teleport, ID and delete rows need a chatTarget.
        val items = buildList {
            add(MenuItem(
                label = "刷新", speakDetail = "重新读一遍聊天记录", keyHint = 'R',
                actionHandler = RefreshAction(stack, host, 0),
            ))
            if (hasPrevPage) {
                add(MenuItem(
                    label = "往前翻一页", speakDetail = "看看更早的消息", keyHint = 'P',
                    actionHandler = RefreshAction(stack, host, 1),
                ))
            }
            if (target != null) {
                add(MenuItem(
                    label = "传送", speakDetail = "去他现在待的那个房间", keyHint = 'T',
                    actionHandler = FriendActionLambda(host, target, 0),
                ))
                add(MenuItem(
                    label = "查看好友 ID", speakDetail = "报给别人的时候要一位一位念",
                    openValue = target.uid, keyHint = 'U',
                    actionHandler = FriendActionLambda(target, host, 1),
                ))
                add(MenuItem(
                    label = "删除好友",
                    speakDetail = "删掉之后就互相看不到在线状态了，双击会再问一次",
                    keyHint = 'D',
                    actionHandler = FriendActionLambda(host, target, 2),
                ))
            }
            add(MenuItem(
                label = "返回聊天", speakDetail = "关掉这一页，回到聊天记录", keyHint = 'B',
                actionHandler = SettingsAction(stack, 19),
            ))
        }
        stack.pushPopup("更多", items)
    }

    // ── 网络操作 ──

    fun isFriendReqAllowed(host: AccountView): Boolean {
        // Throttles the request sound to once per 8000 ms. A refused call does not move the
        // timestamp: after a sound at t=0, a call at 5 s is refused and a call at 9 s plays.
        val now = System.currentTimeMillis()
        // 8 秒内只提示一次
        if (now - lastFriendReqSfxAt < 8000L) return false
        lastFriendReqSfxAt = now
        host.acctSfx("friendreq")
        return true
    }

    fun notifyFriendRequests(host: AccountView, n: Int) {
        // A throttled call says nothing at all. Otherwise the count is included only when n is
        // positive.
        if (!isFriendReqAllowed(host)) return
        host.acctSay(listOf(TextPayload(
            "${if (n > 0) "有新的好友验证申请，现在一共 $n 条待处理。" else "有新的好友验证申请。"}在「好友社交」的好友申请里就能处理。"
        )), false)
    }

    /**
     * 异步读取好友列表。
     * verbose=true 时在开始加载时朗读「正在读取好友列表。」
     */
    fun loadFriends(host: AccountView, verbose: Boolean, fromEntry: Boolean) {
        // Skipped silently when there is no token or when a stop has been requested. verbose
        // controls only the spoken notice, and both flags are passed to the callback.
        if (!AppSettings.hasApiToken()) return
        if (stopRequested) return
        if (verbose) {
            host.acctSay(listOf(TextPayload("正在读取好友列表。")), true)
        }
        ApiClient.enqueue(FriendListRequest, FriendListCallback(host, fromEntry, verbose))
    }

    fun requestStop() {
        stopRequested = true
    }

    fun resetExpanded() {
        friendsExpanded = true
    }

    fun loadChatHistory(host: AccountView) {
        if (!AppSettings.hasApiToken()) return
        // The uid is captured before the request is queued and passed to the callback. The request
        // sends 0 where loadPrevChatPage sends the oldest loaded sequence.
        val uid = chatUid
        if (uid.isBlank()) return
        chatLoading = true
        ApiClient.enqueue<Any?>(ChatHistoryRequest(uid, 0), ChatCallback(uid, host, 3))
    }

    fun loadPrevChatPage(host: AccountView) {
        // Refuses while a load is running. It pages back only when the server reported an earlier
        // page and at least one message is loaded; otherwise it plays the border cue.
        if (chatLoading) {
            host.acctSfx("position")
            host.acctSpeak("还在读，稍等一下。")
            return
        }
        if (hasPrevPage && chatMessages.isNotEmpty()) {
            val uid = chatUid
            val firstSeq = chatMessages.first().sequence
            chatLoading = true
            host.acctSay(listOf(TextPayload("正在往前翻。")), true)
            ApiClient.enqueue<Any?>(ChatHistoryRequest(uid, firstSeq), ChatCallback(uid, host, 2))
            return
        }
        host.acctSfx("border")
        Haptics.playBorder()
        host.acctSpeak("到头了，没有更早的消息了。")
    }

    fun sendChatText(host: AccountView, text: String) {
        val uid = chatUid
        // A blank chatUid means the chat was closed. Text that is empty after trimming gets error
        // feedback. On a valid send, the draft is cleared before the request is queued, and the
        // callback receives the trimmed text.
        val trimmed = text.trim()
        val reply: String
        if (uid.isBlank()) {
            host.acctSfx("error")
            reply = "聊天页已经关掉了，回去重进一次。"
        } else {
            if (trimmed.isNotEmpty()) {
                draftChat = ""
                host.acctSay(listOf(TextPayload("正在发送。")), true)
                ApiClient.enqueue<Any?>(SendChatRequest(1, uid, trimmed), ChatCallback(host, trimmed, 5))
                return
            }
            host.acctSfx("empty")
            Haptics.playError()
            reply = "还没输入内容。"
        }
        host.acctSpeak(reply)
    }

    fun isPageMenu(m: MenuStackView): Boolean {
        // True when the top title matches any ChatScreen title, the current friend-detail title,
        // or the current chat title.
        val title = m.topTitle()
        return ChatScreen.entries.any { it.title == title } ||
            title == friendTitle() ||
            title == buildChatTitle()
    }

    fun isChatPage(m: MenuStackView): Boolean {
        // Requires all three: CHAT as the current page, a non-blank chatUid, and a top title equal
        // to the title rebuilt from the current chat state.
        return currentPage == ChatScreen.CHAT && chatUid.isNotBlank() && m.topTitle() == buildChatTitle()
    }

    fun isSysChatPage(m: MenuStackView): Boolean {
        // The admin chat page is recognised only by its literal title "系统消息".
        return m.isCurrentTitle("系统消息")
    }

    // ============================================================
    // 系统消息聊天（独立于用户聊天）
    // ============================================================

    fun buildSysChatItems(host: AccountView): ArrayList<MenuItem> {
        // Unlike the user chat, the loading state here shows no input placeholder row of its own,
        // and the previous-page row appears only when not in the loading-empty state. The input
        // row is appended in every case.
        val items = ArrayList<MenuItem>()

        if (sysLoading && sysMessages.isEmpty()) {
            items.add(MenuItem(
                label = "正在读取聊天记录", speakDetail = "稍等一下", openValue = "读取中", keyHint = 'X',
                actionHandler = SocialMenuAction(host, 15),
            ))
        } else {
            if (sysMessages.isEmpty()) {
                items.add(MenuItem(
                    label = "还没有消息", speakDetail = "下面就是输入框，双击打字；管理员发通知也会出现在这里", openValue = "0 条", keyHint = 'X',
                    actionHandler = SocialMenuAction(host, 16),
                ))
            } else {
                sysMessages.forEach { msg ->
                    val speak = msg.toDisplayText()
                    val keyHint = if (msg.fromSelf) 'W' else 'D'  // W=自己，D=对方
                    items.add(MenuItem(
                        label = speak,
                        speakDetail = "双击再念一遍",
                        keyHint = keyHint,
                        openValue = formatRelativeTime(msg.timestamp * 1000L),
                        buttonStyle = if (msg.fromSelf) ButtonStyle.BUBBLE_ME else ButtonStyle.BUBBLE_PEER,
                        bubbleText = msg.body,
                        actionHandler = SwitchLambda(20, host, msg),
                    ))
                }
            }

            if (sysHasPrevPage) {
                items.add(MenuItem(
                    label = "往前翻一页", speakDetail = "看看更早的消息",
                    keyHint = 'P',
                    actionHandler = SocialMenuAction(host, 17),
                ))
            }
        }

        items.add(buildSysInputItem(host))
        return items
    }

    /** 系统消息页输入项 */
    fun buildSysInputItem(host: AccountView): MenuItem {
        // The edit and send actions are separate handlers; the label shows the draft or a
        // placeholder.
        return MenuItem(
            label = if (draftText.isBlank()) "说点什么……" else draftText,
            speakDetail = "双击打字，打完点右边的发送发出去",
            buttonStyle = ButtonStyle.INPUT,
            editHandler = SocialMenuAction(host, 13),
            actionHandler = SocialMenuAction(host, 14),
        )
    }

    fun loadSysHistory(host: AccountView) {
        // Requires a token; it sets sysLoading so that an empty list shows the loading row until
        // the callback runs.
        if (!AppSettings.hasApiToken()) return
        sysLoading = true
        ApiClient.enqueue<Any?>(SysHistoryRequest(0L, 0), SysChatCallback(host, 3))
    }

    /** 收到一条系统消息：追加到列表，正在系统消息页时标记已读并刷新 */
    internal fun appendSysMessage(host: AccountView, line: SystemNotice) {
        // The new notice is appended to the end. A read request is sent and the page redrawn only
        // when the admin chat is the top page.
        sysMessages = sysMessages + line
        if (isSysChatPage(host.acctMenu())) {
            ApiClient.enqueue(SysReadRequest, SysReadCallback)
            refreshMenu(host, false)
        }
    }

    /** 管理员内信发送 */
    fun sendToAdmin(host: AccountView, text: String) {
        // Blank text is ignored without any feedback. The message is appended locally with the
        // current time in epoch seconds, matching the ×1000 used when rendering, and the menu is
        // redrawn and "发出去了" spoken before the request is even queued.
        val trimmed = text.trim()
        if (trimmed.isBlank()) return
        if (!AppSettings.hasApiToken()) {
            host.acctSfx("error"); Haptics.playError(); host.acctSpeak("发消息要用账号，先登录。"); return
        }
        host.acctSfx("enter"); Haptics.playConfirm()
        // 先把用户原文插入本地消息列表并刷新菜单，再发网络请求
        sysMessages = sysMessages + SystemNotice("l0", true, trimmed, "", System.currentTimeMillis() / 1000L)
        refreshMenu(host, false)
        host.acctSpeak("发出去了。")
        GameLog.op("站内信 | 发给管理员：${trimmed.length} 字")
        ApiClient.enqueue<Any?>(SendAdminRequest(trimmed, 14), SysChatCallback(host, 6))
    }

    fun openSystemChat(host: AccountView) {
        // When the admin chat is already showing, it only reloads and sets sysChatActive to false.
        // Otherwise it clears the admin state and marks it as loading before showPage(SYSCHAT),
        // which leaves that state alone because the screen is SYSCHAT, and then loads the history.
        if (!AppSettings.hasApiToken()) {
            host.acctSfx("error"); Haptics.playError()
            host.acctSay(listOf(TextPayload("系统消息要用账号，先登录。")), true); return
        }
        // 已在系统消息页：只重新读取
        if (currentPage == ChatScreen.SYSCHAT && host.acctMenu().isCurrentTitle("系统消息")) {
            sysChatActive = false
            loadSysHistory(host)
            return
        }
        sysMessages = emptyList(); sysHasPrevPage = false; sysLoading = true; draftText = ""
        sysChatActive = true
        host.acctSfx("enter"); Haptics.playConfirm()
        host.acctSay(listOf(TextPayload("正在读取和服务器管理员的聊天记录。")), true)
        showPage(host, ChatScreen.SYSCHAT)
        loadSysHistory(host)
    }
}
