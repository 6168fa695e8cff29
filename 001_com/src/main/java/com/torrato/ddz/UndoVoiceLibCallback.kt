/*
 * Runs onDone first, then queues the voice name and a success or failure line as one broadcast,
 * passing true.
 */
package com.torrato.ddz

// 退回上一个语音库的结果回调：播报名称和结果
class UndoVoiceLibCallback(
    private val onDone: () -> Unit,
    private val owner: AudioTrackManager,
    private val voicename: String
) : (Boolean, String) -> Unit {

    override fun invoke(ok: Boolean, msg: String) {
        onDone()
        owner.enqueueBroadcast(listOf(
            TextMessage(voicename),
            TextMessage(if (ok) "已经退回上一个语音库。" else "退回上一个语音库也没成功，请到语音库列表里重新选一个。")
        ), true)
    }
}
