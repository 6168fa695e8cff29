/*
 * Wraps a rebuild of the extension pack detail view as a no-argument function, keeping the menu,
 * voice pack and done callback.
 */
package com.torrato.ddz

/** 用同一菜单、语音包和回调重建扩展包详情页。 */
class ExtPackRebuildAction2(
    val menuView: MenuView,
    val voicePack: ExtVoicePack,
    val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        ExtPackUi.rebuildExtPackDetail(menuView, voicePack, onDone)
    }
}
