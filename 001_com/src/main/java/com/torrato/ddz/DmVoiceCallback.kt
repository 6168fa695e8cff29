/*
 * Handles the result of a direct-message voice recording: invoke checks the accepted flag first,
 * then uses bytes and durSec to choose between MainActivity.sendDmVoice and an error sound with a
 * spoken hint.
 */
package com.torrato.ddz

/**
 * 私聊语音录完后的回调：录到了就发出去；取消、没存上或者太短就放提示音并念一句提示。
 */
internal class DmVoiceCallback(
    private val activity: MainActivity,
    private val peerId: String,
    private val accepted: Boolean,
) : (ByteArray?, Float) -> Unit {
    override fun invoke(bytes: ByteArray?, durSec: Float) {
        // accepted is fixed at construction, so a cancelled callback ignores any bytes it
        // receives.
        if (!accepted) {
            activity.speaker.playSound("cd")
            activity.speak("取消了，这一段没发出去。")
            return
        }
        // 没有字节且 durSec 为 -2f：录音没存上；有字节：发出去；其余：说得太短。
        if (bytes == null && durSec == -2f) {
            activity.speaker.playSound("GiveError")
            activity.speak("这段录音没存上，再说一次吧。")
            return
        }
        if (bytes != null) {
            activity.sendDmVoice(peerId, bytes, durSec)
        } else {
            activity.speaker.playSound("GiveError")
            activity.speak("太短了，按住多说一会儿再松开。")
        }
    }
}
