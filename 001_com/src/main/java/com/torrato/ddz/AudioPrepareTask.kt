/*
 * Runs one of two background jobs picked by the constructor overload. Mode 0 measures loudness
 * gain, saves a positive result in "bgm_loud" and posts it to the main thread. Mode 1 decodes a
 * sound to a cached file and calls back with key, or marks key failed. Each mode clears key from
 * its pending set whatever the outcome.
 */
package com.torrato.ddz

import android.content.Context
import java.io.File

/**
 * 两种后台准备任务。
 * mode 0 = 量响度：量出的补偿存进 "bgm_loud"，再回主线程交给 [P2pMessageHandler]；
 * mode 1 = 生成音效文件：成功就登记缓存并以 key 调 (String)->Unit 回调，失败记进 failedKeys。
 */
internal class AudioPrepareTask private constructor(
  private val mode: Int,
  private val context: Context?, private val key: String,
  private val file: File?, private val asset: String,
  private val onReady: Any,
) : Runnable {

  constructor(context: Context?, key: String, file: File?, asset: String, onReady: (String) -> Unit) :
    this(1, context, key, file, asset, onReady)

  constructor(context: Context?, key: String, asset: String, file: File, onReady: P2pMessageHandler) :
    this(0, context, key, file, asset, onReady)

  override fun run() {
    when (mode) {
      0 -> {
        // Any thrown error becomes 0f, so a result of 0 or less means unmeasured and nothing is
        // saved.
        val loud = runCatching { AudioLoudness.measureGain(file!!) }.getOrDefault(0f)
        if (loud > 0f) {
          context!!.getSharedPreferences("bgm_loud", Context.MODE_PRIVATE).edit().putFloat(key, loud).apply()
          GameLog.flow("响度 | $asset 量完了：补偿 ${"%.2f".format(loud)}（只影响这一首）")
        } else android.gov.nist.core.mu3bd_2.m("响度 | ", asset, " 量不出来（解码器不认 / 文件异常），这一首按原音量放", GameLog)
        synchronized(AudioLoudness.pendingKeys) { AudioLoudness.pendingKeys.remove(key) }
        AudioLoudness.mainHandler.post(RateReadyTask(onReady as P2pMessageHandler, loud))
      }
      else -> {
        val pending = SoundCache.pendingKeys
        val done = runCatching { SoundCache.decodeAudioToWav(context!!, key, file, asset) }.onFailure {
          GameLog.flow("音效放大 | $key 生成失败（${it.javaClass.simpleName}），这条继续用原素材")
        }.getOrNull().also { pending.remove(key) }
        // On success the file is cached and its missing mark cleared before the callback runs; a
        // failed decode yields null and lands in failedKeys.
        done?.let { SoundCache.cachedFiles[key] = it; SoundCache.missingKeys.remove(key); (onReady as (String) -> Unit).invoke(key) }
          ?: SoundCache.failedKeys.add(key)
      }
    }
  }
}
