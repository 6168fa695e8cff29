/*
 * Runnable acting on a VoiceRecorder: mode 0 tears down any active recorder and resets its fields,
 * and other modes call its onCancel callback.
 */
package com.torrato.ddz

/**
 * mode 0 = 强制收掉录音器（stop / release / 删输出文件 / 字段复位，并记一条日志）；
 * 其余 = 调 onCancel 回调。
 */
internal class RecorderStopTask(private val owner: VoiceRecorder, private val mode: Int) : Runnable {
  override fun run() {
    when (mode) {
      0 -> owner.recorder?.let {
          // Failures are swallowed so release and cleanup still run.
          runCatching { it.stop() }
          runCatching { owner.recorder?.release() }
          owner.outputFile?.delete(); owner.recorder = null; owner.outputFile = null; owner.cancelled = false
          GameLog.voice("录音器被强制收掉（界面切走了）")
      }
      else -> owner.onCancel?.invoke()
    }
  }
}
