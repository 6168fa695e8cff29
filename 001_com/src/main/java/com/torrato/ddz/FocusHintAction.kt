/*
 * When invoked with the reader setting off, it only dispatches the menu action for mode; otherwise
 * it plays the focus cue and haptic, then speaks the title and hint together.
 */
package com.torrato.ddz

internal class FocusHintAction(
    private val owner: CardTableView,
    private val mode: Int,
    private val isOpen: Boolean,
    private val idleHint: String,
    private val title: String,
) : () -> Unit {
    override fun invoke() {
        if (AppSettings.isReaderOff()) {
            // 屏幕阅读关：不念提示，只把动作派发下去。
            CardTableView.dispatchMenuAction(owner, mode)
            return
        }
        Feedback.cue(owner.host, "focus")
        Haptics.playFocus()
        // 模式 2 的开关念出当前开关状态，其余念 idleHint。
        val hint = if (mode == 2)
            if (isOpen) "现在是开着，双击关掉。" else "现在是关着，双击打开。"
        else
            idleHint
        // Example: title 音效 in mode 2 while open is spoken as 音效。现在是开着，双击关掉。
        owner.announce(
            listOf(
                TextMessage("$title。$hint"),
            ),
            interrupt = true,
        )
    }
}
