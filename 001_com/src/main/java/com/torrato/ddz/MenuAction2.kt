package com.torrato.ddz

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/** Menu and game actions, selected by [actionIndex]. */
internal class MenuAction2(val actionIndex: Int, val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        when (actionIndex) {
            0 -> activity.menu.pushTextPage("语音房间", listOf(
                "【房间里怎么说话】",
                "房间里有两个办法说话：打一行字，或者打开麦克风直接说。",
                "打字的办法：滑到最下面的输入框，双击，弹出键盘，打完点确定。焦点会自己跳到右边的发送按钮，再双击一下就发出去了。房间里所有人都能听到这一句，公屏上也会留下字。",
                "说话的办法：两根手指按住屏幕，往上一滑，再松手。听到「麦克风开」就可以说话了，屋里人都能听见。再滑一次就关掉，听到「麦克风关」，那时候还能听见别人说话，只是自己不出声。",
                "这个手势是全局的：不管在哪一页 —— 房间面板、牌桌、设置页 —— 屏幕任何地方按下去都算，不用瞄准中间那一块。",
                "关掉读屏的时候这两句照样会念：开麦、关麦是操作回执，不是读屏内容，视力正常的人也需要知道这一下到底开上了没有。",
                "别人发来的语音会自动播出来，你不必去点什么。刚才没听清也不要紧：公屏上那一条还在，滑到它双击就能再听一遍。",
                "【房间长什么样】",
                "整页从上到下就一条线：最上面一排五个按钮（返回、房间设置、设置超时、选择游戏、开始游戏），往下是九个座位，再往下是公屏，最底下是输入框、中间的实时语音和右边的发送按钮。",
                "滑一下走一项，一路滑下去就是「按钮 → 座位 → 公屏 → 输入框 → 实时语音 → 发送按钮」，到最下面就停在发送按钮上，再滑会告诉你「已经是最后一项了」。右滑、下滑是下一项，左滑是上一项，不必记「这个页面该用哪个方向」。到顶、到底都不绕回去。单指从下往上滑是返回（等于按最左边那个返回按钮）。",
                "摸到哪念哪：手指按住屏幕，碰到哪一项就念哪一项，焦点跟着手指走。手指在屏幕上慢慢走、到处摸都行，焦点一路跟着，不会翻页。想换一项就抬手快划一下 —— 只要这一下够快、走得直，十来个像素也认。",
                "返回就是退出房间，所以会再问一遍再退，问的时候直接把结果念给你听。你是房主的话，房主会交给座位上坐着的第一个人；座位上一个人都没有，房间才会解散。",
                "房间设置里能改游戏超时（轮到你出牌多久没动就替你过牌）、允不允许发语音、房间名、房间密码，还有一个背景音乐。房间密码是四位数字，设了之后进这间房要先输它。背景音乐点进去最上面是播放方式，往下是上一首、播放暂停、下一首、音量、添加本地音乐和歌单；谁都能换歌、调音量，房间里所有人一起听。",
                "选择游戏里列出软件里做好的几个玩法：三人斗地主、四人斗地主、21 点、跳一跳、聊天模式。聊天模式不玩牌：九个位子全开，谁都能坐、坐下就能说话。",
                "最右边是开始游戏。人够了它才能按；人不够的时候双击它，会直接告诉你还差几个人。",
                "上半屏是座位：三行三列，一共九个位子。有人没人都摆在那儿，谁都能上座。",
                "位子永远是九个，跟玩什么游戏无关。三人斗地主只用其中三个，多出来的人是观战：坐着、能聊天，这一局不参与，换个够人玩的游戏就能立刻回来。",
                "下半屏是公屏，最早的在上面、最新的在最下面。最新那一条紧贴着输入框 —— 你往下滑到底，就是最新的消息，再往下就进了输入框。",
                "房间最多同时进二十个人，坐满了别人就进不来了，公屏上会说明。",
                "【注意】",
                "公屏和语音只在房间里才有。回到主菜单就收不到了 ——这是故意的：在主菜单里突然冒出一句别人的声音，反而会把人吓一跳。"
            ))
            1 -> activity.menu.pushTextPage("开麦、关麦", listOf(
                "【开麦、关麦：两根手指往上滑】",
                "第一步，两根手指按在屏幕上。哪个位置都行 —— 这个手势全屏都能用。",
                "第二步，往上滑一段。软件会念「麦克风开」，这时候你说话屋里人都能听见。",
                "再滑一次就关掉，软件念「麦克风关」。关掉之后还能听见别人说话，只是自己不出声了。",
                "【牌桌上要按住再滑】",
                "房间里是直接上滑，不用等。牌桌、21 点、跳一跳这几页不一样：那几页的双指上滑本来就是玩法（牌桌上是听下一个对手、跳一跳里是别的），所以切麦克风要「双指按住一会儿，再往上滑」，松手才生效。",
                "【几条要记住的】",
                "房间里滑过一小段就生效，不用松手；牌桌上要松手才生效。",
                "只按住、不往上滑，然后松手，这个手势什么都不做。那时候各页面照旧是老动作：房间里呼出菜单，菜单里念当前这一项。",
                "关掉读屏（软件设置里的「关闭读屏」）之后，这两句照样会念 ——它是操作回执，不是读屏内容，视力正常的人也需要知道这一下到底开上了没有。",
                "还没进房间的时候做这个手势，软件会说「还没进房间」。麦克风只在房间里有意义。",
                "这里不再发语音留言了：以前那种「按住录一段、松手发到公屏」的做法已经取消。要说话，就开麦说。",
                "别人以前发来的语音条照样能听：滑到公屏上那一条双击就重听。"
            ))
            2 -> activity.menu.pushTextPage("三条音量", listOf(
                "【四路音量】",
                "软件里有四路声音，各自有一个音量，互不影响。",
                "第一路，读屏音量：软件对你说话的声音，包括念牌、念菜单、念公屏文字。这一路最关键，调小了就等于听不见。",
                "第二路，游戏音效音量：拿起牌、放下牌、轮到你出牌、操作不对这些提示音，还有牌桌上「叫分、牌型、炸弹」那些录音报牌。",
                "第三路，实时语音音量：房间里别人正在说话的声音，默认就是百分之110。",
                "第四路，语音消息音量：房间里别人发来的语音。调它不会影响软件自己念的话。",
                "每一路都是百分之零到百分之200，一次动百分之十。念到「关」就是完全没声音了。",
                "有一件事要说清：读屏那一路上限到不了百分之200。因为「软件念话」用的是手机系统自己的朗读，系统给朗读的音量最多就是满格，大概到百分之139就到头了，再往上数字会涨、声音不会再涨。游戏音效、实时语音、语音消息这三路是真的能到百分之200。",
                "【怎么调】",
                "在设置里进「音量」，里面有这四路。双击某一项（比如「读屏音量」）是调大一档，它下面还有一条带组名的小一档（比如「读屏音量 小一点」），双击是调小一档。每一条都带着组名，不管你是滑过去的还是用首字母跳过去的，都不会调错路。",
                "调的时候会立刻念出新档位，不用去猜。",
                "想全部回到默认，双击「全部恢复默认」。注意实时语音的默认是百分之110，不是百分之100 —— 那是特意调大的。",
                "【音量通道】",
                "「语音消息走哪条音量通道」说的是：按手机侧面的音量键时，调的是哪一路系统音量。如果发现按音量键没用，多半是这里选的通道和实际响的那一路对不上，换一个试试。",
                "手机完全没声音的时候，先去设置里的「语音设置」点一下「声音自检」，它会告诉你到底是哪一路被关掉了。"
            ))
            3 -> activity.menu.openPanel("操作帮助", listOf(
                ActionItem("牌桌手势", "查看", 'P', action = MenuActionHandler2(26, activity)),
                ActionItem("报牌与音效", "查看", 'B', action = MenuActionHandler2(27, activity)),
                ActionItem("选择与确认", "查看", 'X', action = MenuActionHandler2(28, activity)),
                ActionItem("菜单用法", "查看", 'C', action = MenuActionHandler2(29, activity)),
                ActionItem("语音房间", "查看", 'V', action = MenuAction2(0, activity)),
                ActionItem("开麦、关麦", "查看", 'T', action = MenuAction2(1, activity)),
                ActionItem("三条音量", "查看", 'Y', action = MenuAction2(2, activity))
            ))
            4 -> activity.toggleRealtimeVoice()
            // Ends the current hand. The running flags are cleared first so no further turns or
            // haptics run while the closing line is spoken.
            5 -> {
                activity.running = false
                Haptics.running = false
                if (activity.netGame) {
                    // Only the host closes the network output, and only if it exists. The guest
                    // just drops out of network mode.
                    if (activity.netHostSide) activity.netOut?.run { endGame("") }
                    activity.netGame = false
                    activity.speak("本局结束，回到房间。")
                    // The return to the room is posted after a delay, so the closing announcement
                    // is queued before the screen changes. The network branch waits 1100 ms and
                    // the local one 900 ms.
                    activity.handler.postDelayed(ActivityTask2(16, activity), 1100)
                } else {
                    activity.speak("本局结束，返回主菜单。")
                    activity.handler.postDelayed(ActivityTask2(17, activity), 900)
                }
            }
            // Same as 14 but also confirms aloud. Both restart the clock after returning to the
            // table.
            6 -> { activity.popMenuTo(activity.table); activity.clock.restart(); activity.speak("继续游戏。") }
            7 -> activity.menu.goBack()
            8 -> {
                val spk = activity.speaker
                val ann = activity.announcer
                val e = activity.engine
                // Passed to patternPhrases together with the last player's index, to phrase the
                // table pattern for that seat.
                val v = ActivityLookup(2, activity)
                val lines = ArrayList<ChatItem>()
                // Every player except the human gets two lines, a name and then either "finished"
                // or the card count.
                for (p in e.players2) if (p.index != e.humanIndex2) {
                    lines.add(TextPayload(e.playNameAt(p.index)))
                    lines.add(TextPayload(if (p.finished > 0) "已经出完了。" else "还剩" + p.hand.size + "张。"))
                }
                val pat = e.lastPattern2
                // A negative last player means nobody has played onto the table, so the table is
                // reported empty even if a pattern is stored.
                if (pat != null && e.lastPlayer2 >= 0) {
                    lines.add(TextPayload("台面上是" + e.playNameAt(e.lastPlayer2) + "出的"))
                    lines.addAll(ann.patternPhrases(pat, v.invoke(e.lastPlayer2)))
                } else lines.add(TextPayload("台面是空的。"))
                lines.add(TextPayload("当前底分" + e.baseScore2 + "分，倍数" + e.multiplier2 + "倍。"))
                spk.enqueueBroadcast(lines, true)
            }
            9 -> activity.speak("你手里" + activity.engine.humanPlayer().hand.size + "张：" + activity.table.groupHand().joinToString("、") { activity.announcer.groupText(it) } + "。")
            10 -> activity.doHint()
            11 -> {
                val e = activity.engine
                val lines = e.players2.map { p ->
                    val role = if (p.isLandlord) "地主" else if (e.landlord2 < 0) "还没定地主" else "农民"
                    "${p.index + 1} 号位 ${p.name}，$role，还剩 ${p.hand.size} 张"
                }
                // All players go out as one joined utterance ending in "。", not one entry per
                // player.
                activity.speaker.enqueueBroadcast(listOf(TextPayload(lines.joinToString("。") + "。")), true)
            }
            12 -> activity.toggleAuto()
            13 -> activity.menu.openPanel("超时设置", activity.timeoutItems())
            14 -> {
                activity.popMenuTo(activity.table)
                activity.clock.restart()
            }
            15 -> {
                // Flips the stored flag. The sound, the speech and the redraw all read the setting
                // back rather than using the local value.
                val slow = !AppSettings.isJumpSlow()
                AppSettings.sp.edit().putBoolean("jumpSlow", slow).apply()
                activity.speaker.playSound(if (AppSettings.isJumpSlow()) "enable_dim" else "disable_dim")
                activity.speak(if (AppSettings.isJumpSlow()) "慢速蓄力开了，蓄满要 3.6 秒，中间多留了余地。" else "慢速蓄力关了，回到正常速度。")
                activity.jumpView?.invalidate()
            }
            16 -> {
                val vibrate = !AppSettings.isJumpVibrate()
                AppSettings.sp.edit().putBoolean("jumpVibrate", vibrate).apply()
                activity.speaker.playSound(if (AppSettings.isJumpVibrate()) "enable_dim" else "disable_dim")
                // The confirm vibration plays only when vibration is turned on, as a sample of the
                // feedback.
                activity.speak(if (AppSettings.isJumpVibrate()) { Haptics.playConfirm(); "震动反馈开了。" } else "震动关了，蓄力不再震。")
            }
            17 -> {
                val keepAlive = !AppSettings.isKeepAlive()
                AppSettings.sp.edit().putBoolean("keepAlive", keepAlive).apply()
                val on = AppSettings.isKeepAlive()
                activity.menuSfx(if (on) "enable_dim" else "disable_dim")
                Haptics.vibrateFor(if (on) 30L else 16L)
                GameLog.log("后台在线 | 用户把开关改成「" + (if (on) "开" else "关") + "」")
                // Notification permission is requested only when turning keep-alive on. It runs
                // before syncKeepAlive and the item rebuild.
                if (on) activity.askNotifyPermission()
                activity.syncKeepAlive()
                MainActivity.`keepAliveItems$rebuild`(activity)
                activity.speak(if (on) "后台保持在线，开。通知栏上会出现一条「已连上服务器」，那是它在后台替你守着，不是广告。" else "后台保持在线，关。房间外面切出去一会儿再回来会重新连一次；房间里不受影响 —— 人在房里就一直连着，退出房间才算走。")
            }
            18 -> {
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.fromParts("package", activity.packageName, null))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Any failure while resolving counts as "not resolvable", so startActivity is only
                // tried when a handler exists.
                val resolvable = runCatching { activity.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null }.getOrDefault(false)
                // A launch failure is logged, and both failure paths give the error sound, error
                // haptic and the manual guide instead.
                val opened = if (!resolvable) false else runCatching { activity.startActivity(intent) }.onFailure { GameLog.log("跳设置失败：" + it.message) }.isSuccess
                activity.speak(if (opened) "这一项在" + DeviceTips.brandNames() + "上是这么走的：" + DeviceTips.autoStartGuide() + "改完切出去也不会被清掉。" else { activity.menuSfx("error"); Haptics.playError(); "打不开应用信息页。请手动走一遍：" + DeviceTips.autoStartGuide() })
            }
            19 -> if (ApiClient.isOnline) {
                activity.menuSfx("enter"); Haptics.playConfirm()
                activity.speak("已经连上服务器了。切到后台也不会断。")
            } else {
                activity.menuSfx("GiveError")
                Haptics.playError()
                // A blank stateReason is replaced with a "reconnecting" message, so the sentence
                // never has an empty gap.
                activity.speak("现在还没连上：${ApiClient.stateReason.ifBlank { "正在重连，稍等一下" }}。如果一直连不上，先看看网络，再点一下这一页上面的「去把省电限制去掉」。")
            }
            20 -> activity.speak("已经离开房间。")
            21 -> {
                activity.speaker.playSound("focus")
                Haptics.playConfirm()
                activity.speak("没有别人开的房间。回首页双击「创建房间」。")
                activity.refreshSrvRooms(true)
            }
            22 -> activity.startLocalImport()
            23 -> activity.bgmAdd()
            24 -> { activity.menu.goBack(); activity.refreshIfOn("添加音乐") }
            25 -> activity.menu.pushTextPage("操作日志", GameLog.recentLines())
            26 -> {
                // Clears under the GameLog monitor, so it cannot interleave with other code that
                // synchronizes on GameLog.
                synchronized(GameLog) { GameLog.lines.clear() }
                // Rebuilds the open log page so the cleared list shows at once.
                activity.menu.updatePage("操作日志", activity.logItems(), false)
                activity.speak("日志已清空。")
            }
            // Both go back with true. This one re-announces the page, while 28 moves focus to the
            // first item instead.
            27 -> { activity.menu.goBack(true); activity.menu.announcePage() }
            28 -> { activity.menu.goBack(true); activity.menu.setFocusIndex(0) }
            else -> activity.menu.pushTextPage("操作日志", GameLog.recentLines())
        }
    }
}
