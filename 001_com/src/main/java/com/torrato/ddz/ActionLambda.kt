/*
 * When invoked, act 0 shows the player info for slot, and any other act goes to the menu action
 * dispatcher.
 */
package com.torrato.ddz


/** 按 act 分派到 TableView 的页面动作。 */
internal class ActionLambda(private val self: TableView, private val slot: Int, private val act: Int) : Function0<Unit> {
    override fun invoke() {
        when (act) {
            0 -> self.showPlayerInfo(slot)
            else -> TableView.dispatchMenuAction(self, slot)
        }
    }
}
