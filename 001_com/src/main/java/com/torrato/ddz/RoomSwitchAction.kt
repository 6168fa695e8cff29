/*
 * Starts switching to a TTS engine. Kind 0 announces the switch and runs EngineInstallTask on a
 * new thread, which copies the engine's bundled asset, installs it and posts the outcome to the
 * main handler. Any other kind passes the work to VoiceLibManager.startInstall.
 */
package com.torrato.ddz

class RoomSwitchAction(
    private val target: TtsEngine,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val app = Haptics.appContext
                val fb = Haptics.feedback
                // Without both an app context and feedback nothing happens, and neither callback
                // runs.
                if (app != null && fb != null) {
                    fb.enqueueBroadcast(listOf(TextMessage("正在切换到${target.label}，请稍等。")), true)
                    Thread(EngineInstallTask(app, target, onSuccess, onFailure, fb)).start()
                }
            }
            else -> VoiceLibManager.startInstall(target, onSuccess) { onFailure() }
        }
    }
}

/** RoomSwitchAction 0's worker: installs the built-in engine's bundled apk off the main thread, then reports on it. */
class EngineInstallTask(
    private val ctx: android.content.Context,
    private val engine: TtsEngine,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit,
    private val fb: AudioTrackManager,
) : Runnable {
    override fun run() {
        val asset = engine.builtinAsset
        val apk = if (asset != null) copyAssetToCache(ctx, asset) else null
        // A null result from installApk means success; a missing asset reports its own message.
        val err = if (apk == null) "安装包没找到。" else installApk(ctx, apk)
        Haptics.mainHandler.post {
            if (err == null) onSuccess()
            else {
                fb.playSound("error")
                fb.speak("${engine.label}装不上：$err")
                onFailure()
            }
        }
    }
}
