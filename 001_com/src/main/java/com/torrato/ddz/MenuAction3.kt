/*
 * Packs one menu callback into a function object, where the integer kind fixed at construction
 * picks which MainActivity action runs when it is invoked. Several kinds share one effect, and the
 * pairs 12/13, 18/19 and 20/21 differ only in whether the action is handed to bgmDo as a block.
 * Every kind returns Unit except 27.
 */
package com.torrato.ddz

import android.view.View

class MenuAction3(val kind: Int, val activity: MainActivity) : () -> Any? {
    override fun invoke(): Any? {
        // Kinds not matched below, such as negatives or anything above 28, fall to the else branch
        // and call foldRoomToHome.
        when (kind) {
            0 -> activity.acctTalkEnd(false)
            1 -> activity.openOnlineSearch()
            2 -> activity.openLocalMusic()
            // Steps back one menu level before calling refreshIfOn with the background-music
            // label.
            3 -> { activity.menu.goBack(); activity.refreshIfOn("背景音乐") }
            4 -> activity.menu.goBack()
            5 -> { activity.menu.goBack(); activity.refreshAdminPage(true) }
            6 -> activity.menu.goBack()
            7 -> activity.refreshAdminPage(false)
            8 -> activity.menu.goBack()
            9 -> { activity.menu.visibility = View.GONE; activity.resumeTable() }
            10 -> activity.dismissRoomPopup()
            11 -> activity.closeRoomSettings()
            12 -> activity.menu.showItemList("背景音乐音量", activity.bgmVolumeItems(), true)
            13 -> activity.bgmDo { activity.menu.showItemList("背景音乐音量", activity.bgmVolumeItems(), true) }
            14 -> activity.menu.showItemList("添加音乐", activity.addMusicItems(), true)
            15 -> activity.closeRoomSettings()
            16 -> { activity.speaker.playSound("position"); activity.speak(FeatureFlags.adminDisabledMessage("bgm")) }
            17 -> activity.closeRoomSettings()
            18 -> activity.bgmOp("prev", cue = BgmCue.PREV)
            19 -> activity.bgmDo { activity.bgmOp("prev", cue = BgmCue.PREV) }
            20 -> activity.bgmOp("next", cue = BgmCue.NEXT)
            21 -> activity.bgmDo { activity.bgmOp("next", cue = BgmCue.NEXT) }
            22 -> activity.closeRoomSettings()
            23 -> activity.closeRoomSettings()
            24 -> activity.speak("还没有记录。打完一局，这里就会一条条记下来。")
            25 -> activity.loadMoreBills()
            26 -> activity.loadMoreBills()
            // Returns early with the activity's running value, so the Unit return below is skipped
            // for this kind only.
            27 -> return activity.running
            28 -> activity.backToHallFromRoom()
            else -> activity.foldRoomToHome()
        }
        return Unit
    }
}
