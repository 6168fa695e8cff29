/*
 * Packs a menu view, voice pack and callback into a no-argument action calling
 * VoiceLibManager.rebuild.
 */
package com.torrato.ddz

internal class ExtPackRebuildAction(
    private val menuView: MenuView,
    private val pack: ExtVoicePack,
    private val callback: () -> Unit,
) : () -> kotlin.Unit {
    override fun invoke() {
        // 重建扩展语音包详情
        VoiceLibManager.rebuild(menuView, pack, callback)
    }
}
