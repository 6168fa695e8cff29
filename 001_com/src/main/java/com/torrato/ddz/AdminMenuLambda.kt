/*
 * Handles one of three admin-menu actions, chosen by branch: toggling auto-ready, renaming the
 * room, or opening the admin list. When enabled is false, every branch plays the error sound,
 * signals an error and speaks a hint instead of acting.
 */
package com.torrato.ddz

class AdminMenuLambda(@JvmField val enabled: Boolean, @JvmField val activity: MainActivity, @JvmField val state: GameRoom, @JvmField val branch: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (branch) {
            0 -> { if (!enabled) {
                activity.speaker.playSound("GiveError")
                Feedback.signalError()
                activity.speak(Constants.permissionHint("switch"))
            } else ApiClient.saveSettings<String>(null, null, !state.autoReady, null, Callback2(5, activity)) }
            1 -> { if (!enabled) {
                activity.speaker.playSound("GiveError")
                Feedback.signalError()
                activity.speak(Constants.permissionHint("switch"))
            } else activity.startInlineEdit("房间名", "别人在大厅里看到的名字", state.roomName, 1) { r: String? -> activity.renameSaved(r) } }
            else -> { if (!enabled) {
                activity.speaker.playSound("GiveError")
                Feedback.signalError()
                activity.speak("管理员由房主添加。现在房里有 ${state.reservedUids.size} 个管理员。")
            } else activity.menu.showItemList("管理员", activity.roomAdminItems(), true) }
        }
        return Unit
    }
}
