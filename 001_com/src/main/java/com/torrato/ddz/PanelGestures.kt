package com.torrato.ddz

/** The name the merged class (app/core/FfiConverter.kt) gave the screen-reader page. */
typealias ReaderGestureHandler = ReaderGestures

/**
 * The screen-reader pages of the pads and popups, split out of app/core/FfiConverter.kt (which
 * stays out of the build with the merged library parts). kind 2 the number keypad, 5 the
 * background-opacity popup, 7 the text keyboard, any other kind the volume popup.
 */
class PanelGestures(@JvmField val kind: Int, @JvmField val target: Any?) : ReaderGestureHandler {
    override val readerPageName: String
        get() = when (kind) { 2 -> "数字键盘"; 5 -> "背景透明度"; 7 -> "英文键盘"; else -> "音量调节" }

    override fun readerSwipeHold(dir: SwipeDirection, x: Float, y: Float): Boolean = false

    /**
     * Double-tap handling per kind. Every branch reports the gesture as handled.
     */
    override fun readerActivate(f: Float, f1: Float): Boolean {
        return when (kind) {
            2 -> {
                Feedback.instance.resetState()
                val keypad = target as NumberKeypadView
                keypad.sendFocusEvent(keypad.selectedIndex)
                val focus = keypad.selectedIndex
                keypad.pressKey(keypad.keys[focus] as SettingItem)
                true
            }
            5 -> {
                val panel = target as BackgroundOpacityView
                // focusIndex 1 is the close button. Index 0 is the slider, which resets to the
                // default of 38.
                if (panel.focusIndex == 1) {
                    panel.hide(false)
                } else {
                    // If the value is already at the default, nothing is changed and only the
                    // boundary cue plays.
                    if (38 == AppSettings.getBgTransparency()) {
                        // Spoken feedback is sent only while isAnimOn() is false.
                        if (!AppSettings.isAnimOn()) {
                            BackgroundOpacityView.announceText("border")
                            Feedback.instance.playBack()
                            BackgroundOpacityView.sendMessages(listOf(TextPayload("已经是默认的" + 38.coerceIn(0, 100) + "%了。")))
                        }
                    } else {
                        panel.setValue(38)
                        if (!AppSettings.isAnimOn()) {
                            BackgroundOpacityView.announceText("ok")
                            BackgroundOpacityView.sendMessages(listOf(TextPayload("回到默认，背景透明度" + 38.coerceIn(0, 100) + "%。")))
                        }
                        android.gov.nist.core.mu3bd_2.flowLog2("设置 | 背景透明度恢复默认 ", 38.coerceIn(0, 100).toString() + "%", GameLog)
                    }
                }
                true
            }
            7 -> {
                Feedback.instance.resetState()
                val pad = target as TextPad
                pad.sendFocusEvent(pad.selectedIndex)
                pad.handleKey(pad.currentLayout.flatItems[pad.selectedIndex])
                true
            }
            else -> {
                val panel = target as VolumeSliderPanel
                val current = panel.focusIndex
                val items = panel.items
                // An index equal to items.size is the close button, so the panel is hidden.
                if (current >= items.size) {
                    panel.hide(false)
                } else {
                    val item = items[current]
                    // Every channel defaults to 1.0.
                    val defVal = 1.0f
                    // Compared with a 0.0001 tolerance, since the stored float may differ slightly
                    // from the computed default.
                    val atDefault = Math.abs(defVal - item.level()) < 0.0001f
                    val label = item.label
                    if (atDefault) {
                        if (!AppSettings.isAnimOn()) {
                            VolumeSliderPanel.announceText("border")
                            Feedback.instance.playBack()
                            VolumeSliderPanel.announce(listOf(TextPayload(label + "已经是" + VolumeSliderPanel.levelText(defVal) + "。")))
                        }
                    } else {
                        VolumeSliderPanel.applyValue(item, defVal)
                        // The value is applied before the redraw so the panel shows the new level.
                        panel.ensureSentenceEnd()
                        panel.invalidate()
                        if (!AppSettings.isAnimOn()) {
                            VolumeSliderPanel.announceText("ok")
                            VolumeSliderPanel.announce(listOf(TextPayload(label + "恢复到" + VolumeSliderPanel.levelText(defVal))))
                        }
                        android.gov.nist.core.mu3bd_2.flowLog4("音量面板 | 双击「", label,
                            "」恢复到 ", VolumeSliderPanel.levelText(defVal), GameLog)
                    }
                }
                true
            }
        }
    }

    override fun readerBrowseFinish(f: Float, f1: Float): Boolean {
        readerRead(f, f1)
        return true
    }

    override fun readerBrowseStep(dir: ScrollDirection): Boolean {
        return when (kind) {
            2 -> {
                val keypad = target as NumberKeypadView
                // Direction ordinals 0 and 1 step back and forward, and 2 and 3 step up and down a
                // row. For the keypad a row step is ±columns.
                when (dir.ordinal) {
                    0 -> keypad.moveSelection(-1, true)
                    1 -> keypad.moveSelection(1, true)
                    2 -> keypad.moveSelection(-keypad.columns, true)
                    3 -> keypad.moveSelection(keypad.columns, true)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            5 -> {
                val view = target as BackgroundOpacityView
                when (dir.ordinal) {
                    0 -> {
                        // Only two focus slots exist (0 slider, 1 close). A step past either end
                        // returns false and plays no sound.
                        if (view.focusIndex <= 0) {
                            return false
                        }
                        view.focusIndex = 0
                        view.focusChanged = true
                        view.invalidate()
                    }
                    1 -> {
                        if (view.focusIndex >= 1) {
                            return false
                        }
                        view.focusIndex = 1
                        view.focusChanged = true
                        view.invalidate()
                    }
                    else -> return false
                }
                view.playFocusSound()
                true
            }
            7 -> {
                val pad = target as TextPad
                when (dir.ordinal) {
                    0 -> pad.moveFocusBy(-1, true)
                    1 -> pad.moveFocusBy(1, true)
                    2 -> pad.moveFocusRow(-1, true)
                    3 -> pad.moveFocusRow(1, true)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            else -> {
                val panel = target as VolumeSliderPanel
                // Only ordinals 0 and 1 move focus here, and other directions are not handled.
                val index = when (dir.ordinal) {
                    0 -> panel.focusIndex - 1
                    1 -> panel.focusIndex + 1
                    else -> return false
                }
                // index == items.size is the close button
                if (index >= 0 && index <= panel.items.size) {
                    panel.focusIndex = index
                    panel.focusChanged = true
                    panel.invalidate()
                    panel.ensureSentenceEnd()
                    true
                } else {
                    false
                }
            }
        }
    }

    override fun readerDown(f: Float, f1: Float): Boolean {
        when (kind) {
            2 -> {
                val keypad = target as NumberKeypadView
                keypad.moveSelection(keypad.columns, false)
            }
            5 -> {
                val view = target as BackgroundOpacityView
                // The slider value moves by view.step: down lowers it and readerUp raises it.
                BackgroundOpacityView.adjustValue(view, -view.step)
            }
            7 -> (target as TextPad).moveFocusRow(1, false)
            else -> VolumeSliderPanel.adjustFocused(target as VolumeSliderPanel, false)
        }
        return true
    }

    override fun readerNext(f: Float, f1: Float): Boolean {
        when (kind) {
            2 -> (target as NumberKeypadView).moveSelection(1, false)
            5 -> {
                val view = target as BackgroundOpacityView
                // Focus is clamped to 0–1, so repeated steps at an end do not wrap.
                view.focusIndex = (view.focusIndex + 1).coerceIn(0, 1)
                view.focusChanged = true
                view.invalidate()
                view.playFocusSound()
                view.speakFocused()
            }
            7 -> (target as TextPad).moveFocusBy(1, false)
            else -> VolumeSliderPanel.moveFocus(target as VolumeSliderPanel, 1)
        }
        return true
    }

    override fun readerPrev(f: Float, f1: Float): Boolean {
        when (kind) {
            2 -> (target as NumberKeypadView).moveSelection(-1, false)
            5 -> {
                val view = target as BackgroundOpacityView
                view.focusIndex = (view.focusIndex - 1).coerceIn(0, 1)
                view.focusChanged = true
                view.invalidate()
                view.playFocusSound()
                view.speakFocused()
            }
            7 -> (target as TextPad).moveFocusBy(-1, false)
            else -> VolumeSliderPanel.moveFocus(target as VolumeSliderPanel, -1)
        }
        return true
    }

    override fun readerRead(f: Float, f1: Float): Boolean {
        when (kind) {
            2 -> {
                Feedback.instance.playTouch()
                val keypad = target as NumberKeypadView
                keypad.selectAt(f, f1, false, true)
                keypad.announceSelected()
            }
            5 -> (target as BackgroundOpacityView).speakFocused()
            7 -> {
                Feedback.instance.playTouch()
                (target as TextPad).speakFocusedKey()
            }
            else -> (target as VolumeSliderPanel).speakFocused()
        }
        return true
    }

    /**
     * z marks a touch that continues a move. For kinds 5 and default, a continued touch speaks
     * only when focus lands on a new target, so a finger sliding over one target does not repeat
     * it.
     */
    override fun readerTouch(f: Float, f1: Float, z: Boolean): Boolean {
        var index = -1
        when (kind) {
            2 -> {
                Feedback.instance.playTouch()
                if (AppSettings.isTouchEnabled()) {
                    (target as NumberKeypadView).handleTap(f, f1, !z)
                }
            }
            5 -> {
                if (AppSettings.isTouchEnabled()) {
                    val view = target as BackgroundOpacityView
                    if (view.buttonRect.contains(f, f1)) {
                        index = 1
                    } else if (view.isOnSlider(f, f1)) {
                        index = 0
                    }
                    if (index >= 0 && (!z || index != view.focusIndex)) {
                        view.focusIndex = index
                        view.invalidate()
                        view.playFocusSound()
                        view.speakFocused()
                    }
                }
            }
            7 -> {
                Feedback.instance.playTouch()
                if (AppSettings.isTouchEnabled()) {
                    (target as TextPad).handleTouch(f, f1, !z)
                }
            }
            else -> {
                if (AppSettings.isTouchEnabled()) {
                    val panel = target as VolumeSliderPanel
                    if (panel.closeRect.contains(f, f1)) {
                        // The close button takes the index just past the last item, matching the
                        // range readerBrowseStep allows.
                        index = panel.items.size
                    } else {
                        val tracks = panel.tracks
                        val slop = panel.touchSlop
                        if (!tracks.isEmpty()) {
                            val size = tracks.size
                            var best = Float.MAX_VALUE
                            var bestIndex = -1
                            // nearest track by horizontal distance
                            for (i in 0 until size) {
                                val distance = Math.abs(f - tracks[i].centerX())
                                if (distance < best) {
                                    bestIndex = i
                                    best = distance
                                }
                            }
                            // The nearest track wins only within touchSlop. With centres 100, 200
                            // and 300, x = 230 and a slop of 40, the distance of 30 selects index
                            // 1. At x = 250 with a slop of 40, nothing is selected.
                            if (best <= slop) {
                                index = bestIndex
                            }
                        }
                    }
                    if (index >= 0 && (!z || index != panel.focusIndex)) {
                        panel.focusIndex = index
                        panel.invalidate()
                        panel.ensureSentenceEnd()
                        panel.speakFocused()
                    }
                }
            }
        }
        return true
    }

    override fun readerUp(f: Float, f1: Float): Boolean {
        when (kind) {
            2 -> {
                val keypad = target as NumberKeypadView
                keypad.moveSelection(-keypad.columns, false)
            }
            5 -> {
                val view = target as BackgroundOpacityView
                BackgroundOpacityView.adjustValue(view, view.step)
            }
            7 -> (target as TextPad).moveFocusRow(-1, false)
            else -> VolumeSliderPanel.adjustFocused(target as VolumeSliderPanel, true)
        }
        return true
    }
}
