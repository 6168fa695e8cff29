/*
 * Dispatches a numeric menu action to its handler and returns Unit, except the fallback branch,
 * which returns the callback's result as a list. Branches 1 and 6 read the shared
 * Feedback.feedback and Feedback.appContext and return Unit quietly if either is null. Branches 1
 * to 4 cast the callback to MenuActionLambda5, so there the caller must pass that type or the cast
 * throws. Slow work such as rebuilding the audio chain or switching models runs on new threads
 * after a spoken notice is queued.
 */
package com.torrato.ddz

import android.app.Activity
import android.content.Intent
import android.gov.nist.core.mu3bd_2
import java.io.File
import javax.net.ssl.SSLPeerUnverifiedException

/** 菜单动作分发：按 action 执行对应操作，需要时调用 callback。
 *  1 轮换麦克风降噪（关闭/标准/增强），2/3/4 切换 mic/sys/mix 音源，6 拉起系统文件选择器，8 标记向导已完成。 */
class ActionDispatchFunction(
    val action: Int,
    val callback: () -> Any?,
) : () -> Any? {
    override fun invoke(): Any? {
        when (action) {
            // Action 0 runs nothing inline; it posts to the main handler and returns at once.
            0 -> { BackgroundMusicPlayer.mainHandler.post(DispatchRunnable(4, callback)); return Unit }
            1 -> {
                val fb = Feedback.feedback ?: return Unit
                val ctx = Feedback.appContext ?: return Unit
                // Cycles the setting 0 to 1 to 2 and back to 0, so a stored 2 gives (2+1)%3 = 0,
                // which turns the feature off.
                val target = (AppSettings.noiseReduce + 1) % 3
                if (target == 0) {
                    // 关闭降噪：停掉高精度降噪，回到原来的回声消除。
                    GameLoader.mode = 0
                    GameLoader.downloading = false
                    // Releases under Dfn3.lock so nothing else loads it mid-release; any failure is
                    // swallowed so turning off still completes.
                    runCatching { synchronized(Dfn3.lock) { Dfn3.release() } }
                    AppSettings.noiseReduce = 0
                    Thread(com.torrato.ddz.AudioChainRunnable(ctx, "改麦克风降噪", 0), "audio-chain").apply { start() }
                    callback()
                    fb.enqueueBroadcast(listOf(TextPayload("麦克风降噪已关闭，回到原来的回声消除。")), true)
                } else {
                    val label = if (target == 2) "增强" else "标准"
                    // 增强模式要用高精度模型文件；文件缺失或大小不对时需要先下载。
                    val needDl = target == 2 && File(File(ctx.filesDir, "dfn3"), "weights_fp32.bin")
                        .let { !it.isFile || it.length() != 8538640L }
                    val msg = if (needDl) "增强用的是高精度模型，手机上还没有，现在开始下载，大约八点五兆，下完自动给你打开。"
                              else "正在切换到${label} 降噪，第一次要等几秒。"
                    // The new value is stored before the callback runs, so the callback already
                    // sees it.
                    AppSettings.noiseReduce = target
                    callback()
                    // 先播报提示，再在后台线程里完成切换。
                    fb.enqueueBroadcast(listOf(TextPayload(msg)), true)
                    Thread(com.torrato.ddz.SpeechTask(ctx, target, fb, label, callback as MenuActionLambda5)).apply { start() }
                }
                return Unit
            }
            2 -> { ItemKeyFactory.switchAudioSource("mic", VoiceSourceNameFunction.instance, callback as MenuActionLambda5); return Unit }
            3 -> { ItemKeyFactory.switchAudioSource("sys", VoiceSourceNameRef, callback as MenuActionLambda5); return Unit }
            4 -> { ItemKeyFactory.switchAudioSource("mix", SourceNameReference.sourceNameRef, callback as MenuActionLambda5); return Unit }
            5 -> { VoiceLibManager.switchVoiceLib("", callback); return Unit }
            6 -> {
                val ctx = Feedback.appContext ?: return Unit
                val fb = Feedback.feedback ?: return Unit
                // 记下回调，再拉起系统文件选择器；打不开时播报错误提示。
                VoiceLibManager.pendingCallback = { callback() }
                // A null result means the picker launched; a non-Activity context or any thrown
                // exception yields the message to speak.
                val toast = runCatching {
                    val act = fb.context as? Activity ?: return@runCatching "现在打不开文件选择器。"
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    act.startActivityForResult(intent, 3091)
                    null
                }.getOrElse { "打不开文件选择器，可以再试一次。" }
                if (toast != null) {
                    fb.playSound("error")
                    fb.enqueueBroadcast(mu3bd_2.lineToSpeak(toast), true)
                }
                return Unit
            }
            7 -> { callback(); return Unit }
            8 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "wizard_done", true); callback(); return Unit }
            9 -> { callback(); return Unit }
            else -> return try { callback() as List<*> } catch (e: SSLPeerUnverifiedException) { emptyList<Any>() }
        }
    }
}
