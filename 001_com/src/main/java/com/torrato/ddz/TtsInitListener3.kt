/*
 * A TextToSpeech init callback with two kinds. Both read the engine from holder, which the caller
 * must fill before onInit fires. Kind 0 logs every voice and the offline "zh" voices, tries to
 * select the first voice whose name contains pick, and speaks one test sentence. It then shuts the
 * engine down and finishes the activity on every path. Kind 1 adds voice names into out and always
 * releases the latch, so a waiting thread can go on even after a failure.
 */
package com.torrato.ddz

import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

// TTS 初始化回调，两种用法：
// kind 0：TtsProbeActivity 的音色探测，打印音色列表、试选音色并试播一句，结束后关闭引擎并退出页面
// kind 1：把中文音色名收集进 out，完成后放开 latch
class TtsInitListener3 private constructor(
    @JvmField val kind: Int,
    @JvmField val origin: Any?,
    @JvmField val option: Any?,
    @JvmField val holder: Ref.ObjectRef<TextToSpeech?>,
    @JvmField val receiver: Any?
) : TextToSpeech.OnInitListener {

    /**
     * Here option is the latch and receiver the output list.
     */
    constructor(
        engine: EngineHelper,
        latch: CountDownLatch,
        holder: Ref.ObjectRef<TextToSpeech?>,
        out: ArrayList<String>
    ) : this(1, engine, latch, holder, out)

    /**
     * Here origin is the package name, option the voice to pick and receiver the activity.
     */
    constructor(
        holder: Ref.ObjectRef<TextToSpeech?>,
        pkg: String,
        activity: TtsProbeActivity,
        pick: String
    ) : this(0, pkg, pick, holder, activity)

    override fun onInit(status: Int) {
        when (kind) {
            0 -> {
                val pkg = origin as String
                val activity = receiver as TtsProbeActivity
                val pick = option as String
                try {
                    val tts = holder.element
                    // The early return still runs finally, so the activity finishes even when the
                    // engine reference is missing.
                    if (tts == null) {
                        Log.i("TtsProbe", "init status=$status but ref null")
                        return
                    }
                    Log.i("TtsProbe", "engine=$pkg init status=$status")
                    // If reading voices throws, voices is null and the count logs as -1.
                    val voices = runCatching { tts.voices }.getOrNull()
                    Log.i("TtsProbe", "voices=${voices?.size ?: -1}")
                    voices?.forEach { v ->
                        Log.i("TtsProbe", "voice ${v.name} locale=${v.locale} quality=${v.quality} net=${v.isNetworkConnectionRequired}")
                    }
                    // Only offline voices whose language is exactly "zh" are listed.
                    val zh = voices?.asSequence()?.filter { it.locale.language == "zh" && !it.isNetworkConnectionRequired }?.map { it.name }?.toList() ?: emptyList()
                    Log.i("TtsProbe", "zh-voices=$zh")
                    voices?.let { list ->
                        val target = list.firstOrNull { it.name.contains(pick) }
                        val ret = if (target == null) "pick=$pick 不在列表里" else {
                            // -999 marks a setVoice call that threw.
                            val r = runCatching { tts.setVoice(target) }.getOrNull() ?: -999
                            "setVoice($pick) ret=$r now=${runCatching { tts.voice?.name }.getOrNull()}"
                        }
                        Log.i("TtsProbe", ret)
                    }
                    val speakRet = tts.speak("你好，这里是音色体检。", TextToSpeech.QUEUE_FLUSH, null, "probe")
                    Log.i("TtsProbe", "speak ret=$speakRet")
                    // The sleep blocks this thread while the sentence plays, because finally shuts
                    // the engine down right after.
                    Thread.sleep(2500)
                } catch (e: Throwable) {
                    Log.i("TtsProbe", "probe error", e)
                } finally {
                    // Runs after success, exceptions and the null-engine return alike.
                    runCatching { holder.element?.shutdown() }
                    activity.finish()
                }
            }
            else -> {
                val latch = option as CountDownLatch
                @Suppress("UNCHECKED_CAST")
                val out = receiver as ArrayList<String>
                runCatching {
                    // Names are collected only on SUCCESS. contains("zh") is looser than the exact
                    // language match used in kind 0.
                    if (status == TextToSpeech.SUCCESS) {
                        holder.element?.voices?.forEach { v ->
                            if (v.locale.language.contains("zh")) out.add(v.name)
                        }
                    }
                }
                // countDown sits outside runCatching, so waiters are released after a failure or a
                // failed init status too.
                latch.countDown()
            }
        }
    }
}
