/*
 * Handles a password callback from MainActivity in one of two modes: checking a typed room
 * password before joining, or reporting the outcome of setting one on the server. Each branch
 * plays a sound and a haptic, then speaks a message, and success also stores the password for that
 * room in AppSettings.
 */
package com.torrato.ddz

/** mode=0 用 String 分支（输入密码入房），mode≠0 用 Result<String> 分支（设置/修改密码）。 */
internal class PasswordInputHandler(
    private val activity: MainActivity,
    private val password: String,
    private val roomId: String,
    private val mode: Int,
) : Function1<Any?, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?) {
        when (mode) {
            0 -> {
                // 房间密码输入：4 位数字才接受，否则报错（没清空，不退出，能再试）
                val v = AudioUtils.extractDigits(arg as String)
                if (!AudioUtils.isFourDigits(v)) {
                    activity.speaker.playSound("GiveError"); Haptics.playError()
                    activity.speak("密码不对，再输一次。")
                } else {
                    AppSettings.saveRoomPassword(roomId, v)
                    // The password is saved before joining, so the stored value is already written
                    // when joinSrvRoom runs.
                    activity.joinSrvRoom(roomId, v)
                }
            }
            else -> {
                val outcome = arg as Result<String>
                val failure = outcome.exceptionOrNull()
                if (failure == null) {
                    activity.speaker.playSound("enter"); Haptics.playConfirm()
                    // started becomes true only when a non-empty password was applied; if srvRoom
                    // is null this step is skipped.
                    activity.srvRoom?.started = password.isNotEmpty()
                    AppSettings.saveRoomPassword(roomId, password)
                    val msg = when {
                        password.isEmpty() -> "房间密码去掉了，谁都能进来。"
                        // Only the spoken text depends on this check; the password was already
                        // saved and the settings close in every success case.
                        password.length == 4 && password.all { it in '0'..'9' } -> "房间密码设好了，4 位数字。"
                        else -> "密码要 4 位数字。"
                    }
                    activity.speak(msg); activity.closeRoomSettings()
                } else {
                    activity.speaker.playSound("GiveError"); Haptics.playError()
                    // The failure is turned into spoken words by AccessibilityHelper.describe and
                    // appended after the lead-in.
                    activity.speak("没改成，${AccessibilityHelper.describe(failure)}")
                }
            }
        }
    }
}
