/*
 * Handles the outcome of an add-admin request. On success it saves the trimmed uid to the room
 * admin settings, records its nick, clears the draft and search state, redraws the admin page and
 * then runs onDone. On failure it only plays error feedback, then speaks and logs the described
 * exception.
 */
package com.torrato.ddz

class AddAdminCallback(
    private val activity: MainActivity,
    private val uid: String,
    private val nick: String,
    private val onDone: (() -> Unit)?
) : (Result<String>) -> Unit {
    override operator fun invoke(outcome: Result<String>) {
        val e = outcome.exceptionOrNull()
        if (e == null) {
            val body = outcome.getOrThrow()
            activity.speaker.playSound("enter")
            Haptics.playConfirm()
            val s = uid.trim()
            // Blank uids are skipped here, so the saved admin list never gains an empty entry.
            if (s.isNotEmpty()) {
                AppSettings.setRoomAdmins(AppSettings.getRoomAdmins() + s)
            }
            activity.adminNicks[uid] = nick
            GameLog.flow("房间 | 添加管理员的回包：${body}")
            activity.speak("添加成功，" + nick + " 已经是管理员了，权限全都给了。")
            activity.adminFound = null
            activity.adminUidDraft = ""
            TextPrefs.remove("添加管理员")
            activity.refreshAdminPage(false)
            onDone?.let { it() }
        } else {
            activity.menuSfx("GiveError")
            Haptics.playError()
            activity.speak("没加成，" + AccessibilityHelper.describe(e))
            GameLog.flow("房间 | 添加管理员失败：${AccessibilityHelper.describe(e)}")
        }
    }
}
