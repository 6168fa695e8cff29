/*
 * Turns a menu or table action into one call on MainActivity, chosen by actionIndex when the
 * object is invoked with no arguments. Branches 1 and 2 return speaker flags so the callback also
 * works as a query; every other branch acts and returns Unit. Table-entry branches hide the menu
 * before showing a table, and the exit branches speak first and then post a LayoutRunnable 700 ms
 * later. Branch 18 passes a new MenuAction with index 17, the branch that reloads the voice-engine
 * page, to the voice-pack switch. Any index above 28 lands in the final branch, which restarts the
 * Jump game.
 */
package com.torrato.ddz

import android.view.View
import kotlin.jvm.internal.Lambda

/** 菜单与牌桌各项动作的回调，按 actionIndex 分派到 MainActivity */
class MenuAction(
    val actionIndex: Int,
    val activity: MainActivity
) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Each index maps to exactly one branch, and the else arm catches every index not listed. For
     * example, actionIndex 29 hides the menu and starts a new Jump battle.
     */
    override fun invoke(): Any? {
        when (actionIndex) {
            0 -> {
                // menu 是 lateinit，尚未创建时什么也不做
                val menu = try {
                    activity.menu
                } catch (e: UninitializedPropertyAccessException) {
                    null
                }
                // Redraws only while the current menu text is the room-background item, so other
                // pages are left untouched.
                if (menu != null && menu.currentText() == "房间背景") menu.invalidate()
            }
            1 -> {
                // Branches 1 and 2 return from invoke directly, so the caller gets the speaker's
                // flag instead of the Unit at the end.
                return activity.speaker.isUnavailable
            }
            2 -> {
                return activity.speaker.ready
            }
            3 -> {
                // The menu page is popped before acceptInvite runs, and branch 4 does only the
                // pop.
                activity.menu.goBack()
                activity.acceptInvite()
            }
            4 -> {
                activity.menu.goBack()
            }
            5 -> {
                // Indices 5, 6 and 7 share this same call, so any of them asks online in the same
                // way.
                activity.onlineAsk()
            }
            6 -> {
                activity.onlineAsk()
            }
            7 -> {
                activity.onlineAsk()
            }
            8 -> {
                activity.openOnlineSources()
            }
            9 -> {
                activity.closeRoomSettings()
            }
            10 -> {
                activity.menu.showPage("背景音乐", activity.bgmItems(), closeItem = true)
            }
            11 -> {
                activity.menu.visibility = View.GONE
                activity.showBjTable()
                activity.clock.reset()
                activity.speak("回到牌桌。")
            }
            12 -> {
                // The flag is flipped first, and the sound, the spoken line and the scheduling all
                // read the new value. Going from false to true plays enable_dim, announces
                // auto-play, reports status and schedules a step with 600. Going from true to
                // false schedules nothing.
                activity.bjAuto = !activity.bjAuto
                activity.speaker.playSound(if (activity.bjAuto) "enable_dim" else "disable_dim")
                activity.speak(if (activity.bjAuto) "开托管了，电脑替你打。" else "托管关了，接下来你自己来。")
                activity.bjSayStatus(true)
                if (activity.bjAuto) activity.scheduleBjStep(600)
            }
            13 -> {
                activity.menu.showOptions("超时设置", activity.timeoutItems())
            }
            14 -> {
                activity.menu.visibility = View.GONE
                activity.showBjTable()
                activity.bjNewRound()
            }
            15 -> {
                // The online flag is read before leaveBjTable, so the branch below always uses the
                // value from before the table was left.
                val online = activity.bjOnline
                activity.leaveBjTable()
                if (online) {
                    // When netOut is null, endGame is skipped and the local exit still runs.
                    activity.netOut?.let { it.endGame("") }
                    activity.speak("退出这一局，回到房间。")
                    // In an online game, layout 22 follows after 700 ms. Offline, layout 23
                    // follows after the same delay.
                    activity.handler.postDelayed(LayoutRunnable(22, activity), 700)
                } else {
                    activity.speak("退出 21 点。")
                    activity.handler.postDelayed(LayoutRunnable(23, activity), 700)
                }
            }
            16 -> {
                activity.menu.pushTextPage(
                    "21 点怎么玩", listOf(
                        "【21 点怎么玩】",
                        "一桌最多六个位子，大家各打各的，共同面对同一个庄家。你只需要超过庄家、并且不超过 21 点，就赢一分。",
                        "点数这样算：3 到 10 按牌面算，勾、圈、凯都算 10 点，尖既可以算 11 点也可以算 1 点，软件会自动挑对你最有利的那一种。手上还有尖在当 11 点时，会念成「软牌」。",
                        "开局每人两张牌，庄家两张但只亮一张，另一张扣着。轮到你的时候有两个选择：要牌，再拿一张；停牌，就到这儿，让庄家去补。",
                        "超过 21 点就爆了，这一局直接输。恰好 21 点会自动停手。两张牌就凑成 21 点叫黑杰克，赢两分。",
                        "所有人都停牌或爆牌之后，庄家翻牌，17 点以下必须要牌，17 点及以上必须停牌。庄家爆了，剩下没爆的人全赢。",
                        "【手势】",
                        "左右滑：在「庄家、每个位子、要牌、停牌」这条链上一格一格走，到边就停。",
                        "双击：焦点在牌上只念这一手，不改变任何东西；焦点在要牌或者停牌上才会真的动手。",
                        "上滑：把整个台面念一遍。下滑：念一遍你自己的牌和现在多少点。",
                        "按住不动是摸到哪念哪；轻点只念不动；长按把当前这一格完整念一遍。",
                        "牌桌上没有呼出菜单的手势：三指双击、两根手指点三下、双指长按，都不弹菜单。牌局菜单这样进：按两下返回键，弹出来的窗口里有「游戏设置」和「结束这一局」。",
                        "在房间里打牌的时候，双指长按屏幕往上滑就是开麦克风，再滑一次关麦克风。全屏任何位置都行，松手才生效，开和关都会念一句。",
                        "【超时】",
                        "轮到你的时候开始倒计时，默认 30 秒，可以在菜单的「超时设置」里改成 10 到 120 秒。时间到了会按最省事的规矩替你走：17 点以下要牌，17 点以上停牌。",
                        "【不玩筹码】",
                        "这里只记输赢，没有筹码和充值：赢一分，黑杰克两分，平局零分，输一分。每一局结束会念出这一局的变化和累计分数。"
                    )
                )
            }
            17 -> {
                // Branches 17 and 19 make the same call and reload the voice-engine page with the
                // current engine items.
                activity.menu.updatePage("语音引擎", activity.engineSwitchItems(), false)
            }
            18 -> {
                // The MenuAction passed in carries index 17, whose branch above reloads the engine
                // page.
                FilePickerController.switchVoicePack("", MenuAction(17, activity))
            }
            19 -> {
                activity.menu.updatePage("语音引擎", activity.engineSwitchItems(), false)
            }
            20 -> {
                // The error sound plays before the spoken hint that no speech engine was found.
                Feedback.playError()
                activity.speak("手机里没查到语音引擎。可以先到设置里的语音库页面装一个。")
            }
            21 -> {
                // The confirm sound plays first, then the menu's selection handler runs with
                // false.
                Feedback.playConfirm()
                activity.menu.onSelected(false)
            }
            22 -> {
                activity.reallyExit()
            }
            23 -> {
                activity.menu.goBack()
            }
            24 -> {
                activity.menu.pushTextPage(
                    "跳一跳怎么玩", listOf(
                        "【跳一跳怎么玩】",
                        "这是一个人在房间里玩的小游戏，不用等人、不用发牌。",
                        "玩法只有一件事：按住屏幕不放，小人就开始蓄力；松手，他就跳到前方的方块上。",
                        "★ 按住的时间和跳的距离是一一对应的：每按住 0.2 秒就是一米，每跨过一米会「嗒」一声、同时手机轻轻震一下 —— 所以响几声就是几米。响 3 声就跳 3 米；按了 0.22 秒就是 1.1 米。方块之间的距离也是整米数，所以「前方 8 米」= 数到第 8 声松手 = 正好落在方块上。而且越往后「嗒」的音越高、震得越重，所以就算数丢了一声，听声音、摸手感也能知道大概多远了。蓄满要按住两秒（一共十声嗒），嫌吵的话菜单里能把震动关掉，嗒声和语音一点不受影响。",
                        "所以要跳远一点就多按一会儿，听到够了再松手。",
                        "每次按住之后，软件会先告诉你「前方多少米」。比如听到「前方 8 米」，那就按下去、数到第 8 声「嗒」再松手，基本上就能跳到方块中间。",
                        "跳到哪里，分就怎么算：落在正中间最高，满分；越往边上越低；落在方块以外就掉下去，这一局结束。",
                        "连着几次都落在正中间，还有连击加分，连得越多加得越多。",
                        "偶尔会碰到一个金色的方块，那是音乐盒：落在上面站着别动，两秒白拿三十分。",
                        "落点念得很短：落在正中间就说「正中！加 5 分，12 分。」；没中的会说方向 ——「有点近」是没跳到，「有点远」是冲过头了，照着这个调下一次松手的时机。紧接着念「前方多少米」—— 那才是下一个目标，所以每次都会念。",
                        "【跳一跳跟着软件的读屏设置走】",
                        "跳一跳里念的每一句话，用的就是软件那一套读屏：语音设置里的语音库、音色、语速、音高、音量，改哪儿这儿都跟着变，跳一跳没有自己单独的一份。",
                        "朗读与读屏里的开关也一样管用：播报详略选「简洁」就只说最要紧的，选「详细」会连偏了多少米、跳过几个、现在第几名一起报出来；勾上「等待播报结束」，跳一跳的话也排队念、不会打断上一句；关掉「焦点移动音效」，轻点的时候就只剩下震动。",
                        "【手势】",
                        "轻点一下：只听当前情况，不动任何东西。",
                        "双击：跳到一半会再念一次当前情况；这一局结束之后，双击就是再来一局。",
                        "按住不放：蓄力，这是唯一真正在玩的手势。",
                        "按住之后往下一滑：取消这次蓄力，重新来。",
                        "双指长按上滑：开麦克风，再滑一次关麦克风，和斗地主牌桌上一模一样。注意它只认「双指」：一根手指按住是蓄力，两根手指按住了往上滑才切麦克风。在跳一跳里，双指长按不会开菜单 —— 它只管麦克风这一件事。",
                        "跳一跳里没有呼菜单的手势：两根手指点三下、三指双击、双指长按，都不会弹出菜单。想开设置（慢速蓄力、关掉震动、看积分、退出跳一跳）：连按两次返回键，会弹出一个窗口，「结束这一局」下面那一项就是「游戏设置」。这样定是为了不和说话的手势撞车，你记这一条就够了。",
                        "【房间里别人说话你能听见吗】",
                        "能。打牌、跳一跳的时候，房间里别人发的消息都会自动出声：文字消息念给你听，语音消息直接放出来，顺序排在你当前正在听的那句话后面，不会把牌桌上的出牌提示打断。",
                        "这些消息不在游戏画面上显示，你只管听；想回头看文字，退回房间面板，最下面那一栏就是公屏。",
                        "【分数记到哪儿】",
                        "每一局结束的分都会加进你的账户积分，和斗地主、21 点用的是同一个积分池，换台手机登录看到的还是同一个数。",
                        "想看一笔一笔的账：首页「积分与战绩」里的「积分明细」，一局一条，念的是「什么游戏，加了多少分」或者「什么游戏，减了多少分」。",
                        "在那一条上双击，就能听那一笔的详细数据：具体时间、这一笔之后一共多少分、这一笔是怎么来的，还有它有没有存到云服务器上。",
                        "【房间里和好友一起对战】",
                        "房间里坐着两个以上真人时，房主一按开始，大家就一起进对战。一开始会倒数三秒，所有人都等这同一个三秒，谁也不抢跑。",
                        "跳到一半，如果别人超过了你，会念「某某超过你了，你要加油哟」；你超过了别人，也会立刻告诉你超过了谁。",
                        "你掉下去之后不用退出去，画面会停在那里告诉你「还有几个人在玩、你现在第几名」，等房间里所有人都打完了，才会一起弹出一张总榜单。",
                        "总榜单是一张排行榜：名次用金、银、铜三种颜色标出来，分数用长条比长短，你自己那一行会整行高亮，一眼能看出排在第几。",
                        "在排行榜上轻点一下，会把整张榜从头念一遍；摸到哪一行就念哪一行，比如摸到第三行，听到的就是「第 3 名，某某，多少分」。这和软件里别处一样，跟着「朗读与读屏」里的「触摸浏览」走 ——关掉它，摸榜就不再出声（屏幕上的名次颜色和长条照旧）。",
                        "排行榜上双击就回房间。",
                        "排行里同分的人按座位号排，所以不会出现两个人都听到「我第一」。",
                        "对战中想走随时可以走：菜单里选「退出跳一跳，回房间」，别人就不用再等你了。",
                        "只有房主能在总榜单出来之后选「再来一局」，客人的菜单里没有这一项。"
                    )
                )
            }
            25 -> {
                // Both Jump exits call leaveJumpTable before speaking. Returning to the room posts
                // layout 24, while quitting Jump posts layout 25, each after 700 ms.
                activity.leaveJumpTable()
                activity.speak("退出跳一跳，回到房间。")
                activity.handler.postDelayed(LayoutRunnable(24, activity), 700)
            }
            26 -> {
                activity.leaveJumpTable()
                activity.speak("退出跳一跳。")
                activity.handler.postDelayed(LayoutRunnable(25, activity), 700)
            }
            27 -> {
                // Returns to the Jump table without restarting it, unlike the final branch.
                activity.menu.visibility = View.GONE
                activity.showJumpTable()
                activity.speak("回到跳一跳。")
            }
            28 -> {
                // The broadcast holds two messages. The first is jumpView's head text, or the
                // status line when jumpView is null, so in that case the status line is queued
                // twice.
                activity.speaker.enqueueBroadcast(
                    listOf(
                        TextMessage(activity.jumpView?.a11yHead() ?: activity.jumpStatusLine()),
                        TextMessage(activity.jumpStatusLine())
                    ), true
                )
            }
            else -> {
                // The menu is hidden, the table is shown and the game is restarted before the
                // battle begins, so the battle starts on a fresh Jump state.
                activity.menu.visibility = View.GONE
                activity.showJumpTable()
                activity.jumpRestart()
                val room = activity.srvRoom
                // With no server room, or when jumpRosterOf returns an empty list, humans is empty
                // and the fallback row below is used.
                val humans = room?.let { activity.jumpRosterOf(it) } ?: emptyList()
                // 房间里没有其他真人时，只用自己一个座位开局
                activity.startJumpBattle(
                    humans.ifEmpty { listOf(JBRow(AppSettings.getOrCreatePlayerId(), 0, AppSettings.getNickname())) }
                )
            }
        }
        // Every branch that does not return early ends here, so invoke returns Unit for all
        // action-only indices.
        return Unit
    }
}
