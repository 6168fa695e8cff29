/*
 * Runs one update-dialog action chosen by branch: it speaks version details or the reason for an
 * update, reads the notes after a sound, or starts an update from the page or by download.
 */
package com.torrato.ddz

class UpdateDialogAction(val activity: MainActivity, val info: UpdateInfo, val branch: Int) : () -> Unit {

    override fun invoke() {
        when (branch) {
            0 -> {
                // The server's latest version is mentioned only when it is above the base code.
                // Otherwise the suffix stays empty.
                val t = info?.let { if (it.isAboveBaseCode) "服务器上最新的是 ${it.latest}。" else "" } ?: ""
                activity.speak("本机版本 2.405，版本号 453。${t}")
            }
            1 -> activity.speak(if (info.force) "这一版是管理员设的强制更新，装好之后才能继续用。" else "你的版本太旧了，服务端已经不支持，装好新版才能继续用。")
            2 -> activity.startUpdateFromPage(info)
            3 -> {
                activity.speaker.playSound("position")
                activity.speak(activity.notesPlain(info.notes))
            }
            4 -> activity.speak(if (info.force) "这一版是管理员设的强制更新，装好之后才能继续用。" else "你的版本太旧了，服务端已经不支持，装好新版才能继续用。")
            else -> activity.startUpdateDownload(info)
        }
    }
}
