package com.torrato.ddz

/** Runs after a menu step (for example after goBack's pop); the index picks what runs. */
class MenuCallback(val kind: Int, val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        when (kind) {
            // After an admin was removed: redraw the admin page under the popped one.
            7 -> activity.refreshAdminPage(true)
            else -> GameLog.flow("菜单 | 回调 $kind 没有对应的动作")
        }
    }
}
