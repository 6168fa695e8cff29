package com.torrato.ddz

/**
 * 装完音色后：引擎报出了声音就切换过去，否则提示用户
 */
class VoiceCheckAction(
    private val beforeAction: () -> Unit,
    private val afterAction: () -> Unit,
    private val files: List<String>,
    private val panel: AudioTrackManager,
    private val voice: VoicePack,
    private val kind: Int,
) : Function0<Any?> {

    /**
     * Both kinds run beforeAction and afterAction first; beforeAction is also passed to the
     * switch.
     */
    override fun invoke(): Any? {
        if (kind == 0) {
            beforeAction()
            afterAction()
            // An empty list means the engine reported no voice, so the tip interrupts current
            // speech instead of switching.
            if (files.isEmpty()) {
                val label = voice.label
                panel.playSound("error")
                panel.enqueueBroadcast(
                    listOf(
                        TipPayload(
                            "${label}的文件已经放进去了，但引擎没有报出它的声音。",
                        ),
                        TipPayload("过一会儿再进来看；还是不行就点“重新装一遍”。"),
                    ),
                    true,
                )
            } else {
                VoiceLibManager.switchVoiceLib(
                    "org.nobody.multitts",
                    beforeAction,
                    voiceId = VoiceLibraryManager.findVoiceForPack(voice, files),
                )
            }
        } else {
            beforeAction()
            afterAction()
            if (files.isEmpty()) {
                val label = voice.label
                panel.playSound("error")
                panel.enqueueBroadcast(
                    listOf(
                        TipPayload("还没有看到${label}的声音。"),
                        TipPayload("可以再点一次下载试试；还是不行就把这个情况告诉我们。"),
                    ),
                    true,
                )
            } else {
                // Only this kind registers the engines before switching.
                VoiceLibraryManager.setEngines(files)
                VoiceLibManager.switchVoiceLib(
                    "org.nobody.multitts",
                    beforeAction,
                    voiceId = VoiceLibraryManager.findVoiceForPack(voice, files),
                )
            }
        }
        return Unit
    }
}
