package com.torrato.ddz

// The social and account module under the other names its callers use, and the small types of
// that module that have no class of their own in the tree.

/** The social pages (friends, DMs, system chat) live in DebugPages. */
typealias FriendsPage = DebugPages

/** The login / account flow state. */
typealias AccountState = AuthFlow

/** The host screen of the account and social pages (MainActivity). */
typealias AccountScreen = AccountView

/** The host of the keypad and the keyboard overlay (padSay / padSfx). */
typealias ActivityListenerD = MenuListener

/** Row actions of the account and social pages, dispatched by index. */
typealias ClickHandler2 = HeadIcon

/** Text / digit entry results and talk gestures of the account and social pages, by index. */
typealias InputCallback = AccountActionLambda
typealias VoiceInputAction = AccountActionLambda

/** Results of the chat and system-chat requests, by branch. */
internal typealias ChatInputCallback = ChatCallback2
internal typealias SysChatCallback = ChatCallback2

/** The (host, text, kind) row actions: link status, copy my id, the empty-chat row. */
typealias FirstChatAction = AccountActionLambda2

/** One DM thread of the /api/dm overview: peer uid, nick, online, unread count, last message. */
typealias DmThread = ChatMessage

/** The social badge counts of /api/social. */
class SocialState(val friends: Int, val online: Int, val requests: Int, val sys: Int, val dm: Int)

/** The account stages (as the home menu's handler names them). */
typealias ActivityRouterState3 = ActivityRouterState

/** The social pages. */
typealias FriendState = ChatScreen

/** The account stages (app side; not the HTTP-method enum in uniffi's coroutines package). */
typealias AccountFields = ActivityRouterState

/** A user as the server describes one (friend, search hit, requester). */
typealias UserProfile2 = AdminHit
typealias UserSummary = AdminHit

/** One system-chat line (admin inbox / notice). */
internal typealias SystemNotice = ChatPayload

/** A page of system chat and whether older lines remain. */
internal typealias SysChatBatch = MessageBatch

/** The social request objects, as DebugPages names them. */
typealias FriendListCallback = FriendListResultHandler
typealias ChatHistoryRequest = ChatRoomApiCall
typealias SendChatRequest = ApiCall
typealias SysHistoryRequest = SysChatLoader
typealias SendAdminRequest = ApiCallLambda

/** GET /api/friends: the friend list. */
val FriendListRequest: () -> Any? get() = ServerCallLambda.friendList

/** POST /api/syschat/read: marks the system chat read; gives the server's unread count. */
val SysReadRequest: () -> Any? = { ApiClient.syschatMarkRead() }

/** What is left unread after marking the system chat read; a failure keeps the old badge. */
object SysReadCallback : (Result<Any?>) -> Unit {
    override fun invoke(r: Result<Any?>) {
        val n = r.getOrNull() as? Int ?: return
        if (n >= 0) DebugPages.unreadSysCount = n
    }
}

val AdminHit.isOnline: Boolean get() = online
val AdminHit.lastSeenMs: Long get() = lastSeen

/** The account pages, each with the title its page shows. */
enum class ActivityRouterState(val title: String) {
    LOGIN("登录"),
    SIGNIN("登录账号"),
    REGISTER("注册"),
    ME("我的账号"),
    PASSWORD("修改密码"),
    RESET("找回密码"),
    EMAIL("更换邮箱"),
    VOICE("试听语音"),
}

/** The social pages, each with its page title (chat and friend detail build theirs from a name). */
enum class ChatScreen(val title: String) {
    MAIN("社交"),
    INPUT("添加好友"),
    RESULT("搜索结果"),
    FRIENDS("找到的人"),
    FRIEND("好友"),
    CHAT("聊天"),
    SYSCHAT("系统消息"),
    FRIEND_REQUESTS("好友申请");

    companion object {
        /** The other names callers use for the same pages. */
        @JvmField val ADD = INPUT
        @JvmField val REQS = FRIEND_REQUESTS
        @JvmField val PEOPLE = FRIENDS
    }
}

/** The change-password form: the old password, the new one, and the new one again. */
class EditDraft(var delegate: String, var source: String, var state: String)

/** One key of the number keypad: what it types, what is read, and its kind. */
class SettingItem(val key: String, val label: String, val type: KeyType)

/** The account input checks (spellOut, validateEmail, normalizePhone ...) under their callers' names. */
internal typealias InputValidator = AccountFormatter
internal typealias Validation = AccountFormatter

/** The result callbacks of the friend actions (delete, accept, reject, teleport), by kind. */
internal typealias FriendActionCallback = FriendCallback

/** The account requests under the names AuthFlow uses: register (6 fields), send an email code (ApiCall 7). */
typealias RegisterCall = AccountFlowLambda
typealias EmailCodeCall = ApiCall

/** The password reset request (EmoteAction kind 1) and its result (DispatchLambda2 case 1). */
typealias EmailAction = EmoteAction
typealias RequestCallback = DispatchLambda2

/** The register result after the mail status check (DispatchLambda2 case 0), and that check (ServerCallLambda 16). */
typealias AccountCallback = DispatchLambda2
object ApiRequests {
    val MAIL_STATUS: () -> Any? get() = ServerCallLambda.mailStatus
}

/**
 * Adapts a result before it reaches [cb]. Kind 1: the mail settings of /api/mail/status are kept
 * as ApiClient.cachedSettings, and [cb] learns whether mail can be sent at all.
 */
class CallbackAdapter(private val kind: Int, private val cb: (Result<Boolean>) -> Any?) : (Result<Any?>) -> Unit {
    override fun invoke(r: Result<Any?>) {
        val v = r.getOrNull()
        if (v is VerifyConfig) ApiClient.cachedSettings = v
        cb(r.map { (it as? VerifyConfig)?.enabled ?: false })
    }
}

/**
 * The reply to an email code request (POST /api/email/send_code) for [usage] to [email]. On
 * success the address is remembered as AuthFlow.sentEmail, which the register check compares
 * against, and the page is redrawn.
 */
class ResultHandler(
    private val host: AccountView,
    private val usage: String,
    private val email: String,
    private val kind: Int,
) : (Result<Any?>) -> Unit {
    override fun invoke(r: Result<Any?>) {
        val err = r.exceptionOrNull()
        if (err == null) {
            AuthFlow.sentEmail = email
            GameLog.flow("账号 | 验证码已发（$usage）")
            host.acctSfx("enter")
            Haptics.playConfirm()
            AuthFlow.refreshMenu(host, false)
            host.acctSay(listOf(TextPayload(r.getOrNull() as? String ?: "验证码已经发出去了"),
                TextPayload("收到邮件后，把那 ${ApiClient.getSettings().codeLength} 位数字填进「验证码」。")), true)
        } else {
            host.acctSfx("GiveError")
            Haptics.playError()
            android.gov.nist.core.mu3bd_2.speakWithPrefix(host, "验证码没发出去：", AccessibilityHelper.describe(err))
        }
    }
}

/** The voice emotes (key, text) and their recorded clips. */
typealias EmoteVoice = PlayerList

/** A friend of the friend list (GET /api/friends). */
typealias Friend = UserProfile2

/**
 * The friend requests (GET /api/friends/requests), read right after the friend list [friendList]:
 * both land in DebugPages and the social page on screen is redrawn. [fromEntry]: the load came
 * from opening the social page; [verbose]: it was asked for aloud, so the outcome is spoken.
 */
class FriendRequestHandler(
    private val friendList: List<*>,
    private val host: AccountView,
    private val fromEntry: Boolean,
    private val verbose: Boolean,
) : (Result<Any?>) -> Unit {
    override fun invoke(r: Result<Any?>) {
        val friends = friendList.filterIsInstance<UserProfile2>()
        DebugPages.friends = friends
        DebugPages.friendsLoaded = true
        val err = r.exceptionOrNull()
        val before = DebugPages.friendRequests.count { it.isIncoming }
        if (err == null) {
            DebugPages.friendRequests = (r.getOrNull() as? List<*>)?.filterIsInstance<UserNote>() ?: emptyList()
        } else {
            GameLog.flow("好友 | 好友申请没读到：" + AccessibilityHelper.describe(err))
        }
        val incoming = DebugPages.friendRequests.count { it.isIncoming }
        GameLog.flow("好友 | 好友 ${friends.size} 人，待处理申请 $incoming 条" + if (fromEntry) "（进社交页）" else "")
        val page = DebugPages.currentPage
        if (page == ChatScreen.MAIN || page == ChatScreen.FRIEND_REQUESTS) DebugPages.refreshMenu(host, false)
        if (verbose) {
            host.acctSay(listOf(TextPayload("好友列表读好了，共 ${friends.size} 人，在线 ${friends.count { it.online }} 人。")), false)
        } else if (incoming > before) {
            DebugPages.notifyFriendRequests(host, incoming)
        }
    }
}
