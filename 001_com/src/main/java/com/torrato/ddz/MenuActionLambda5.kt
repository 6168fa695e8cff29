package com.torrato.ddz

/**
 * Help pages of a game's 操作帮助 list, picked by [kind]; [target] is the activity.
 * 4 is the 21 点 rules page, 5..8 the shared help pages (牌桌手势, 报牌与音效, 选择与确认, 菜单用法).
 * The settings code also hands instances of it on as the "done" callback of a switch: 9 redraws the room's
 * 更多 page, or its 声音来源 list, when still open after 麦克风降噪 or 声音来源 changed.
 */
class MenuActionLambda5(val kind: Int, val target: Any?) : () -> Unit {
    override fun invoke() {
        val activity = target as? MainActivity ?: return
        when (kind) {
            4 -> MenuAction(16, activity)()
            5 -> MenuActionHandler2(26, activity)()
            6 -> MenuActionHandler2(27, activity)()
            7 -> MenuActionHandler2(28, activity)()
            8 -> MenuActionHandler2(29, activity)()
            9 -> if (activity.menu.isShowingTitle("更多")) activity.openRoomMore(false)
                else if (activity.menu.isShowingTitle("声音来源")) MenuActionStep(activity.menu, this, 2)()
        }
    }
}
