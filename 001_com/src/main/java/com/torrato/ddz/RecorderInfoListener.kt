/*
 * On MediaRecorder's duration-cap notice, marks the owner as auto-stopped and posts
 * RecorderStopTask with mode 1 to the owner's main handler.
 */
package com.torrato.ddz

import android.media.MediaRecorder

// MediaRecorder 到达录音时长上限后，在主线程转为正常发送。
class RecorderInfoListener(private val owner: VoiceRecorder) : MediaRecorder.OnInfoListener {

    override fun onInfo(mr: MediaRecorder, what: Int, extra: Int) {
        // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            // 标记录音器已自行停止
            owner.autoStopped = true
            GameLog.voice("录到 60 秒上限，MediaRecorder 自停 —— 转正常发送")
            owner.mainHandler.post(RecorderStopTask(owner, 1))
        }
    }
}
