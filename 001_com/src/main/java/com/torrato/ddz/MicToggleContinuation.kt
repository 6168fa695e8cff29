/*
 * Sets the local microphone on or off. When enabling, it attaches the sink, presses, watchdog and
 * callback, then after a backoff delay turns the mic off and on once more.
 */
package com.torrato.ddz

import io.livekit.android.room.Room
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 切换本地麦克风；打开成功后挂上采集相关的回调，失败时记下错误并通知监听方。 */
internal suspend fun applyMicToggle(room: Room, enabled: Boolean, manager: VoiceChatManager) {
    try {
        room.localParticipant.setMicrophoneEnabled(enabled)
        if (enabled) {
            manager.attachMicSink()
            manager.audioController.apply {
                schedulePresses("mic_track_live")
                startWatchdog()
            }
            manager.attachMicCallback()
            if (manager.deafened) manager.setMicPublished(false)
            manager.coroutineScope.launch {
                delay(RetryBackoff.BACKOFF_MS)
                // Room is read again after the delay; the extra toggle runs only if publishing is
                // still requested and that room is connected.
                val current = manager.room
                if (manager.publishRequested && current != null && current.state == Room.State.CONNECTED) {
                    val r2 = runCatching { current.localParticipant.setMicrophoneEnabled(false) }.exceptionOrNull()
                    val r3 = runCatching { current.localParticipant.setMicrophoneEnabled(true) }.exceptionOrNull()
                    // Either failed step is logged, showing the first error found.
                    if (r2 != null || r3 != null) {
                        manager.log("实时语音 | 开关麦克风失败，第${VoiceChatManager.MIC_RETRY_ATTEMPTS}次重试：${r2 ?: r3}")
                    } else {
                        manager.log("实时语音 | 开关麦克风已再次成功。")
                    }
                }
            }
        }
    } catch (error: Throwable) {
        // Any throw from enabling or attaching ends here; the message goes into micError, which
        // onMicError then receives if set.
        manager.micError = manager.micErrorMessage(error.message)
        manager.log("实时语音 | 开关麦克风失败：$error")
        manager.onMicError?.invoke(manager.micError)
    }
}
