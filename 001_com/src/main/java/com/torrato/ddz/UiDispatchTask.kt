package com.torrato.ddz

import android.view.View

/**
 * The click on a key or list item node, posted by ViewAccessibilityProvider so it runs after the
 * callback: [kind] 1 presses a Keypad key, 5 activates a MenuStackView item, 6 presses an
 * InputKeyboardView key. The item becomes the focus first, so later swipes go on from it.
 */
class UiDispatchTask(private val index: Int, private val kind: Int, private val view: View, private val item: Any) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                val pad = view as Keypad
                pad.selectedIndex = index
                pad.flashKey(index)
                pad.pressKey(item as SettingItem)
            }
            5 -> {
                val menu = view as MenuStackView
                // Only while the item is still on the page shown: the page may have changed since the click.
                if (MenuStackView.currentPage(menu).items.getOrNull(index) !== item) return
                menu.selectItem(index, true)
                menu.activateFocused()
            }
            else -> {
                val keyboard = view as InputKeyboardView
                keyboard.selectedIndex = index
                keyboard.flashPressedKey(index)
                keyboard.handleKey(item as RowItem)
                keyboard.invalidate()
            }
        }
    }
}
