/*
 * Connects a LiveKit Room to a relay for VoiceChatManager. It briefly quiets feedback output
 * unless speech is playing, presets the speaker and then connects. On success it resets counters
 * and buffers and resyncs the mic, role, stats, volumes and Bluetooth SCO. On failure, the sfu
 * route schedules a later reconnect; otherwise the state falls back to expectedMode and peer
 * connections are resynced.
 */
package com.torrato.ddz

import io.livekit.android.room.Room

/** 连中继：先让读屏让位，连上后预热混音总线并同步状态；连不上就稍后重连或退回 P2P 直连。 */
suspend fun relayReconnect(obj: VoiceChatManager, url: String, newRoom: Room, newToken: String) {
    obj.log("实时语音 | 连中继 $url")
    // Errors while quieting are only logged, so they never stop the connect.
    try {
        Feedback.feedback.let { fb ->
            when {
                fb == null -> obj.log("实时语音 | 切音频通路的时候还没有播报器，这一次不压")
                fb.mainChannel.speaking || fb.mainChannel.pendingText.isNotEmpty() -> obj.log("实时语音 | 切音频通路时读屏正在播报 —— 这次不让位（不打断）")
                else -> {
                    fb.extendQuietWindow()
                    obj.log("实时语音 | 切音频通路：声音先压软到 0%，580ms 后回到原样（免得忽大忽小）")
                }
            }
        }
    } catch (e: Throwable) {
        obj.log("实时语音 | 让位失败（不影响出声）：$e")
    }
    obj.presetSpeaker()
    try {
        newRoom.connect(url, newToken)
    } catch (e: Throwable) {
        obj.pendingRecovery = false
        obj.log("实时语音 | 连中继没成功（第 ${++obj.bitrate} 次）：$e")
        // 中继路线不降级，稍后再连；否则退回 P2P 直连
        if (obj.voiceSource == "sfu") {
            obj.log("实时语音 | 这条路该走中继，过一会儿再连（不降级）")
            obj.scheduleReconnect()
        } else if (obj.connectionState != obj.expectedMode) {
            obj.log("实时语音 | 兜底：退回 P2P 直连")
            obj.connectionState = obj.expectedMode
            obj.syncPeerConnections()
        }
        return
    }
    obj.log("实时语音 | 中继已连上（房间 ${obj.currentRid}，我是 ${obj.localUserId}）")
    if (obj.micEnabled) obj.setRelayMic(true)
    obj.chatState.sessions.clear()
    if (obj.pcmBuffer.size < 4800) obj.pcmBuffer = ShortArray(4800)
    val state = obj.chatState
    // maxOf(0, 4800) is 4800, so with 2 channels scratch needs 9600 samples. Both buffers are only
    // ever grown here.
    val need = maxOf(0, 4800) * state.channelCount
    if (state.scratch.size < need) state.scratch = ShortArray(need)
    if (obj.bluetoothState == null) obj.bluetoothState = AudioBufferHandler(obj)
    obj.bytesSent = 0L
    obj.closed2 = false
    obj.lastSeq = -1L
    obj.lastMuteMillis = 0L
    obj.audioStarted = true
    obj.log("实时语音 | 预热：混音总线/出口已就绪（等服务器分配角色，切过去只翻开关）")
    obj.reportCapStats(false); obj.applyRoleMode(); obj.refreshStats()
    obj.lastRecordState = -1
    obj.commVolumeSnapshot = -1
    // The snapshots are reset to -1 just before syncVolumes runs.
    obj.syncVolumes()
    obj.checkBluetoothSco("中继连上")
    obj.logAudioMode()
}
