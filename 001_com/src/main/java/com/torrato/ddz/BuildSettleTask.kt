/*
 * Rebuilds the speech engine in one of two steps, and the constructor's argument order decides
 * which step runs. Both steps share the buildSettled flag and write the owner's active, enabled2
 * and related fields. Kind 0 loads a voice and posts the result to the main thread through
 * TtsRunnable. Kind 1 acts only if nothing has settled the build yet.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Ref

/** 语音库重建的两步：kind 0 在后台加载所选语音，再回主线程交付结果；kind 1 是 onInit 一直没来时的超时兜底。 */
class BuildSettleTask private constructor(
    private val kind: Int,
    private val owner: AudioTrackManager,
    private val buildSettled: Ref.BooleanRef,
    private val callback: (Boolean, String) -> Unit,
) : Runnable {
    /**
     * Putting owner first selects kind 0. The other constructor swaps the first two parameters to
     * select kind 1.
     */
    constructor(owner: AudioTrackManager, buildSettled: Ref.BooleanRef, callback: (Boolean, String) -> Unit) :
        this(0, owner, buildSettled, callback)

    constructor(buildSettled: Ref.BooleanRef, owner: AudioTrackManager, callback: (Boolean, String) -> Unit) :
        this(1, owner, buildSettled, callback)

    override fun run() {
        if (kind == 0) {
            // 没选语音时退回第一个内置语音；加载出错按 false 处理。
            val ok = runCatching {
                val id = AppSettings.getTtsVoice().ifBlank { ModelStore.builtinVoices(owner.context).firstOrNull() ?: "" }
                ModelStore.isRuntimeAvailable() && ModelStore.loadVoice(owner.context, id)
            }.getOrDefault(false)
            owner.active = true
            owner.enabled2 = ok
            // A successful load marks the neural voice, and a failed load clears the text.
            owner.currentText = if (ok) "@neural" else ""
            owner.mainHandler.post(TtsRunnable(ok, owner, buildSettled, callback, 2))
            return
        }
        // If the build has already settled, the timeout does nothing, so success is never
        // overwritten by a failure report.
        if (!buildSettled.element) {
            // onInit 超时仍未回应：按重建失败处理。
            GameLog.error("播报 | 语音库 ${owner.cacheTtlMs / 1000} 秒都没有回应（onInit 没来），当成重建失败")
            // Before reporting through postOnce, the engine reference is dropped and the owner is
            // left active but disabled.
            owner.tts = null
            owner.active = true
            owner.enabled2 = false
            AudioTrackManager.postOnce(buildSettled, owner, callback, false,
                "语音库 ${owner.cacheTtlMs / 1000} 秒都没有回应。")
        }
    }
}
