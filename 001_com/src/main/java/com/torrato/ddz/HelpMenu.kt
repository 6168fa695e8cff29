package com.torrato.ddz

/** The 操作帮助 page on the home menu; MenuAction2(3) builds it. */
object HelpMenu {
    fun open(menu: MenuStackView) {
        MenuAction2(3, menu.context as MainActivity)()
    }
}

/** "查看最近 80 条" on the 操作日志 page: MenuAction2's log branch (29 falls to the recent-lines page). */
internal typealias ActivityLambda = MenuAction2

/** The update-check callback: Callback2's update branch (18) brings up the offer. */
typealias ActivityActionLambda = Callback2
