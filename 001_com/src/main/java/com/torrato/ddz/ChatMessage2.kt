/*
 * Holds one chat entry and renders a one-line summary: voice as whole seconds, text prefixed by
 * who spoke.
 */
package com.torrato.ddz

class ChatMessage2(
    val sequence: Int,
    val fromSelf: Boolean,
    val kind: String,
    val body: String,
    val order: Int,
    val voiceSeconds: Float,
    val timestamp: Long
) {
    /**
     * Either the kind tag or any positive duration makes an entry voice.
     */
    val isVoice: Boolean
        get() = kind == "voice" || voiceSeconds > 0

    fun describe(): String {
        return if (isVoice) {
            String.format("语音 %.0f 秒", voiceSeconds)
        } else {
            val who = if (fromSelf) "你说：" else "对方说："
            who + body
        }
    }
}
