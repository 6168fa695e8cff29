/*
 * A no-argument task that chooses one action by caseId. The actions are: return the engine's main
 * channel and active job as an array, stop one of two speech engines, or queue fixed spoken lines
 * on the engine, some after a sound. Stopping an engine and the two download-progress lines pass
 * any Throwable to ErrorReporter instead of letting it escape. Any caseId not listed plays the
 * error sound and speaks a playback-failure line.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

class TtsTask(
    val caseId: Int,
    val engine: AudioTrackManager
) : () -> Any {
    override fun invoke(): Any {
        return when (caseId) {
            0 -> {
                val c = engine.mainChannel
                val j = engine.activeJob
                // Returns both values together in one array, with mainChannel first.
                kotlin.arrayOf(c, j)
            }
            1 -> {
                try { engine.ttsEngine?.stop() } catch (t: Throwable) { ErrorReporter.Catching.report(t) }
                Unit
            }
            2 -> {
                try { engine.tts?.stop() } catch (t: Throwable) { ErrorReporter.Catching.report(t) }
                Unit
            }
            3 -> {
                try {
                    engine.enqueueBroadcast(listOf(TextPayload("降噪模型下到一半了。")), flushQueue = false)
                } catch (t: Throwable) { ErrorReporter.Catching.report(t) }
                Unit
            }
            4 -> {
                try {
                    engine.enqueueBroadcast(listOf(TextPayload("还在下载降噪模型，网络有点慢，再等等。")), flushQueue = false)
                } catch (t: Throwable) { ErrorReporter.Catching.report(t) }
                Unit
            }
            5 -> {
                // Speaks the same slow-download line as case 4, but posted to the main thread
                // instead of run on the caller's thread.
                Haptics.postOnMain(TtsTask(4, engine))
                Unit
            }
            6 -> {
                val queue = listOf(
                    TextPayload("第一次装语音引擎，还要开一个开关：听见畅玩自动安装。"),
                    TextPayload("屏幕上已经是无障碍设置页。找到“听见畅玩自动安装”这一行，双击打开它。"),
                    TextPayload("开了以后，系统安装界面上那个“安装”我替你按。只开这一次。")
                )
                engine.enqueueBroadcast(queue, flushQueue = true)
                Unit
            }
            7 -> {
                engine.enqueueBroadcast(mu3bd_2.lineToSpeak("开了。以后装东西我替你按。"), flushQueue = true)
                Unit
            }
            8 -> {
                engine.enqueueBroadcast(mu3bd_2.lineToSpeak("开关打开了，我接着装。"), flushQueue = true)
                Unit
            }
            9 -> {
                engine.enqueueBroadcast(mu3bd_2.lineToSpeak("装好了，正在让引擎认一下这个声音。"), flushQueue = true)
                Unit
            }
            10 -> {
                engine.playSound("error")
                engine.enqueueBroadcast(mu3bd_2.lineToSpeak("这个文件读不出来。"), flushQueue = true)
                Unit
            }
            11 -> {
                // Nothing is spoken or loaded while Haptics.appContext is null. If the selected
                // voice is not "@neural", the user is told how to switch to it. Otherwise
                // "@neural" is loaded with VoiceLoadCallback case 2.
                if (Haptics.appContext != null) {
                    if (AppSettings.selectedVoice != "@neural") {
                        val msgs = listOf(
                            TextPayload("你的声音装好了。"),
                            TextPayload("现在用的是别的语音库；想听你自己录的声音，在语音库里选 Pocket 中文语音就行。")
                        )
                        engine.enqueueBroadcast(msgs, flushQueue = false)
                    } else {
                        engine.loadVoice("@neural", VoiceLoadCallback(2, engine))
                    }
                }
                Unit
            }
            else -> {
                engine.playSound("error")
                engine.enqueueBroadcast(mu3bd_2.lineToSpeak("这段试听放不出来，看一下手机的网络。"), flushQueue = true)
                Unit
            }
        }
    }
}
