package com.torrato.ddz

/**
 * Each caseIndex picks one deferred action. Any value outside 0–16 queues the download-progress
 * announcement.
 */
class DelayedTask(val caseIndex: Int, val owner: AudioTrackManager) : Runnable {
    override fun run() {
        when (caseIndex) {
0 -> DebugInject.injectNeural(owner)
1 -> DebugInject.prepareInject(owner)
2 -> DebugInject.injectSession(owner)
3 -> owner.runRateCalibration(true, null)
4 -> {
                val ch = owner.mainChannel
                // The channel is stopped if it is speaking or still holds a voiceId.
                if (ch.speaking || ch.voiceId.isNotEmpty()) {
                    Logger.flow("语音库 | 掐掉旧发音人正在念的：" + ch.text.take(16))
                    owner.stopChannel(ch)
                }
            }
// Exceptions from flushPendingWords are swallowed.
5 -> runCatching { owner.flushPendingWords() }
6 -> owner.speakNext(owner.activeJob)
7 -> {
                owner.applyParams(owner.tts)
                owner.applyParams(owner.ttsEngine)
                // busy is cleared only after both apply calls return. If either throws, it stays
                // set.
                owner.busy = false
                Logger.flow("语速曲线 | 完")
            }
8 -> owner.warmUpCache()
9 -> owner.runRateCalibration(false, null)
10 -> owner.warmUpCache()
11 -> owner.warmUpCache()
12 -> owner.warmUpCache()
13 -> owner.warmUpCache()
14 -> owner.initMirrorVoice()
15 -> AudioTrackManager.speakWarmup(owner, true)
16 -> {
                // Context presence is read before unloadEngine runs.
                val hadCtx = Haptics.appContext != null
                runCatching { BuiltinTtsEngine.unloadEngine() }
                // 没有 Context 时不往主线程投递
                if (hadCtx) Haptics.postOnMain(TtsTask(11, owner))
            }
else -> owner.enqueueBroadcast(listOf(TextPayload("下载到一半了。")), false)
}
    }
}
