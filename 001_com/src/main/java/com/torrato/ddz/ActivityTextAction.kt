/*
 * Runs one MainActivity action chosen by actionId, with text as its argument. As a no-argument
 * function it can be stored or posted and run later. Ids outside 0 to 9 fall back to speaking text
 * as an input-box label.
 */
package com.torrato.ddz

// 按 actionId 以 text 为参数执行 MainActivity 的对应操作。
class ActivityTextAction(
    val activity: MainActivity,
    val text: String,
    val actionId: Int = 0
) : () -> Unit {
    override fun invoke() {

        when (actionId) {
            // Id 0, the default, passes text to ApiClient.checkPermissions with an empty list and
            // true, and routes the answer to LambdaResultHandler in mode 0.
            0 -> ApiClient.checkPermissions(text, emptyList(), true,
                onResult = LambdaResultHandler(activity, text, 0))

            1 -> activity.beFriend(text, true)
            2 -> activity.beFriend(text, false)
            3 -> {
                activity.speaker.playSound("position")
                activity.speak(text)
            }

            4 -> activity.speak(text)
            5 -> activity.speak(text)
            6 -> activity.switchOnlineSource(text)
            7 -> activity.speak(
                "当前可用输出设备：$text。长按可以选择用哪个设备播放测试音。"
            )

            8 -> activity.openAdminPerm(text)
            9 -> activity.speak("输入框。" + text)
            else -> activity.speak(
                if (text.isNotBlank()) "输入框。${text}" else "输入框。"
            )
        }
    }
}
