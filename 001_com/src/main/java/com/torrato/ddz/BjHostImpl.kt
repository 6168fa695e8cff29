/*
 * Connects the 21-point view's host callbacks to MainActivity. Each call reads or forwards to
 * state on the activity, and hit and stand always act for activity.bjHumanSeat.
 */
package com.torrato.ddz

/** 21 点视图回调到主界面的桥接。 */
class BjHostImpl(val activity: MainActivity) : BjView.BjHost {
    /** 还没有引擎时给一个默认的。 */
    override fun bjEngine(): BjEngine {
        // The fallback engine is built on every call and never stored, so repeated calls made
        // before activity.bj is set each get a new instance.
        return activity.bj ?: BjEngine(3, 0, listOf("你"), 1L)
    }

    override fun bjHit() {
        activity.bjDoHit(activity.bjHumanSeat)
    }

    override fun bjStand() {
        activity.bjDoStand(activity.bjHumanSeat)
    }

    override fun bjIsAuto(): Boolean {
        return activity.bjAuto
    }

    override fun bjStatus(): String {
        return activity.bjStatusLine()
    }

    override fun bjDump(): String {
        return activity.bjView?.dumpState() ?: "21点桌还没打开"
    }

    override fun bjSay(lines: List<ChatItem>, preemptive: Boolean) {
        activity.hostAnnounce(lines, preemptive)
    }

    override fun bjOpenMenu() = activity.openBjMenu()

    override fun bjSfx(name: String) {
        activity.bjSfx(name)
    }

    /** 没在打牌时直接回首页，否则询问是否退出这局。 */
    override fun bjBack() {
        // Both conditions must hold to go home: no game is running and the table surface is not
        // showing.
        if (!activity.running && !activity.onTableSurface())
            activity.showHome()
        else {
            Logger.flow("21点 | 按下左上角「返回」")
            activity.askQuitGame()
        }
    }
}
