/*
 * Runs one deferred action, chosen by kind, using an int code and two untyped references that each
 * branch casts. Kind 0 handles a failed music load, kinds 1 and 6 select and press a key, kinds 2
 * and 3 forward to MainActivity handlers, kind 4 pushes update progress, kind 5 moves a menu page,
 * and kind 7 sends a Serializable. The secondary constructors fix kind to 4 or 2. A kind outside
 * 0..7 does nothing.
 */
package com.torrato.ddz

import android.view.accessibility.AccessibilityEvent
import java.io.Serializable

class LeftSayTask(
    val code: Int,
    val kind: Int,
    val target: Any,
    val extra: Any,
) : Runnable {
    /**
     * pct becomes code, so kind 4 reports it as the progress value.
     */
    constructor(a: MainActivity, info: UpdateInfo, pct: Int) : this(pct, 4, a, info)
    constructor(code: Int, a: MainActivity, g: GameSession) : this(code, 2, a, g)

    override fun run() {
        when (kind) {
            0 -> {
                val pl = target as AudioRecorder
                val path = extra as String
                // Stops and reports only if this player is still the current one, so a late task
                // for a replaced player does neither. loading is cleared either way.
                if (BgmPlayer.currentPlayer === pl) {
                    BgmPlayer.stopCurrent()
                    BgmPlayer.onPlayFailed(code, path, false)
                }
                BgmPlayer.loading = false
            }
            1 -> {
                val k = target as Keypad
                val item = extra as SettingItem
                k.selectedIndex = code
                k.invalidate()
                k.pressKey(item)
                // The subtree-change event is sent only while the keypad is active, after the
                // press.
                if (k.isActive) {
                    val ev = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
                    ev.setPackageName(k.getContext().packageName)
                    ev.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE)
                    AccessibilityHelper.sendEvent(k, ev)
                }
            }
            2 -> MainActivity.settle2(
                code, target as MainActivity, extra as GameSession
            )
            3 -> MainActivity.onNetMsg2(
                target as MainActivity, code, extra as String
            )
            4 -> {
                val a = target as MainActivity
                val info = extra as UpdateInfo
                // Progress is not pushed once the activity is finishing.
                if (!a.isFinishing()) a.pushUpdateProgress(info, code)
            }
            5 -> {
                val sv = target as MenuStackView
                val action = extra as ActionItem
                // index is set first, and selectedIndex then becomes the slot that
                // findSlotForIndex returns for the same code, before the action runs.
                MenuStackView.currentPage(sv).index = code
                MenuStackView.currentPage(sv).selectedIndex = sv.findSlotForIndex(code)
                action.onSelect()
            }
            6 -> {
                val k = target as InputKeyboardView
                val item = extra as MenuEntry
                k.selectedIndex = code
                k.invalidate()
                k.handleKey(item)
                if (k.isActive) {
                    val ev = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
                    ev.setPackageName(k.getContext().packageName)
                    ev.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE)
                    AccessibilityHelper.sendEvent(k, ev)
                }
            }
            7 -> (target as EventBridge.Sender).receiver.send(
                code, extra as Serializable
            )
            // the rest was a merged-in media library lambda (listener set event delivery); no app code builds it
        }
    }
}
