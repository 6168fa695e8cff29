package com.torrato.ddz

class RoomSwitchAction(
    private val target: VoicePack,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        // Kind 0 needs both Haptics.appContext and Haptics.feedback. If either is null, nothing
        // happens and neither callback runs.
        when (kind) {
            0 -> {
                val app = Haptics.appContext
                val fb = Haptics.feedback
                if (app != null && fb != null) {
                    fb.enqueueBroadcast(listOf(TextMessage("正在切换到${target.label}，请稍等。")), true)
                    // The install runs on a new thread after the notice is queued.
                    Thread(EngineInstallTask(app, target, onSuccess, onFailure, fb)).start()
                }
            }
            else -> VoiceLibManager.startInstall(target, onSuccess, onFailure)
        }
    }
}
