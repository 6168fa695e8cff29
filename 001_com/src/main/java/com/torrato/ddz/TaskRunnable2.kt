package com.torrato.ddz

import android.view.View

/**
 * The click on a virtual accessibility node, posted by ViewAccessibilityProvider so it runs after
 * the callback: [kind] 3 is a RoomPanel node, 4 a BackgroundOpacityView node and 7 a
 * VolumeSliderPanel node. The node becomes the focus and is then activated as a double tap would.
 */
class TaskRunnable2(private val view: View, private val virtualId: Int, private val kind: Int) : Runnable {
    constructor(virtualId: Int, view: View, kind: Int) : this(view, virtualId, kind)

    override fun run() {
        when (kind) {
            3 -> {
                val panel = view as RoomPanel
                // The same id ranges as the provider: 1.. bars, 101.. seats, 201.. chat, 301.. bottom items, 401 background music.
                when {
                    virtualId >= 401 -> { if (virtualId != 401) return; panel.mode = 4 }
                    virtualId >= 301 -> { panel.mode = 3; panel.cursor = virtualId - 301 }
                    virtualId >= 201 -> { panel.mode = 2; panel.chatIndex = virtualId - 201 }
                    virtualId >= 101 -> { panel.mode = 1; panel.seatIndex = virtualId - 101 }
                    virtualId >= 1 -> { panel.mode = 0; panel.actionMode = virtualId - 1 }
                    else -> return
                }
                panel.invalidate()
                panel.performAction()
            }
            4 -> {
                val panel = view as BackgroundOpacityView
                if (!panel.shown) return
                // 99 is the close button, any other id the slider.
                panel.focusIndex = if (virtualId == 99) 1 else 0
                panel.invalidate()
                if (panel.focusIndex == 1) panel.hide(false) else panel.announceHint()
            }
            else -> {
                val panel = view as VolumeSliderPanel
                if (!panel.shown) return
                // 99 is the close button (one past the last slider), 1..n the sliders.
                panel.focusIndex = if (virtualId == 99) panel.items.size else (virtualId - 1).coerceIn(0, panel.items.size)
                panel.invalidate()
                if (panel.focusIndex >= panel.items.size) panel.hide(false) else panel.announceCurrent()
            }
        }
    }
}
