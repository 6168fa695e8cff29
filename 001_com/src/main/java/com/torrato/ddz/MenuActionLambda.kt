/*
 * Carries out one menu action, chosen by an integer mode, as a callable the menu can run with no
 * arguments. Most modes act on the activity and return Unit. Modes 1 and 2 return the server host
 * and room. Mode 3 wraps two fresh instances of this class in a ServerRoomSource, so it gets
 * readers for the host and room rather than the values themselves. Any mode without a branch falls
 * through to the menu's own selection handler.
 */
package com.torrato.ddz

import android.os.Build
import android.os.Environment
import java.io.File

class MenuActionLambda(private val mode: Int, private val activity: MainActivity) : () -> Any? {
    /**
     * Only modes 1 to 3 return early; every other branch reaches the final Unit, so a caller
     * expecting a value gets Unit for them.
     */
    override operator fun invoke(): Any? {
        when (mode) {
            0 -> activity.pickBgImage(0)
            1 -> return activity.srvHost
            2 -> return activity.srvRoom
            3 -> return ServerRoomSource(MenuActionLambda(1, activity), MenuActionLambda(2, activity))
            4 -> activity.onWizardFinished()
            5 -> activity.speak("还没有打过一局，所以还没有战绩。打完一局，这里就会按玩法一个一个列出来。")
            6 -> {
                activity.repaintAll()
                // The account stage is reselected only when the account page is the one showing,
                // and only after the full repaint.
                if (activity.menu.isShowingTitle("我的账号")) {
                    AuthFlow.selectMenuStage(activity, false)
                }
            }
            7 -> activity.applyGamePack()
            8 -> activity.menu.goBack()
            9 -> {
                run {
                    // The flag is inverted and written straight to shared preferences; apply
                    // updates the in-memory value at once and writes to disk in the background.
                    val t = !AppSettings.isTurnTimeoutOn()
                    AppSettings.sp.edit().putBoolean("turnTimeoutOn", t).apply()
                }
                // Sound and speech re-read the setting after the write instead of reusing t.
                activity.menuSfx(if (AppSettings.isTurnTimeoutOn()) "enable_dim" else "disable_dim")
                activity.timeoutItemsRedraw()
                activity.speak(
                    if (AppSettings.isTurnTimeoutOn())
                        "超时打开。到时间斗地主替你过牌，21 点按规矩替你走一手。"
                    else
                        "超时关闭。以后会一直等着你，不替你动手。"
                )
            }
    10 -> {
        activity.menuSfx("position")
        Haptics.playPosition()
        activity.speak(
            "房间里超时一直是开着的。要改时间，用房间顶部那个「设置超时」。"
        )
    }
    11 -> {
        val clock = activity.clock
        // Remaining time is announced with the takeover warning only while the clock runs
        // unpaused; otherwise only the label is spoken.
        activity.speak(
            if (clock.running && !clock.paused)
                "现在" + activity.clockTimeLabel() + "，到点斗地主替你过牌，21 点替你走一手。"
            else activity.clockTimeLabel() + "。"
        )
    }
    12 -> activity.menu.pushTextPage(
                "超时怎么算",
                listOf(
                    "【超时怎么算】",
                    "轮到你叫牌或者出牌的时候开始倒计时，默认 30 秒，可以设 10 到 120 秒。这个设置放在牌局菜单的「超时设置」里，斗地主和 21 点通用。牌局菜单这样进：按两下返回键，弹出来的窗口里选「游戏设置」。",
                    "想知道这一回合还剩几秒，点一下屏幕下面（手牌上方那条状态栏），它会念给你听。只有轻点一下才算数：按住不动不回答，双击也不回答。",
                    "快没时间的时候会提醒你：时间过半左右念一句「还有几秒」，最后五秒每秒一声短「哒」。倒数期间你自己动手了，倒计时立刻停止。",
                    "时间到了，软件不会替你出牌：叫分一律替你“不叫”，让给下一位；出牌一律替你过牌。只有一种例外 —— 台面上没有别人出的牌、轮到你领出的时候，规则上不能过，这时会替你打最小的一手，播报里也会说清是为什么。动手之前一定会先把「我替你做了什么」念清楚，不会闷声替你打牌。",
                    "打开牌局菜单的时候倒计时会暂停，选「继续游戏」再接着数。在看菜单的时候被人替你打了牌，是最让人摸不着头脑的。",
                    "不想要这个功能就进「超时设置」把「超时开关」关掉，那样会一直等着你。",
                    "「超时设置」里还有「减 5 秒」「加 5 秒」「换成下一个档位」和「用数字键盘输」四条调整的路；随时可以选「恢复默认」退回 30 秒。"
                ),
            )
    13 -> activity.doCheckUpdate(ActivityActionLambda(18, activity))
    14 -> {
        val current = activity
        // Below Android 11 there is no all-files permission, so access counts as granted; on newer
        // versions an exception from the check counts as not granted.
        val hasPerms = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || runCatching {
            Environment.isExternalStorageManager()
        }.getOrElse { false }
        // 统计两个目录里「听见畅玩-版本.apk」形式的安装包
        val built = mutableSetOf<String>()
        for (dir in listOf(
            File(Environment.getExternalStorageDirectory(), "1a听见畅玩"),
            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "1a听见畅玩"
            )
        )) {
            // A folder that is missing or unreadable gives null or throws, and is skipped.
            runCatching { dir.listFiles() }.getOrNull()?.forEach { f ->
                if (f.isFile) {
                    // tail is the text left after removing the prefix and extension; a name made
                    // of only the prefix plus .apk leaves it empty, so that file is not counted.
                    val tail = f.name.trim().let { n ->
                        if (
                            n.startsWith("听见畅玩-") &&
                            n.endsWith(".apk")
                        ) {
                            n.removePrefix("听见畅玩-")
                                .removeSuffix(".apk")
                                .removeSuffix(".APK")
                                .trim()
                        } else {
                            ""
                        }
                    }
                    if (tail.isNotEmpty()) {
                        // Names go into a set, so a file with the same name in both folders is
                        // counted once.
                        built += f.name
                    }
                }
            }
        }
        val count = built.size
        val spot = if (hasPerms) {
            "手机内部存储的1a听见畅玩文件夹"
        } else {
            "手机内部存储里面的下载文件夹，再进1a听见畅玩文件夹"
        }
        current.speak("安装包现在存在" + spot + "，一共有 " + count + " 个。")
        // On Android 11 and later without access, it tries to open the all-files settings page and
        // picks the follow-up text by whether that page opened; older versions only get advice
        // about the storage permission.
        if (!hasPerms && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val opened = ApkInstallHelper.openAllFilesAccessSettings(current)
            current.speaker.enqueueBroadcast(listOf(TextPayload(
                if (opened) "想让它直接放在内部存储根目录，请在打开的页面里给本软件打开所有文件访问权限，然后回来再点一次。"
                else "这台手机需要手动在设置里给本软件打开所有文件访问权限，才能放到根目录。"
            )), false)
        } else if (!hasPerms) {
            current.speaker.enqueueBroadcast(
                listOf(TextPayload("想放到内部存储根目录，请在系统设置里给本软件打开存储权限。")),
                false
            )
        }
    }
    15 -> activity.menu.goBack()
    16 -> activity.speak("更新包已经下载 " + activity.updatePct + "%。")
    17 -> activity.speak("这一版是服务器要求必须安装的，下载装好以后这个窗口才会收起来。")
    18 -> activity.speak("更新包已经下载 " + activity.updatePct + "%。")
    else -> activity.menu.onSelected(false)
        }
        return Unit
    }
}
