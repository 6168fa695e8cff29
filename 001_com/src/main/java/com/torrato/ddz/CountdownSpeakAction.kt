package com.torrato.ddz

import kotlin.jvm.internal.Lambda

/**
 * Speaks the countdown setting. It confirms the current value, applies a new
 * value, or reports the value the room currently uses.
 */
class CountdownSpeakAction(
    val showNow: Boolean,
    val activity: MainActivity,
    val seconds: Int,
    val entering: Boolean,
    val roomInfo: GameRoom,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // showNow wins over entering. When neither is set, only the room's current value is
        // spoken, with no sound, haptic or save.
        if (showNow) {
            activity.speaker.playSound("position")
            Haptics.playPosition()
            activity.speak("现在就是 " + seconds + " 秒。")
        } else if (entering) {
            activity.speaker.playSound("enter")
            Haptics.playConfirm()
            activity.speak("正在改成 " + seconds + " 秒。")
            // Only the countdown argument gets a value here. The other three settings are passed
            // as null.
            ApiClient.saveSettings<String>(null, seconds, null, null, Callback2(9, activity))
        } else {
            activity.speak(
                Constants.permissionHint("switch") + "现在房里是 " +
                    roomInfo.timeoutSeconds + " 秒。",
            )
        }
    }
}
