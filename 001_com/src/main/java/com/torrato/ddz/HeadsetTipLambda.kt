/*
 * A callable that plays the position sound and queues a two-line spoken tip about headset audio.
 * Kind 0 explains the media channel and the echo and noise handling, and any other kind only
 * reports whether the headset is connected. In both branches, wearing picks the first line's
 * wording.
 */
package com.torrato.ddz

class HeadsetTipLambda(
    val kind: Int,
    val wearing: Boolean
) : () -> Unit {
    override operator fun invoke() {
        if (kind == 0) {
            Feedback.feedback?.playSound("position")
            Feedback.feedback?.enqueueBroadcast(listOf(
                TextMessage(if (wearing)
                    "现在戴着耳机，实时语音走媒体通道，声音从我耳机出来。"
                else "现在没戴耳机，实时语音同样走媒体通道，声音从扬声器出来。"),
                TextMessage("回声消除一直开着，所以外放也不会啸叫；降噪只有外放时才开，戴耳机时不开，免得听着发闷。")
            ), true)
        } else {
            Feedback.feedback?.playSound("position")
            Feedback.feedback?.enqueueBroadcast(listOf(
                TextMessage(if (wearing) "耳机连着。" else "现在没有耳机。"),
                TextMessage("插上或拔掉耳机不用重连，声音会自己跟着切，中间不会停。")
            ), true)
        }
    }
}
