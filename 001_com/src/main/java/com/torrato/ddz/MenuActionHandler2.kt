/*
 * Turns a numeric menu action code into one operation on a MainActivity, run when the object is
 * invoked as a zero-argument function. Each instance holds one code and its activity. Invoke
 * routes that code through a single when block to activity methods or to helpers such as
 * FriendsPage, AuthFlow and HelpMenu. Only code 9 returns a real value; unmatched codes open a
 * general help text page.
 */
package com.torrato.ddz

import android.view.View

/**
 * 菜单动作处理器：按 actionId 分发到 MainActivity 上对应的操作
 */
class MenuActionHandler2(val actionId: Int, val activity: MainActivity) : () -> Any? {
    /**
     * The result is Unit for every code except 9, so a caller that reads the return value only
     * gets a meaningful one when actionId is 9.
     */
    override fun invoke(): Any? {
        when (actionId) {
            20 -> activity.createRoom()
            12 -> FriendsPage.openSocialPage(activity)
            13 -> activity.openSettingsPage()
            25 -> activity.openPersonalization()
            23 -> activity.openStatsPage()
            21 -> activity.openLobbyPage()
            // Only this branch returns early with a value. For example, actionId 9 yields whatever
            // rankEntryLabel produces, which suits callers that build a label from this handler.
            9 -> return activity.rankEntryLabel()
            10 -> activity.openRankPage()
            11 -> activity.openScorePage()
            3 -> activity.closeGamePicker()
            2 -> {
                // The menu view is hidden first, then beginTaoyuan is started with argument 0.
                activity.menu.visibility = View.GONE
                activity.beginTaoyuan(0)
            }
            1 -> {
                // lastToneDevice is reset to 0 before the spoken notice, so the confirmation is
                // heard after the setting has already changed.
                activity.lastToneDevice = 0
                activity.speak("测试音改用系统默认设备。")
            }
            14 -> {
                activity.syncAvatar(true)
                val acctMenu = activity.acctMenu()
                // The stage must be ME before ensureServerConnected and buildItems run, and both
                // receive the activity. baseDepth is read from acctMenu.depth only after show, so
                // it records the depth including the account page just opened.
                AuthFlow.stage = ActivityRouterState3.ME
                AuthFlow.ensureServerConnected(activity)
                acctMenu.show("我的账号",
                    AuthFlow.buildItems(activity, ActivityRouterState3.ME), true)
                AuthFlow.baseDepth = acctMenu.depth
            }
            16 -> {
                activity.openUnreadDm()
            }
            17 -> {
                // Without an API token, this plays the error sound, speaks a login prompt and
                // returns Unit early. It skips the social menu, the feedback and the friend
                // loading below.
                if (!AppSettings.hasApiToken()) {
                    activity.acctSfx("error")
                    activity.acctSay(listOf(TextPayload("好友申请要用账号，先登录。")), true)
                    return Unit
                }
                // The social menu is opened and the entry feedback is given before the REQS page
                // is shown. The friend list is then loaded with the flags false and true.
                FriendsPage.openSocialMenu(activity)
                activity.acctSfx("enter")
                Haptics.playConfirm()
                activity.acctSay(listOf(TextPayload("正在读取好友申请。")), true)
                FriendsPage.showPage(activity, ChatScreen.REQS)
                FriendsPage.loadFriends(activity, false, true)
            }
            15 -> FriendsPage.openSocialPage(activity)
            22 -> FriendsPage.openSystemChat(activity)
            24 -> HelpMenu.open(activity.menu)
            4 -> activity.addSeatFriend()
            5 -> {
                // If the seat guest is not yet a friend, this gives error feedback and speaks a
                // message that includes seatGuestName instead of opening a chat. Otherwise it goes
                // straight to chatWithSeat.
                if (!activity.seatGuestFriend) {
                    activity.menuSfx("empty")
                    Haptics.playError()
                    activity.speak(
                        "你和 " + activity.seatGuestName + " 现在还不是好友。点上面的加好友，对方同意之后就能聊了。")
                } else {
                    activity.chatWithSeat()
                }
            }
            6 -> {
                // Codes 6 and 7 differ only in the third argument passed to seatOther, -1 here and
                // -2 below. Both then close the popup for seatGuestSeat.
                activity.seatOther(activity.seatGuestUid, activity.seatGuestName, -1)
                activity.closeSeatPopup(activity.seatGuestSeat)
            }
            7 -> {
                activity.seatOther(activity.seatGuestUid, activity.seatGuestName, -2)
                activity.closeSeatPopup(activity.seatGuestSeat)
            }
            // Codes 5 to 8 all read the seatGuest fields, so those fields must describe the guest
            // whose seat popup is open when this handler runs.
            8 -> activity.kickWho(activity.seatGuestSeat, activity.seatGuestUid)
            0 -> activity.closeRoomByBoss()
            19 -> activity.resumeRoomFromHome()
            18 -> activity.unfoldRoomFromHome()
            // Codes 26 to 28 push static text pages onto the menu. Code 26 takes its lines from
            // AccessibilityHelper.gestureHelp instead of an inline list.
            26 -> activity.menu.pushTextPage(
                "牌桌手势", com.torrato.ddz.AccessibilityHelper.gestureHelp())
            27 -> activity.menu.pushTextPage("报牌与音效", listOf(
                "【报牌与音效说明】",
                "报牌一律“先说数量，再说点数”：一个3、一对2、一对尖、三个勾、三个圈。",
                "点数用口语念法：尖就是 A，勾就是 J，圈就是 Q，凯就是 K，2 还是念 2，另外两张念小王、大王。",
                "别人出牌时会完整告诉你“谁出的、出的什么”。简单牌型说数量和点数；顺子、连对、飞机这种会说清楚从几到几、一共几张、带的是什么。",
                "你自己出的牌同样会念一遍，并且写在你手牌上方那一行“我出：”后面，随时可以摸到或点到重听。",
                "每一次出牌都会先响一声出牌音，再念牌。炸弹额外有一声低频冲击。飞机和炸弹另外会垫一段背景音，和报牌同时响，不抢话。",
                "拿牌和放牌分别有各自的声音：拿起是往上挑的一声，放下是往下落的一声，手里还有好几组牌时，滑到第一组或最后一组响边界音（只剩一组时除外 —— 那时候往哪边滑都直接把这组牌念给你听）。",
                "轮到你出牌会响一声提示音，这一声就是“该你了”。上家出的什么，上一步的出牌播报已经念过；想复查就轻点屏幕正中间那一块。",
                "叫分轮到你也会响一声提示音。出牌不合法、过牌不合法各有不同的错误提示音。",
                "叫分没轮到你的时候，滑动只会告诉你“现在轮到谁叫分，先等一下”，不会改动选项 —— 免得你以为自己在叫分、双击却没反应。",
                "一局结束会先响一段结算音乐，随后才念地主赢还是农民赢、底分倍数和你的输赢分。",
                "整套界面提示音大多是为本软件重新做的：频点、长短、余音都调过，彼此能分清，音量也统一；出牌不合法、过牌不合法这几声仍沿用参考软件原来的。想一条条听下来，去“个性化设置”的“牌局播报”，选“试听全部提示音”。",
                "软件里的提示音可以分五类单独开关：按键音、导航音、操作提示音、进出房间、消息提醒。在“软件设置”里找“音效控制”，滑到哪一类双击就是开关，打开时当场响一声给你听。游戏里的音效不在这里管，关掉也不会影响打牌。",
                "如果更习惯参考软件原来的声音，把“提示音风格”改成“参考软件原声”就整套换回去。",
                "震动反馈默认关着：打开之后滑一下轻轻一颤，到头了连震两下。轮到你、别人要跑、超时替你操作这三种提醒的震动关不掉。",
                "以上这些声音都可以在“个性化设置”的“牌局播报”里分别开关，音量在“语音设置”的“真人录音”里调。"
            ))
            // Any code with no branch, such as a negative value or one above 28, falls to the else
            // branch below. That branch pushes the general menu usage page instead of doing
            // nothing.
            28 -> activity.menu.pushTextPage("选择与确认", listOf(
                "【选择与确认】",
                "本软件所有界面都用同一套规则，记住这三条就够了。",
                "第一条，听：按住屏幕不动，摸到哪就念哪。这时“当前项”会跟着移到你摸的地方，所以耳朵听到的那一项，就是待会儿会选中的那一项。",
                "第二条，选：滑一下，当前项只走一格；滑到哪念到哪，到边就停。牌桌上往上滑是拿起牌，拿起之后光标自己往前走一张，想拿几张就连着划几下。",
                "第三条，定：双击确认。双击只管当前项，跟你手指落在屏幕的哪个位置无关，因此不会出现“手指碰歪了就选到别的项”这种事。",
                "轻点一下不会选任何东西，只是把当前项再念一遍，可以放心地碰。",
                "牌桌上同理：出的是你已经拿起的牌，跟手指按在哪里无关；轻点一张牌只是念给你听，不会拿起来。",
                "房间里那份菜单去哪了：并进了最上面第一格「房间设置」，双击就进去。以前「在房间里用两根手指点三下呼房间菜单」这个手势，已经去掉了。",
                "牌桌上没有这种手势了 —— 牌局菜单和设置都在「按两下返回键」弹出来的那个窗口里。",
                "如果你更习惯“点哪就跳哪”的老手感，可以在个性化设置的“操作手感”里打开“轻点跳到点到的位置”。"
            ))
            else -> activity.menu.pushTextPage("菜单用法", listOf(
                "【菜单怎么用】",
                "进入任一页面时，会先念出标题、一共多少项、这是第几页，然后念出当前这一项。",
                "菜单里始终只有一个“当前项”，屏幕上会用蓝色高亮标出来。",
                "单指左右滑动或往下滑：在条目之间移动，一次滑动只走一项，移到哪念到哪。滑到头就停，不会绕回去。",
                "单指从下往上滑：返回上一层。最外层的大厅上按一下就直接退出、回到手机桌面，不会再问你。",
                "单指双击：确认、进入、开关切换。双击确认的永远是当前项，跟你手指按在屏幕哪个位置没有关系，所以不会点错。",
                "手指按住屏幕上的某一项不动：直接跳过去并朗读，这就是“触摸浏览”，摸到哪念到哪。它会把当前项一起移过去 —— 也就是说，你听到的是哪一项，双击确认的就是哪一项。",
                "轻点一下（很快地碰一下）：只是把当前项再念一遍，不会改变选择，也不会执行任何东西。怕误触的时候可以随便碰，不会出事。",
                "长按：重新朗读当前这一项；如果这一项带“更多”，长按会打开它的更多操作。",
                "双指上滑：直接跳到第一项。双指下滑：直接跳到最后一项。",
                "双指左滑：返回上一层，等同取消。双指右滑：翻到下一页。",
                "双指双击，或者三指双击：返回上一层；在最外层则退回主菜单。",
                "三指上下滑：把当前这一页从头到尾念一遍，不想一项项翻的时候用。",
                "两根手指连着点三下：呼出「更多选项」。在房间里这一下「不做事了」 —— 房间设置就在最上面第一格（写着房间名），双击就进去；在别的页面它给你重念本页、跳到第一项、跳到最后一项这几条。牌桌上没有这一条：那里的菜单要靠返回键弹出来的窗口进，见「牌桌手势」那一页。",
                "点三下的好处是不用瞄准：手指点在哪儿、屏幕多大、两根手指是并拢还是分开，都行。注意每一下都要快，按下就抬；按住了不动会变成触摸浏览，那个是不算的。",
                "顶部标题条、底部提示条也都能摸：按住标题会念标题和页码，按住底部会念这一页的操作方法。",
                "聊天页顶上那一行也照这套用法：按住左上角念「返回」、按住右上角念「更多」，双击就按下它；按住中间念的是你在跟谁聊。输入框钉在屏幕最下面，不跟着聊天记录翻走。",
                "软件里所有能打字的地方，都是「先打字、再点发送」两步：打完以后点输入框右边的发送按钮才发出去，免得打错字手一滑就发出去了。",
                "说明文本页：滑动翻页，按住某一行会从那一行开始念；翻到最后一页再往后就是退出这一页。",
                "外接键盘：方向键移动，回车确认，ESC 或退格返回，Tab 重读当前项，",
                "Ctrl 立刻停止朗读，Home 和 End 跳到第一项和最后一项，PageUp 和 PageDown 翻页，",
                "数字键直接跳到本页第几项，字母键按名称首字定位。"
            ))
        }
        // Reached by every branch except code 9 and the early return in code 17, both of which
        // leave the method before this line.
        return Unit
    }
}
