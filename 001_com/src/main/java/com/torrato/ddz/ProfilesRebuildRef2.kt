/*
 * Each call reopens VoiceLibManager.showMyVoice on the bound view.
 */
package com.torrato.ddz

/** 绑定到某个 MenuView 的菜单重建回调。 */
class ProfilesRebuildRef2(val view: MenuView) : () -> Unit {
    override fun invoke() {
        VoiceLibManager.showMyVoice(view)
    }
}
