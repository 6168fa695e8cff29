/*
 * Reports the result of changing whether a seat holds a robot: failure plays an error sound and
 * haptic and speaks the reason, while success plays the on/off sound and logs it.
 */
package com.torrato.ddz

internal class SeatChangeCallback(
    private val activity: MainActivity,
    private val dimEnabled: Boolean,
    private val seatIndex: Int,
) : (Result<Boolean>) -> Unit {
    override fun invoke(result: Result<Boolean>) {
        result.exceptionOrNull()?.let { err ->
            run {
                val speaker = activity.speaker
                speaker.playSound("GiveError")
            }
            Haptics.playError()
            activity.speak("改不了座位：" + ErrorText.describe(err))
            return
        }
        result.getOrNull() as Boolean
        run {
            val speaker = activity.speaker
            speaker.playSound(if (dimEnabled) "enable_dim" else "disable_dim")
        }
        // Index 0 is logged as seat 1.
        GameLog.flow("服务器房间 | " + (seatIndex + 1) + " 号位机器人=" + dimEnabled)
    }
}
